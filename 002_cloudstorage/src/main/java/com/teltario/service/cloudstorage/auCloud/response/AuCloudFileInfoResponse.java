package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

/** The outcome of a request about one file or album, with that file when it succeeded. */
public class AuCloudFileInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final MsgObj.FileObj file;

    public AuCloudFileInfoResponse(AuCloudSimplefieldResponse status, MsgObj.FileObj file) {
        this.status = status;
        this.file = file;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public MsgObj.FileObj getFile() {
        return file;
    }
}
