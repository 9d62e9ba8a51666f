/*
 * Encrypts strings with AES-256 in CBC mode and returns Base64 text. The constructor derives the
 * key from a password and builds the IV once; encrypt then re-initialises the single Cipher with
 * both on every call.
 */
package de.ov.epaper.toast;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private final Cipher cipher;
    private final SecretKeySpec key;
    private AlgorithmParameterSpec iv;

    /**
     * The key is the 32-byte SHA-256 digest of the password's UTF-8 bytes, so a password of any
     * length yields an AES-256 key.
     */
    public AesCipher(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        final byte[] key = new byte[32];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        this.key = new SecretKeySpec(key, "AES");
        iv = createIv();
    }

    /**
     * Because the shared Cipher is re-initialised here, one instance must not encrypt on two
     * threads at once. Base64.DEFAULT wraps long output with line breaks.
     */
    public String encrypt(String plaintext) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        final byte[] bytes = plaintext.getBytes("UTF-8");
        final byte[] encrypted = cipher.doFinal(bytes);
        return new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
    }

    public AlgorithmParameterSpec createIv() {
        return new IvParameterSpec(new byte[]{0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00});
    }

}
