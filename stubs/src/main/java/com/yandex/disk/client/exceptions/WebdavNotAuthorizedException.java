package com.yandex.disk.client.exceptions;

/** Stand-in for the Yandex Disk WebDAV client's failure (outside code that no registry serves): the token is refused. */
public class WebdavNotAuthorizedException extends WebdavException {
    public WebdavNotAuthorizedException(String message) {
        super(message);
    }
}
