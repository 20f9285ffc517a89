package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): no such file. */
public class WebdavFileNotFoundException extends WebdavException {
    public WebdavFileNotFoundException(String message) {
        super(message);
    }
}
