package com.dropbox.client2.exception;

/** Stand-in for the old Dropbox SDK's failure: the token is no longer linked. */
public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
