// Stand-in for the Cast Companion Library error: no receiver is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
