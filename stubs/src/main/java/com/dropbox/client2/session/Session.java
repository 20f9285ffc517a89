package com.dropbox.client2.session;

/** Stand-in for the old Dropbox SDK's session (outside code that no registry serves): who is signed in. */
public interface Session {
    enum AccessType {
        DROPBOX, APP_FOLDER
    }

    AppKeyPair getAppKeyPair();

    AccessTokenPair getAccessTokenPair();

    AccessType getAccessType();
}
