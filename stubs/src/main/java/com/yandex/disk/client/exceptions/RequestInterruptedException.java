package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the request was interrupted. */
public class RequestInterruptedException extends java.io.IOException {
    public RequestInterruptedException(String message) {
        super(message);
    }
}
