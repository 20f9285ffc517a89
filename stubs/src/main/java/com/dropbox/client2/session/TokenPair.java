package com.dropbox.client2.session;

/** Stand-in for the old Dropbox SDK's key and secret pair. */
public class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
