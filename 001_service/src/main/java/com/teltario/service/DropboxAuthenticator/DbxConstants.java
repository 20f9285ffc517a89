package com.teltario.service.DropboxAuthenticator;

/**
 * Keys of the stored Dropbox access token fields.
 */
public class DbxConstants {
    /* Access Token data fields
    * */
    public static final String TOKEN_UID = "ASUS_DROPBOX_UID";
    /**
     * DbxResult reads and writes JSON under these exact names, so stored tokens depend on them.
     */
    public static final String TOKEN_PAIR_KEY = "ASUS_DROPBOX_TOKEN_KEY";
    public static final String TOKEN_PAIR_SECRET = "ASUS_DROPBOX_TOKEN_SECRET";
}
