package com.dropbox.client2.exception;

/** Stand-in for the old Dropbox SDK's failure (outside code that no registry serves). */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
