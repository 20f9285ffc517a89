package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): sharing is not allowed. */
public class WebdavSharingForbiddenException extends WebdavException {
    public WebdavSharingForbiddenException(String message) {
        super(message);
    }
}
