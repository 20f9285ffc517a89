package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's answer naming the user's top folder (MySyncFolder). */
public class GetMySyncFolderResponse extends ApiResponse {
    private String id;

    @Override
    public void read(Element root) {
        super.read(root);
        id = text(root, "id", null);
    }

    public String getId() {
        return id;
    }
}
