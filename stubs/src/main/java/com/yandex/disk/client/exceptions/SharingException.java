package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): sharing failed. */
public class SharingException extends WebdavException {
    public SharingException(String message) {
        super(message);
    }
}
