package com.google.api.client.googleapis.media;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the media uploader of the Google API client as the Drive uploads use it: the
 * served library's uploader has no way to go on with a resumable session that an earlier run
 * began, and this one (outside code that no registry serves) does. It sends the media in chunks
 * to a resumable session; the session URL is told to the listener (UPLOAD_URL_GENERATED) and can
 * be handed back with the bytes that the server already holds, whereupon the upload goes on
 * there with the content's stream, which then starts at that offset.
 */
public final class MediaHttpUploader {
    public enum UploadState {
        NOT_STARTED, INITIATION_STARTED, UPLOAD_URL_GENERATED, INITIATION_COMPLETE, MEDIA_IN_PROGRESS, MEDIA_COMPLETE
    }

    public static final int MINIMUM_CHUNK_SIZE = 256 * 1024;
    public static final int DEFAULT_CHUNK_SIZE = 10 * 1024 * 1024;

    private final AbstractInputStreamContent mediaContent;
    private final HttpRequestFactory requestFactory;
    private HttpContent metadata;
    private String initiationRequestMethod = "POST";
    private HttpHeaders initiationHeaders = new HttpHeaders();
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private MediaHttpUploaderProgressListener progressListener;
    private UploadState uploadState = UploadState.NOT_STARTED;
    private String resumableUploadUrl;
    private long totalBytesServerReceived;

    /** Called by the client library for a request with media. */
    public MediaHttpUploader(AbstractInputStreamContent mediaContent, HttpTransport transport,
            HttpRequestInitializer initializer) {
        this.mediaContent = mediaContent;
        requestFactory = initializer == null ? transport.createRequestFactory() : transport.createRequestFactory(initializer);
    }

    private void setState(UploadState state) throws IOException {
        uploadState = state;
        if (progressListener != null) {
            progressListener.progressChanged(this);
        }
    }

    /**
     * Opens a resumable session at initiationUrl unless one was handed in, then sends the rest of
     * the media; answers the server's last response (the new file, or an error).
     */
    public HttpResponse upload(GenericUrl initiationUrl) throws IOException {
        long length = mediaContent.getLength();
        if (resumableUploadUrl == null || resumableUploadUrl.length() == 0) {
            setState(UploadState.INITIATION_STARTED);
            initiationUrl.put("uploadType", "resumable");
            HttpRequest request = requestFactory.buildRequest(initiationRequestMethod, initiationUrl,
                    metadata == null ? new EmptyContent() : metadata);
            initiationHeaders.set("X-Upload-Content-Type", mediaContent.getType());
            if (length >= 0) {
                initiationHeaders.set("X-Upload-Content-Length", length);
            }
            request.getHeaders().putAll(initiationHeaders);
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            if (!response.isSuccessStatusCode()) {
                return response;
            }
            resumableUploadUrl = response.getHeaders().getLocation();
            response.disconnect();
            totalBytesServerReceived = 0;
            setState(UploadState.UPLOAD_URL_GENERATED);
            setState(UploadState.INITIATION_COMPLETE);
        }
        InputStream in = mediaContent.getInputStream();
        try {
            while (true) {
                byte[] chunk = new byte[chunkSize];
                int n = 0;
                for (int r; n < chunkSize && (r = in.read(chunk, n, chunkSize - n)) > 0;) {
                    n += r;
                }
                long end = totalBytesServerReceived + n;
                String total = length >= 0 ? String.valueOf(length) : n < chunkSize ? String.valueOf(end) : "*";
                HttpRequest put = requestFactory.buildPutRequest(new GenericUrl(resumableUploadUrl),
                        new ByteArrayContent(mediaContent.getType(), chunk, 0, n));
                put.getHeaders().setContentRange(n == 0 ? "bytes */" + total
                        : "bytes " + totalBytesServerReceived + "-" + (end - 1) + "/" + total);
                put.setThrowExceptionOnExecuteError(false);
                HttpResponse response = put.execute();
                if (response.isSuccessStatusCode()) {
                    totalBytesServerReceived = end;
                    setState(UploadState.MEDIA_COMPLETE);
                    return response;
                }
                if (response.getStatusCode() != 308) {
                    return response;
                }
                String range = response.getHeaders().getRange();
                long held = range == null ? 0 : Long.parseLong(range.substring(range.indexOf('-') + 1)) + 1;
                response.disconnect();
                if (held != end || n == 0) {
                    throw new IOException("the server holds " + held + " bytes of the " + end + " sent");
                }
                totalBytesServerReceived = end;
                setState(UploadState.MEDIA_IN_PROGRESS);
            }
        } finally {
            in.close();
        }
    }

    public MediaHttpUploader setMetadata(HttpContent metadata) {
        this.metadata = metadata;
        return this;
    }

    public MediaHttpUploader setInitiationRequestMethod(String initiationRequestMethod) {
        this.initiationRequestMethod = initiationRequestMethod;
        return this;
    }

    public MediaHttpUploader setInitiationHeaders(HttpHeaders initiationHeaders) {
        this.initiationHeaders = initiationHeaders;
        return this;
    }

    /** The media goes as it is; there is nothing to zip here. */
    public MediaHttpUploader setDisableGZipContent(boolean disableGZipContent) {
        return this;
    }

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public MediaHttpUploader setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public long getNumBytesUploaded() {
        return totalBytesServerReceived;
    }

    public String getResumableUploadUrl() {
        return resumableUploadUrl;
    }

    /** A session that an earlier upload of this media began; null or empty opens a new one. */
    public MediaHttpUploader setResumableUploadUrl(String resumableUploadUrl) {
        this.resumableUploadUrl = resumableUploadUrl;
        return this;
    }

    /** How many bytes of the media the session of setResumableUploadUrl holds already. */
    public MediaHttpUploader setTotalBytesServerReceived(long totalBytesServerReceived) {
        this.totalBytesServerReceived = totalBytesServerReceived;
        return this;
    }
}
