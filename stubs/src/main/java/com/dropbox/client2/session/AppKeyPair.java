package com.dropbox.client2.session;

/** Stand-in for the old Dropbox SDK's AppKey key and secret. */
public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
