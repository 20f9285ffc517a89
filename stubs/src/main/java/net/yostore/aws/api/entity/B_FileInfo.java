package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's file of a folder listing. */
public class B_FileInfo {
    private final String id;
    private final String display;
    private final long size;
    private final Attribute attribute;

    B_FileInfo(Element e) {
        id = ApiResponse.text(e, "id", null);
        display = ApiResponse.text(e, "display", null);
        size = Long.parseLong(ApiResponse.text(e, "size", "0"));
        attribute = Attribute.read(e);
    }

    public String getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }

    public long getSize() {
        return size;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
