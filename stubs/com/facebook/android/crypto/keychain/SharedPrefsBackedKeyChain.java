/*
 * Each key size gets one random key, made on first request, then read back Base64-decoded from the
 * private "crypto" preferences.
 */
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;

import java.security.SecureRandom;

/**
 * Replacement (stubs/) for Conceal's key chain: one random key per key size, made on first use
 * and kept in shared preferences.
 */
public class SharedPrefsBackedKeyChain {

    private final SharedPreferences preferences;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context) {
        this(context, CryptoConfig.KEY_128);
    }

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.preferences = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
        this.config = config;
    }

    public synchronized byte[] getCipherKey() {
        String name = "cipher_key_" + config.name();
        String stored = preferences.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[config.keyLength];
        new SecureRandom().nextBytes(key);
        preferences.edit().putString(name, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}
