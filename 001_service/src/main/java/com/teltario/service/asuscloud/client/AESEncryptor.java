package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored password with AES under a random key that this app makes once and keeps in
 * its private settings, so the text kept in AccountManager or in a token is only readable here.
 * Each value starts with its own random IV.
 */
public class AESEncryptor {
    private static final String TAG = "AESEncryptor";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;

    public AESEncryptor(Context context) {
        mKey = new SecretKeySpec(key(context), "AES");
    }

    private static synchronized byte[] key(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String key = settings.getString("key", null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            settings.edit().putString("key", key).commit();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /** Returns Base64 text of the encrypted value, or null when it cannot be encrypted. */
    public String encryption(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] all = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encryption: " + e);
            return null;
        }
    }

    /** Returns the plain text of a value made by encryption, or null when it cannot be read. */
    public String decryption(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decryption: " + e);
            return null;
        }
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String convertToMD5(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
