package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the client cannot start. */
public class WebdavClientInitException extends WebdavException {
    public WebdavClientInitException(String message) {
        super(message);
    }
}
