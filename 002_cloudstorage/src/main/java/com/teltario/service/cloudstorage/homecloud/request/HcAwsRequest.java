package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpEntity;

/** A request to the AWS service of a home device, which answers in the same way as the AAE one. */
public abstract class HcAwsRequest<T> extends HcAaeRequest<T> {

    protected HcAwsRequest(UserContext userContext, String url, HttpEntity entity) {
        super(userContext, url, entity);
    }

    /** isUpload: the request is made for an upload, which sends it the same way. */
    public T execute(boolean isUpload) throws HcOperationException {
        return execute();
    }
}
