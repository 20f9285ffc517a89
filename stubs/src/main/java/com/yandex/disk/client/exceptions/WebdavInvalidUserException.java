package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): unknown user. */
public class WebdavInvalidUserException extends WebdavException {
    public WebdavInvalidUserException(String message) {
        super(message);
    }
}
