package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's answer to a folder creation: the new folder's id. */
public class FolderCreateResponse extends ApiResponse {
    private long id;

    @Override
    public void read(Element root) {
        super.read(root);
        id = Long.parseLong(text(root, "id", "0"));
    }

    public long getId() {
        return id;
    }
}
