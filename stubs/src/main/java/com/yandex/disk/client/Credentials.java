package com.yandex.disk.client;

/** Stand-in for the Yandex Disk WebDAV client's credentials: a user and an OAuth token. */
public class Credentials {
    private final String user;
    private final String token;

    public Credentials(String user, String token) {
        this.user = user;
        this.token = token;
    }

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
