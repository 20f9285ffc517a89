package com.ecareme.utils.codec;

/** Stand-in for the ecareme codec's Base64 (outside code that no registry serves): standard Base64. */
public class Base64 {
    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
