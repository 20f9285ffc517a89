package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): no room left. */
public class InsufficientStorageException extends ServerWebdavException {
    public InsufficientStorageException(String message) {
        super(message);
    }
}
