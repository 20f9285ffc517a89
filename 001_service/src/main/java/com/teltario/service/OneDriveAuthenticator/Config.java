package com.teltario.service.OneDriveAuthenticator;

/** What the OneDrive sign-in asks for. */
public final class Config {
    public static final String[] SCOPES = {
        "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.emails",
    };

    private Config() {
    }
}
