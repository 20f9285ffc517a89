package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's answer to closing an upload: the new file's id. */
public class FinishBinaryUploadResponse extends ApiResponse {
    private Long fileId;

    @Override
    public void read(Element root) {
        super.read(root);
        fileId = Long.valueOf(text(root, "fileid", "0").trim());
    }

    public Long getFileId() {
        return fileId;
    }
}
