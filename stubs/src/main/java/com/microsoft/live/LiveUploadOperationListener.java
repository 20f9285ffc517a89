package com.microsoft.live;

/** Stand-in for the Live SDK's upload listener, called on the main thread. */
public interface LiveUploadOperationListener {
    /** The upload ended; the result is the new file or the API's error. */
    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);

    void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
