package com.microsoft.live;

import java.util.Date;

/** Stand-in for the Live SDK's signed-in session: the tokens and who they belong to. */
public class LiveConnectSession {
    private final String accessToken;
    private final String refreshToken;
    private final Date expiresIn;
    private final String userId;

    public LiveConnectSession(String accessToken, String refreshToken, Date expiresIn, String userId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresIn() {
        return expiresIn;
    }

    public String getUserId() {
        return userId;
    }
}
