package com.yandex.disk.client.exceptions;

/**
 * Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): an
 * answer of the disk that is not success. Not an IOException, so callers catch both.
 */
public class WebdavException extends Exception {
    public WebdavException(String message) {
        super(message);
    }
}
