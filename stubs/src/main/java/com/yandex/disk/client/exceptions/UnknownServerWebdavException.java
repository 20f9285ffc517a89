package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the disk failed. */
public class UnknownServerWebdavException extends ServerWebdavException {
    public UnknownServerWebdavException(String message) {
        super(message);
    }
}
