package com.teltario.service.cloudstorage.dataprovider.utils;

import java.security.MessageDigest;

/** MD5 of names, for the cache's file names. */
public class UserMD5Utils {

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String getMD5String(String text) {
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
