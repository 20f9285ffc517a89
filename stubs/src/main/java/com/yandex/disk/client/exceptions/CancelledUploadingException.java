package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the upload was cancelled. */
public class CancelledUploadingException extends java.io.IOException {
    public CancelledUploadingException(String message) {
        super(message);
    }
}
