/*
 * Decrypts Base64 text with the key from Keygen.buildKey: the bytes are split into an eight-byte
 * salt and ciphertext, a DES key and chaining value are derived from key and salt by repeated MD5,
 * and the ciphertext is decrypted in CBC mode. md5 separately renders a string's digest as
 * lowercase hex.
 */
package com.nortedor.crypto;

import android.util.Base64;

import com.nortedor.util.L;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private final static int ITERATIONS = 1000;
    private final static int MD5_DIGEST_LENGTH = 16;
    private final static int DES_BLOCK_SIZE = 8;

    public static String decrypt(String encrypted) {
        return decrypt(encrypted, Keygen.buildKey());
    }

    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            byte[] digest = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two zero-padded lowercase hex digits, e.g. 0x0A gives "0a", so
                // a successful result is 32 characters.
                StringBuilder hex = new StringBuilder(Integer.toHexString(b & 0xFF));
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            L.e(e);
            return "";
        }
    }

    private static String decrypt(String encrypted, byte[] key) {
        byte[] decrypted = Base64.decode(encrypted, Base64.DEFAULT);
        decrypted = decrypt(decrypted, key);

        return new String(decrypted, StandardCharsets.UTF_8).trim();
    }

    private static byte[] decrypt(byte[] encrypted, byte[] key) {
        byte[] iv = null;
        byte[] data = encrypted;

        if (encrypted.length > DES_BLOCK_SIZE) {
            iv = Arrays.copyOfRange(encrypted, 0, DES_BLOCK_SIZE);
            data = Arrays.copyOfRange(encrypted, DES_BLOCK_SIZE, encrypted.length);
        }

        return decrypt(data, key, iv);
    }

    private static byte[] decrypt(byte[] data, byte[] key, byte[] salt) {
        try {
            byte[] derivedKey = new byte[MD5_DIGEST_LENGTH];
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key);
            md.update(salt);
            // digest() returns the hash and resets, and the hash is fed straight back in, so
            // derivedKey ends as MD5 applied 1000 times: first to key plus salt, then to each
            // previous result.
            for (int i=0; i < ITERATIONS; i++) {
                derivedKey = md.digest();
                md.update(derivedKey);
            }
            byte[] desKey = Arrays.copyOfRange(derivedKey, 0, DES_BLOCK_SIZE);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "PBEWithMD5AndDES"),
                    new IvParameterSpec(desKey));
            // These two updates decrypt discarded bytes only to move the CBC chain: it now
            // continues from derivedKey bytes 8 to 15, which act as the IV for data.
            cipher.update(derivedKey);
            cipher.update(derivedKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }
}
