/*
 * Checked exception that carries a numeric error code alongside the message and an optional cause;
 * getErrCode returns whatever code was passed to either constructor.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcOperationException extends Exception {
    private static final long serialVersionUID = -4169211932185715284L;

    private int mErrCode;

    public HcOperationException(int errCode, String msg) {
        super(msg);
        mErrCode = errCode;
    }

    public HcOperationException(int errCode, String msg, Throwable throwable) {
        super(msg, throwable);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
