package com.microsoft.live;

import java.io.InputStream;

/** Stand-in for the Live SDK's download: the content's stream and length. */
public class LiveDownloadOperation {
    private final InputStream stream;
    private final long contentLength;

    public LiveDownloadOperation(InputStream stream, long contentLength) {
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public InputStream getStream() {
        return stream;
    }

    public long getContentLength() {
        return contentLength;
    }
}
