package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): too many files. */
public class FilesLimitExceededServerException extends ServerWebdavException {
    public FilesLimitExceededServerException(String message) {
        super(message);
    }
}
