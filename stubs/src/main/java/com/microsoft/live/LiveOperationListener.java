package com.microsoft.live;

/** Stand-in for the Live SDK's request listener. */
public interface LiveOperationListener {
    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
