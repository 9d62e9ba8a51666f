package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement (stubs/) for Conceal's Crypto, whose native library can't load on the JVM: AES-GCM
 * with javax.crypto under the key chain's key. A stream is a random 12-byte IV, then the cipher
 * text; the entity's name is bound in as associated data, so another name fails to decrypt.
 */
public class Crypto {

    private static final int IV_LENGTH = 12;

    private final SharedPrefsBackedKeyChain keyChain;

    public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary library) {
        this.keyChain = keyChain;
    }

    public boolean isAvailable() {
        return true;
    }

    public OutputStream getCipherOutputStream(OutputStream out, Entity entity) throws IOException, CryptoInitializationException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv, entity));
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity) throws IOException, CryptoInitializationException {
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws CryptoInitializationException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(entity.name.getBytes(StandardCharsets.UTF_8));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
