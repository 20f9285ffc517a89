package com.teltario.service.cloudstorage.homecloud.request;

/** The outcome of one home cloud request: the server's status and whether the request worked. */
public class HcRequestResult {
    private final int mResultCode;
    private final boolean mSuccess;

    protected HcRequestResult(int resultCode, boolean success) {
        mResultCode = resultCode;
        mSuccess = success;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public boolean isResultSuccess() {
        return mSuccess;
    }
}
