package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the file is unchanged. */
public class FileNotModifiedException extends WebdavException {
    public FileNotModifiedException(String message) {
        super(message);
    }
}
