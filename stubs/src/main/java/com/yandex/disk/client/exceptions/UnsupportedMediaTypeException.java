package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): no preview of that file. */
public class UnsupportedMediaTypeException extends WebdavException {
    public UnsupportedMediaTypeException(String message) {
        super(message);
    }
}
