package com.calrinex.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts for the server with the public key it sent at login (X.509 SubjectPublicKeyInfo):
 * RSA/ECB/PKCS1Padding, Base64 out. A key that cannot be used gives null.
 */
public class RSACipher {

    public static String encrypt(byte[] publicKey, String plain) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            // PKCS#1 v1.5 caps the plain text at the key size in bytes minus 11. For a 2048-bit
            // key that is 245 UTF-8 bytes; longer text throws and gives null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            // A malformed key, a missing algorithm, too-long text or a null argument all end here.
            // Callers must check for null.
            return null;
        }
    }
}
