package net.yostore.utility;

import java.security.MessageDigest;

/** Stand-in for the SDK's MD5 utility: lower-case hex MD5 of the text's UTF-8 bytes. */
public class MD5 {
    public static String encode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
