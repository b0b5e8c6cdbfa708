// Stand-in for the Conceal key chain kept in SharedPreferences: the key is made once at random
// (SecureRandom) and stored Base64-encoded; later key chains over the same preferences read it back.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.KeyChain;
import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

/**
 * Gives only the cipher key; Conceal's key chain also gives a MAC key and fresh IVs, and it can
 * destroy its keys.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY_PREF = "cipher_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;
    private byte[] cipherKey;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public synchronized byte[] getCipherKey() throws KeyChainException {
        if (cipherKey == null) {
            String stored = prefs.getString(CIPHER_KEY_PREF, null);
            if (stored != null) {
                cipherKey = Base64.decode(stored, Base64.DEFAULT);
            } else {
                byte[] key = new byte[config.keyLength];
                new SecureRandom().nextBytes(key);
                if (!prefs.edit().putString(CIPHER_KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
                    throw new KeyChainException("could not save the cipher key");
                }
                cipherKey = key;
            }
        }
        return cipherKey;
    }
}
