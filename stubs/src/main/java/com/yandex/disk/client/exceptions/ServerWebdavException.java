package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the disk failed. */
public class ServerWebdavException extends WebdavException {
    public ServerWebdavException(String message) {
        super(message);
    }
}
