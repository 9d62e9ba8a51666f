package com.facebook.crypto.exception;

/**
 * Replacement (stubs/) for Conceal's exception: the cipher could not be set up.
 */
public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
