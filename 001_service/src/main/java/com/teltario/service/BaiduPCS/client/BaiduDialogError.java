/*
 * Carries a WebView load failure: the description becomes the message, alongside the numeric error
 * code and the failing URL given to onReceivedError.
 */
package com.teltario.service.BaiduPCS.client;

/** The sign-in page could not be loaded. */
public class BaiduDialogError extends Throwable {
    private final int errorCode;
    private final String failingUrl;

    public BaiduDialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
