package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import org.apache.http.HttpRequest;

import java.util.Locale;

/** Stand-in for the old Dropbox SDK's Android session: the app's keys and the user's token. */
public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private final AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public AccessType getAccessType() {
        return accessType;
    }

    /** The host of file contents; RESTUtility serves it from the local folder. */
    public String getContentServer() {
        return "api-content.dropbox.com";
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /** Puts the user's token on the request. */
    public void sign(HttpRequest request) {
        request.setHeader("Authorization", "OAuth oauth_token=\"" + accessTokenPair.key + "\"");
    }
}
