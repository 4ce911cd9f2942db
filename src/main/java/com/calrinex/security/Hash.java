/*
 * Computes lowercase hexadecimal digests of a string: encode gives an HMAC-SHA256 keyed with a
 * fixed string, and sha256 gives a plain SHA-256. Both hash the input's bytes in the platform
 * default charset and write each of the 32 digest bytes as two hex digits, so the result is 64
 * characters long. encode formats bytes through hex2 and rtrim2, while sha256 uses String.format;
 * an unsupported algorithm or rejected key becomes an IllegalStateException.
 */
package com.calrinex.security;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hash {
    private static final String SALT = "PLACEHOLDER_HMAC_KEY";

    public static String encode(String input) {
        SecretKeySpec keySpec = new SecretKeySpec("PLACEHOLDER_HMAC_KEY".getBytes(), "hmacSHA256");
        byte[] digest;
        try {
            Mac mac = Mac.getInstance("hmacSHA256");
            mac.init(keySpec);
            digest = mac.doFinal(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("hmacsha256 is not supported.", e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("fail to generate key spec", e);
        }

        int length = digest.length;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < length; i++){
            builder.append(hex2(digest[i]));
        }

        return builder.toString();
    }

    public static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes());

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(String.format("%02x", digest[i]));
            }

            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e){
            throw new IllegalStateException("sha256 is not supported.", e);
        }
    }

    public static String hex2(byte value) {
        // Adding 256 and taking the remainder maps a signed byte onto 0..255, and the leading zero
        // pads single digits: -1 gives 255, then "0ff", trimmed to "ff"; 10 gives "a", then "0a".
        return rtrim2("0" + Integer.toHexString((value + 256) % 256));
    }

    public static String rtrim2(String text) {
        int length = text.length();
        if (length <= 2) {
            return text;
        }
        // Keeps only the last two characters; strings of two or fewer characters come back
        // unchanged.
        return text.substring(length - 2);
    }
}
