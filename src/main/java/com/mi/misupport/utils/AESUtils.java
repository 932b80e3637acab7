/*
 * Makes AES keys and turns strings into Base64 cipher text and back. A key from generateAESKey is
 * the key text both encrypt and decrypt take. encrypt throws crypto errors to the caller. decrypt
 * turns every failure into null.
 */
package com.mi.misupport.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over strings. The key is Base64 text of 128 bits. A cipher text is the Base64 text of a
 * random 16-byte IV followed by the CBC output.
 */
public class AESUtils {

    private static final String TAG = AESUtils.class.getSimpleName();
    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int KEY_SIZE = 128;
    private static final int IV_SIZE = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Null when no AES key generator is available.
     */
    public static String generateAESKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
            generator.init(KEY_SIZE);
            // NO_WRAP keeps the key text on one line.
            return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            MiLog.e(TAG, "generateAESKey failed", e);
            return null;
        }
    }

    public static String encrypt(String data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        // A fresh IV for every call, so the same text and key give a different cipher text each
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
        byte[] result = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
        // Example: "hello" is 5 bytes and pads to 16. With the IV that makes 32 bytes, or 44
        // Base64 characters.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Null when the text cannot be decrypted with the key, or there is no key.
     */
    public static String decrypt(String data, String key) {
        if (key == null) {
            return null;
        }
        try {
            // Bad Base64 throws IllegalArgumentException here, and that too ends in null.
            byte[] input = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Input shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException. A
            // wrong key usually fails at doFinal with a padding error.
            cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(input, 0, IV_SIZE));
            return new String(cipher.doFinal(input, IV_SIZE, input.length - IV_SIZE), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            MiLog.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    private static SecretKeySpec toKey(String key) {
        // The decoded key must be a valid AES length, or the init call that uses it throws.
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), KEY_ALGORITHM);
    }
}
