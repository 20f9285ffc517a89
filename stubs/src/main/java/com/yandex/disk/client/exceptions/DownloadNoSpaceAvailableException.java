package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): no room left on the device. */
public class DownloadNoSpaceAvailableException extends java.io.IOException {
    public DownloadNoSpaceAvailableException(String message) {
        super(message);
    }
}
