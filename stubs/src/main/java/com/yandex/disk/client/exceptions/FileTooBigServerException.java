package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the file is too big. */
public class FileTooBigServerException extends ServerWebdavException {
    public FileTooBigServerException(String message) {
        super(message);
    }
}
