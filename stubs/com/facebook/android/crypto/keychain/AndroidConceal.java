package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

/**
 * Replacement (stubs/) for Conceal's entry point: makes the javax.crypto based Crypto.
 */
public class AndroidConceal {

    private static final AndroidConceal INSTANCE = new AndroidConceal();

    public static AndroidConceal get() {
        return INSTANCE;
    }

    public Crypto createDefaultCrypto(SharedPrefsBackedKeyChain keyChain) {
        return new Crypto(keyChain, new SystemNativeCryptoLibrary());
    }
}
