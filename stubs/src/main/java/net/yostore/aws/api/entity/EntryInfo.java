package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's entry of a search. */
public class EntryInfo {
    /** What the entry is: its number is 2 for a file and 1 for a folder. */
    public enum KIND {
        FOLDER(1), FILE(2);

        private final int value;

        KIND(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    private final String id;
    private final KIND kind;
    private final String rawentryname;
    private final long size;
    private final String parent;
    private final Attribute attribute;

    EntryInfo(Element e) {
        id = ApiResponse.text(e, "id", null);
        kind = "2".equals(ApiResponse.text(e, "kind", null)) ? KIND.FILE : KIND.FOLDER;
        rawentryname = ApiResponse.text(e, "rawentryname", null);
        size = Long.parseLong(ApiResponse.text(e, "size", "0"));
        parent = ApiResponse.text(e, "parent", null);
        attribute = Attribute.read(e);
    }

    public String getId() {
        return id;
    }

    public KIND getKind() {
        return kind;
    }

    public String getRawentryname() {
        return rawentryname;
    }

    public long getSize() {
        return size;
    }

    public String getParent() {
        return parent;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
