package com.microsoft.live;

import java.util.Date;

/** Stand-in for the Live SDK's signed-in session: the tokens, their expiry, scopes and user. */
public class LiveConnectSession {
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private Iterable<String> scopes;
    private String userId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * Scopes are only stored here, while the SDK session also returns them through getScopes.
     */
    public void setScopes(Iterable<String> scopes) {
        this.scopes = scopes;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
