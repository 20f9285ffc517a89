package net.yostore.utility;

import java.nio.charset.StandardCharsets;

/** Stand-in for the SDK's Base64 utility: standard Base64 of UTF-8 text. */
public class Base64 {
    public static String encodeToBase64String(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeFast(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static byte[] encodeToByte(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
