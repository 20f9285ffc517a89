package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's file of a folder listing. */
public class B_FileInfo {
    private String id;
    private String display;
    private String createdtime;
    private long size;
    private Attribute attribute;

    /** An entry of a local file or folder, filled through the setters. */
    public B_FileInfo() {
    }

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

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setCreatedtime(String createdtime) {
        this.createdtime = createdtime;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
