package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's folder of a folder listing. */
public class B_FolderInfo {
    private String id;
    private String display;
    private String createdtime;
    private Attribute attribute;

    /** An entry of a local file or folder, filled through the setters. */
    public B_FolderInfo() {
    }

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

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setCreatedtime(String createdtime) {
        this.createdtime = createdtime;
    }
}
