package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the folder exists already. */
public class DuplicateFolderException extends WebdavException {
    public DuplicateFolderException(String message) {
        super(message);
    }
}
