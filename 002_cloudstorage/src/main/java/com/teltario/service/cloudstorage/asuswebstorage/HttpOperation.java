/*
 * Runs one request through HttpURLConnection and wraps the status line, headers and body stream in
 * an Apache HttpResponse for callers written against that API. The body streams straight from the
 * live connection, so the caller reads the response first and calls shutDown afterwards.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP exchange at a time, answered as an HttpResponse whose body stays readable until
 * shutDown, which every caller runs when it is done with the answer.
 */
public class HttpOperation {
    /**
     * Replaced on every call, so shutDown disconnects only the most recent exchange.
     */
    private HttpURLConnection mConnection;

    public HttpResponse doGet(String uri, Map<String, String> headers) throws IOException {
        return execute("GET", uri, null, headers);
    }

    public HttpResponse doPost(String uri, String data, Map<String, String> headers) throws IOException {
        return execute("POST", uri, data, headers);
    }

    /** Posts an XML request. */
    public HttpResponse doPost(String uri, String xml) throws IOException {
        // Sends the XML with a UTF-8 text/xml content type.
        return execute("POST", uri, xml, java.util.Collections.singletonMap("Content-Type", "text/xml; charset=utf-8"));
    }

    private HttpResponse execute(String method, String uri, String data, Map<String, String> headers) throws IOException {
        mConnection = (HttpURLConnection) new URL(uri).openConnection();
        mConnection.setRequestMethod(method);
        // Waits up to 30 seconds to connect and 60 seconds for each read.
        mConnection.setConnectTimeout(30000);
        mConnection.setReadTimeout(60000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                mConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // A body is written only when data is non-null, which doGet never passes; it is encoded as
        // UTF-8.
        if (data != null) {
            mConnection.setDoOutput(true);
            OutputStream out = mConnection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
        }
        // Reading the response code sends the request and waits for the status.
        int status = mConnection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, status, mConnection.getResponseMessage()));
        BasicHttpEntity entity = new BasicHttpEntity();
        // For statuses of 400 and above, the body is taken from the error stream.
        InputStream in = status >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
        entity.setContent(in);
        // This is -1 when the server sends no length.
        entity.setContentLength(mConnection.getContentLengthLong());
        entity.setContentType(mConnection.getContentType());
        response.setEntity(entity);
        // The connection stays open behind the entity until shutDown is called.
        return response;
    }

    public void shutDown() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
