package com.teltario.service.cloudstorage.homecloud.utils;

/** Byte helpers of the home cloud tasks. */
public class ByteUtils {
    /** The bytes as upper-case hexadecimal, two digits a byte. */
    public static String getHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
