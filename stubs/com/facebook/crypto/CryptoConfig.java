package com.facebook.crypto;

/**
 * Replacement (stubs/) for Conceal's key sizes: Conceal's native library can't load on the JVM.
 */
public enum CryptoConfig {
    KEY_128(16),
    KEY_256(32);

    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
