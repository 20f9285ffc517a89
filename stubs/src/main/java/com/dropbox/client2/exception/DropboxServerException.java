package com.dropbox.client2.exception;

/** Stand-in for the old Dropbox SDK's server failure: error is the HTTP status. */
public class DropboxServerException extends DropboxException {
    public final int error;

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
    }
}
