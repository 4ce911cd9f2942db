/*
 * encrypt draws a fresh 12-byte IV on every call, so the same plain text encrypts differently each
 * time. decrypt and decryptBytes split that IV back off the front and let GCM verify the 128-bit
 * tag before returning any bytes.
 */
package com.calrinex.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local storage encryption: AES-GCM under the SHA-256 of the key string, with a random IV in front
 * of the cipher text, all in Base64 without line breaks (so the text never holds a ','). Decrypting
 * anything that was not made by encrypt under the same key gives null.
 */
public class AESCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * One generator shared by every encrypt call for its IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(String key, String plain) {
        // Encodes the text as UTF-8 and delegates; a null plain throws NullPointerException here.
        return encrypt(key, plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String encrypt(String key, byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            // Layout example: 5 plain bytes give 5 cipher bytes plus a 16-byte tag, and with the
            // 12-byte IV that makes 33 bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Reached only when the platform lacks the algorithm, and rethrown unchecked.
            throw new IllegalStateException("AES is not available", e);
        }
    }

    public static String decrypt(String key, String cipherText) {
        byte[] plain = decryptBytes(key, cipherText);
        // A failed decryption stays null instead of becoming a string.
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    public static byte[] decryptBytes(String key, String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            // 28 bytes is an IV plus the tag of an empty plain text, so anything shorter cannot be
            // valid.
            if (in.length < IV_LENGTH + TAG_BITS / 8) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // doFinal checks the tag. A wrong key or altered bytes throws AEADBadTagException,
            // which is caught and turned into null.
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // The 32-byte digest makes an AES-256 key of any string length, and the same string always
        // yields the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
