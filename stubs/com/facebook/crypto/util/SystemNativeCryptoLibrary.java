package com.facebook.crypto.util;

/**
 * Stand-in (stubs/) for Conceal's native crypto library; the replacement uses javax.crypto.
 */
public class SystemNativeCryptoLibrary {
}
