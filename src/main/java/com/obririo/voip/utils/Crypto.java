package com.obririo.voip.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 for small local secrets. encrypt2 output is a random 16-byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text of the UTF-8 plain text.
 */
public final class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK = 16;

    private Crypto() {
    }

    /**
     * Derives a 16-byte key from a name: the first 16 bytes of its SHA-256.
     */
    public static byte[] gen(String name) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(name.getBytes("UTF-8")), BLOCK);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt2(String plain, byte[] key) throws Exception {
        byte[] iv = new byte[BLOCK];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
        byte[] result = Arrays.copyOf(iv, BLOCK + data.length);
        System.arraycopy(data, 0, result, BLOCK, data.length);
        return result;
    }

    /**
     * Throws when the data is not what encrypt2 made with this key (bad padding as a rule).
     */
    public static String decrypt2(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, BLOCK));
        return new String(cipher.doFinal(data, BLOCK, data.length - BLOCK), "UTF-8");
    }
}
