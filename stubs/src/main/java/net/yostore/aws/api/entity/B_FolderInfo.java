package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's folder of a folder listing. */
public class B_FolderInfo {
    private final String id;
    private final String display;
    private final Attribute attribute;

    B_FolderInfo(Element e) {
        id = ApiResponse.text(e, "id", null);
        display = ApiResponse.text(e, "display", null);
        attribute = Attribute.read(e);
    }

    public String getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
