package com.dropbox.client2.exception;

/** Stand-in for the old Dropbox SDK's failure: a transfer stopped part way; how far, if known (-1 if not). */
public class DropboxPartialFileException extends DropboxException {
    public final long bytesTransferred;

    public DropboxPartialFileException(long bytesTransferred) {
        super("transfer stopped after " + bytesTransferred + " bytes");
        this.bytesTransferred = bytesTransferred;
    }
}
