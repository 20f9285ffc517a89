package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the transfer broke off. */
public class WebdavIOException extends java.io.IOException {
    public WebdavIOException(String message) {
        super(message);
    }
}
