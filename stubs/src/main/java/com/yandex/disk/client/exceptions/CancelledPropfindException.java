package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the listing was cancelled. */
public class CancelledPropfindException extends WebdavException {
    public CancelledPropfindException(String message) {
        super(message);
    }
}
