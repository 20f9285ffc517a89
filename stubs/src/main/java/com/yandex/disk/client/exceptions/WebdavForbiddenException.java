package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): not allowed. */
public class WebdavForbiddenException extends WebdavException {
    public WebdavForbiddenException(String message) {
        super(message);
    }
}
