// Stand-in for the Cast Companion Library error: the connection to the receiver dropped for a while.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
