package com.microsoft.live;

/** Stand-in for the Live SDK's failed request. */
public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
