/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key derived by
 * PBKDF2-HMAC-SHA1 from a fixed in-class password and a caller-supplied salt. A caller creates a
 * salt and an IV, derives the key with getKey, and must keep that same salt and IV to decrypt
 * later; the ciphertext travels as Base64 without line breaks. The public KEY_ constants are
 * preference names for storing these values.
 */
package com.welmenia.phone.android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    /**
     * One shared generator supplies both IVs and salts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    public static final String KEY_IV = "key_iv";
    public static final String KEY_SALT = "key_salt";
    public static final String KEY_EMAIL = "key_email";
    public static final String KEY_PASSWORD = "key_password";
    private static final String PASSWORD = "PLACEHOLDER_PASSWORD";

    private Crypto() {}

    static Cipher getCipher() throws GeneralSecurityException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public static SecretKey getKey(byte[] salt) throws GeneralSecurityException {
        // 10000 iterations and a 256-bit output give an AES-256 key; the same salt always yields
        // the same key.
        KeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray(), salt, 10000, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] keyBytes = factory.generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * iv must be 16 bytes, the AES block size, or init throws InvalidAlgorithmParameterException.
     */
    static String encrypt(String plainText, SecretKey key, byte[] iv) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = getCipher();
        IvParameterSpec ivPs = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivPs);
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
        return toBase64(encrypted);
    }

    /**
     * A wrong key usually ends in BadPaddingException from doFinal, while a wrong IV garbles only
     * the first 16-byte block.
     */
    public static String decrypt(String encrypted, SecretKey key, byte[] iv) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = getCipher();
        IvParameterSpec ivPs = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivPs);
        byte[] decrypted = cipher.doFinal(fromBase64(encrypted));
        return new String(decrypted, "UTF-8");
    }

    static byte[] generateIv(int length) {
        // length must be 16 for the IV to work with getCipher.
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] generateSalt() {
        // Salts are always 8 random bytes.
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        return b;
    }

    static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }
}
