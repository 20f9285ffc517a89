package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the user's disk is not set up. */
public class WebdavUserNotInitialized extends WebdavException {
    public WebdavUserNotInitialized(String message) {
        super(message);
    }
}
