package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the disk failed. */
public class ServiceUnavailableWebdavException extends ServerWebdavException {
    public ServiceUnavailableWebdavException(String message) {
        super(message);
    }
}
