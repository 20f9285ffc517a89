package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

/** The outcome of a list request: one page of files, and whether another page follows. */
public class AuCloudListInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final MsgObj.FileObj[] list;
    private final boolean hasNextpage;

    public AuCloudListInfoResponse(AuCloudSimplefieldResponse status, MsgObj.FileObj[] list, boolean hasNextpage) {
        this.status = status;
        this.list = list;
        this.hasNextpage = hasNextpage;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public MsgObj.FileObj[] getList() {
        return list;
    }

    public boolean getHasNextpage() {
        return hasNextpage;
    }
}
