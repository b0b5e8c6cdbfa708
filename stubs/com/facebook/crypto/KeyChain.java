// Stand-in for the Conceal key chain: gives the cipher key.
package com.facebook.crypto;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;
}
