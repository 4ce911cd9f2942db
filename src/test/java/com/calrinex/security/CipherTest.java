/*
 * Checks that AESCipher round-trips text and bytes without commas in its output and answers null
 * for input it did not produce or that was altered, and that RSACipher output decrypts with the
 * matching private key under RSA/ECB/PKCS1Padding.
 */
package com.calrinex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void aesRoundTripsTextAndBytesWithoutCommas() {
        String sealed = AESCipher.encrypt("", "token-1234,5678");
        // The comma in the plaintext must not appear in the sealed form.
        assertFalse(sealed.contains(","));
        assertEquals("token-1234,5678", AESCipher.decrypt("", sealed));
        byte[] key = {0, 1, 2, (byte) 0xff, 127};
        // Bytes outside the ASCII range, such as 0xff, come back unchanged.
        assertArrayEquals(key, AESCipher.decryptBytes("", AESCipher.encrypt("", key)));
    }

    @Test
    public void aesAnswersNullForWhatItDidNotEncrypt() {
        assertNull(AESCipher.decrypt("", "plain-secret"));
        assertNull(AESCipher.decrypt("", "c2hvcnQ="));
        // Decrypting with a different first argument than encrypt used answers null.
        assertNull(AESCipher.decrypt("other", AESCipher.encrypt("", "secret")));
        String sealed = AESCipher.encrypt("", "secret");
        byte[] tampered = Base64.decode(sealed, Base64.NO_WRAP);
        // Flipping the low bit of the last byte must make decryption answer null.
        tampered[tampered.length - 1] ^= 1;
        assertNull(AESCipher.decryptBytes("", Base64.encodeToString(tampered, Base64.NO_WRAP)));
    }

    @Test
    public void rsaEncryptsForTheHolderOfThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public key goes in as its X.509 encoding from getEncoded, and the result is Base64
        // text.
        String sealed = RSACipher.encrypt(pair.getPublic().getEncoded(), "1234");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT));
        assertEquals("1234", new String(plain, StandardCharsets.UTF_8));
        // Three bytes are no valid public key, so encrypt answers null rather than throwing.
        assertNull(RSACipher.encrypt(new byte[] {1, 2, 3}, "1234"));
    }
}
