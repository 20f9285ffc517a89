/*
 * A server's error answer, carrying the server's error-code string alongside the message.
 */
package com.teltario.service.BaiduPCS.client;

/** An error that Baidu's server answered. */
public class BaiduException extends Exception {
    private final String errorCode;

    public BaiduException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
