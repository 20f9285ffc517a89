/*
 * Static helpers. encodeUrl and decodeUrl convert between Bundles and form-encoded strings.
 * openUrl sends one HTTP request through HttpURLConnection, using encodeUrl for its query or its
 * body. clearCookies empties the process-wide WebView cookie store that the sign-in dialogs load
 * pages into.
 */
package com.teltario.service.BaiduPCS.client;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * HTTP and URL helpers of the OAuth clients: form encoding, the answer of one request, and the
 * cookies of the sign-in pages.
 */
public class Util {

    /** "a=1&b=2" from a Bundle of strings, each part URL-encoded. */
    public static String encodeUrl(Bundle params) {
        // A null Bundle encodes as the empty string, so callers can append the result without
        // checking.
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                // A null value drops the whole pair, key included. Other values go through
                // toString, so a non-string value is encoded as its text.
                if (value == null) {
                    continue;
                }
                // Example: {a=1, b=x y} gives a=1&b=x+y, because URLEncoder writes a space as '+'.
                // The order follows the key set.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** A Bundle of strings from "a=1&b=2", each part URL-decoded. */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s == null) {
            return params;
        }
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 drops pairs with no '=' and pairs with an empty name such as =v. A pair
                // like k= keeps k with an empty value. When a name repeats, the last value wins.
                if (eq > 0) {
                    params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /**
     * Sends params as the query (GET) or as a form body (POST) and returns the answer's text; an
     * error status is an IOException.
     */
    public static String openUrl(String url, String method, Bundle params) throws IOException {
        String query = encodeUrl(params);
        boolean post = "POST".equalsIgnoreCase(method);
        // For GET the query is joined with '&' if the URL already has a query, otherwise with '?'.
        // For POST the URL stays as it is and the same text is sent as the body. Any method other
        // than POST is sent as GET.
        if (!post && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 s to connect and 30 s between reads; a timeout surfaces as an IOException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // A status of 400 or above becomes an IOException carrying only the code; the error
            // body is not read.
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the IOException thrown for an error status.
            conn.disconnect();
        }
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
