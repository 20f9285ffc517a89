package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored password with AES under a key made from this app and this device, so the
 * text kept in AccountManager or in a token is only readable here.
 */
public class AESEncryptor {
    private static final String TAG = "AESEncryptor";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec mKey;

    public AESEncryptor(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mKey = new SecretKeySpec(md5(context.getPackageName() + ":" + androidId), "AES");
    }

    /** Returns Base64 text of the encrypted value, or null when it cannot be encrypted. */
    public String encryption(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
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
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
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
