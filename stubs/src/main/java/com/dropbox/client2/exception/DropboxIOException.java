package com.dropbox.client2.exception;

/** Stand-in for the old Dropbox SDK's failure: the transfer broke off. */
public class DropboxIOException extends DropboxException {
    public DropboxIOException(String message) {
        super(message);
    }
}
