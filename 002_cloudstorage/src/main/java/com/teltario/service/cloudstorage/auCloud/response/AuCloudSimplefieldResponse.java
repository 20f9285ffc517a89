package com.teltario.service.cloudstorage.auCloud.response;

/** The outcome of one AuCloud request: 0, or the service's error code, with a message. */
public class AuCloudSimplefieldResponse {
    private final int errorCode;
    private final String message;

    public AuCloudSimplefieldResponse(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
