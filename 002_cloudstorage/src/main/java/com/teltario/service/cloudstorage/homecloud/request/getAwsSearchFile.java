package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/** The device's search request: one page of the files below a folder, from offset on. */
public class getAwsSearchFile extends HcAwsRequest<HttpResponse> {

    public getAwsSearchFile(UserContext userContext, String searchServer, String token, String userId, String shareId,
            String offset, String folderId) {
        super(userContext, "https://" + searchServer + "/find/sqlquery/", new StringEntity("<sqlquery><token>" + token + "</token><userid>" + userId + "</userid><ancestorid>" + folderId
                + "</ancestorid><kind>2</kind><offset>" + offset + "</offset><pagesize>" + PAGE_SIZE + "</pagesize></sqlquery>", StandardCharsets.UTF_8));
    }

    /** The page size that SearchFile steps its offset by. */
    private static final int PAGE_SIZE = 200;

    /** The answer as it came; the task reads its XML. */
    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) {
        return response;
    }
}
