package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's answer to opening an upload. */
public class InitBinaryUploadResponse extends ApiResponse {
    private String transactionId;
    private long offset;
    private Long fileId;

    @Override
    public void read(Element root) {
        super.read(root);
        transactionId = text(root, "transid", null);
        offset = Long.parseLong(text(root, "offset", "0").trim());
        String id = text(root, "fileid", null);
        fileId = id == null || id.trim().isEmpty() ? null : Long.valueOf(id.trim());
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getOffSet() {
        return offset;
    }

    public Long getFileId() {
        return fileId;
    }
}
