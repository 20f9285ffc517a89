package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/** The device's entry info request: a file's or folder's name, parent, times and size. */
public class getAwsFileInfo extends HcAwsRequest<HttpResponse> {

    public getAwsFileInfo(UserContext userContext, String infoRelay, String token, String isFolder, String entryId) {
        super(userContext, "https://" + infoRelay + "/fsentry/getentryinfo/", new StringEntity("<getentryinfo><token>" + token + "</token><isfolder>" + isFolder + "</isfolder><entryid>" + entryId
                + "</entryid></getentryinfo>", StandardCharsets.UTF_8));
    }

    /** The answer as it came; the task reads its XML. */
    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) {
        return response;
    }
}
