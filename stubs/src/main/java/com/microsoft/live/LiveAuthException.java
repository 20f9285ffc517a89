package com.microsoft.live;

/** Stand-in for the Live SDK's sign-in failure: the OAuth error and its page. */
public class LiveAuthException extends Exception {
    private final String error;
    private final String errorUri;

    public LiveAuthException(String error, String message, String errorUri) {
        super(message != null ? message : error);
        this.error = error;
        this.errorUri = errorUri;
    }

    public String getError() {
        return error;
    }

    public String getErrorUri() {
        return errorUri;
    }
}
