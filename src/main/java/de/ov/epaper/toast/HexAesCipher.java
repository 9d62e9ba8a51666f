package de.ov.epaper.toast;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HexAesCipher {
    private Cipher cipher;

    private String ivString = "fedcba9876543210"; // have to be 16 for aes ..
    private String keyString = "0123456789abcdef"; // must be 16, 24 or 32

    private IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
    private SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(),"AES");

    /**
     * AES 128 Encryption
     *
     */
    public HexAesCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch(GeneralSecurityException e) {
            Log.d("TAG", e.getMessage());
        }
    }

    /**
     * Hex to Byte[]
     *
     * @param data hex string
     * @return byte[]
     */
    public static byte[] hexToBytes(String data) {
        if (data == null) {
            return null;
        }
        int len = data.length();
        if (len < 2) return null;

        len = len / 2;
        byte[] buffer = new byte[len];
        for(int i=0; i<len; i++){
            buffer[i] = (byte) Integer.parseInt(data.substring(i*2,i*2+2),16);
        }
        return buffer;
    }

    /**
     * Byte[] to Hex
     *
     * @param data byte[]
     * @return java.lang.String
     */
    public static String bytesToHex(byte [] data){
        if (data == null) {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++) {
            if ((data[i]&0xFF)<16)
                str = str + "0" + java.lang.Integer.toHexString(data[i]&0xFF);
            else
                str = str + java.lang.Integer.toHexString(data[i]&0xFF);
        }
        return str;
    }

    /**
     * padding the string
     *
     * @param s string to pad (with space) to 16n bytes, as encrypt encodes it
     * @return Padded String
     */
    private static String padWithSpaces(String s){
        int t = 16 - s.getBytes().length % 16;
        for(int j = 0; j < t; j++){
            s += " ";
        }
        return s;
    }

    /**
     * encrypt string
     *
     * @param str string to be encrypted to AES
     * @return byte[]
     */
    public byte[] encrypt(String str) throws Exception {
        if (str == null || str.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return (cipher.doFinal(padWithSpaces(str).getBytes()));
        } catch(Exception e) {
            Log.d("TAG", e.getMessage());
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    /**
     * decrypt string
     *
     * @param code hex string of a encrypted string
     * @return byte[]
     */
    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return (cipher.doFinal(hexToBytes(code)));
        } catch(Exception e) {
            Log.d("TAG", e.getMessage());
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
