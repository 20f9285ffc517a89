package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/** The device's move (isMove, ids is one entry's id) or copy (ids is one <fileid> element a file) request into a folder. */
public class getAwsUpdateRemote extends HcAwsRequest<HttpResponse> {

    public getAwsUpdateRemote(UserContext userContext, String infoRelay, String token, boolean isDirectory, boolean isMove,
            String userId, String ids, String targetFolderId, String teamAdmin, String copyBetweenRootFolder) {
        super(userContext, "https://" + infoRelay + (isMove ? (isDirectory ? "/folder/move/" : "/file/move/") : "/file/copy/"), new StringEntity((isMove ? "<move>" : "<copy>") + "<token>" + token + "</token><userid>" + userId + "</userid>"
                + (isMove ? "<id>" + ids + "</id>" : ids) + "<parent>" + targetFolderId + "</parent>"
                + (isMove ? "</move>" : "</copy>"), StandardCharsets.UTF_8));
    }

    /** The answer as it came; the task reads its XML. */
    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) {
        return response;
    }
}
