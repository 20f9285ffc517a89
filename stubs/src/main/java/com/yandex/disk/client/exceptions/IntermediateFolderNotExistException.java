package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): a folder on the path does not exist. */
public class IntermediateFolderNotExistException extends WebdavException {
    public IntermediateFolderNotExistException(String message) {
        super(message);
    }
}
