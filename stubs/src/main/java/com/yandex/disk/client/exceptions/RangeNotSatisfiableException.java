package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the range is past the file's end. */
public class RangeNotSatisfiableException extends WebdavException {
    public RangeNotSatisfiableException(String message) {
        super(message);
    }
}
