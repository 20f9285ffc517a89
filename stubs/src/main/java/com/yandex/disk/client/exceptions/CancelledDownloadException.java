package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the download was cancelled. */
public class CancelledDownloadException extends java.io.IOException {
    public CancelledDownloadException(String message) {
        super(message);
    }
}
