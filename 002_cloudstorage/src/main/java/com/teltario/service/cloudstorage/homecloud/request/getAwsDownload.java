/*
 * Sends a single GET for a file and hands back the raw response with its entity unread, keeping
 * the status code for getStatusCode.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * The device's download: a GET of the file's download URL with the caller's client, from offset
 * on when the download resumes.
 */
public class getAwsDownload {
    private final HttpClient mHttpClient;
    private final String mUrl;
    private final long mOffset;
    private int mStatusCode;

    public getAwsDownload(UserContext userContext, HttpClient httpClient, String url, long offset) {
        mHttpClient = httpClient;
        mUrl = url;
        mOffset = offset;
    }

    public HttpResponse execute() throws IOException {
        HttpGet get = new HttpGet(HcAaeRequest.address(mUrl));
        // An offset of 0 or less fetches the whole file; offset 1024 sends "bytes=1024-", asking
        // for the rest.
        if (mOffset > 0) {
            get.addHeader("Range", "bytes=" + mOffset + "-");
        }
        HttpResponse response = mHttpClient.execute(get);
        // Holds 0 until execute returns a response; a client IOException leaves it unchanged.
        mStatusCode = response.getStatusLine().getStatusCode();
        return response;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
