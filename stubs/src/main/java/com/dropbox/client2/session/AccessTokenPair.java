package com.dropbox.client2.session;

/** Stand-in for the old Dropbox SDK's AccessToken key and secret. */
public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
