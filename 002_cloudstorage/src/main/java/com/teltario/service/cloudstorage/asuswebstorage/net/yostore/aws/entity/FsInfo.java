/*
 * Holds one WebStorage folder or file entry, copied from the API's listing objects, with entryType
 * 1 for folders and 0 for files; none of the constructors set parent.
 */
package com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity;

import net.yostore.aws.api.entity.Attribute;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;

/** One entry of a WebStorage folder listing: entryType 1 for a folder, 0 for a file. */
public class FsInfo {
    public String entryId;
    public String display;
    public int entryType;
    public long size;
    public Attribute attribute;
    public String parent;

    public FsInfo() {
    }

    /**
     * Creates an entry with only a type and display name, leaving the id and size unset.
     */
    public FsInfo(int entryType, String display) {
        this.entryType = entryType;
        this.display = display;
    }

    public FsInfo(B_FolderInfo folder) {
        entryId = folder.getId();
        display = folder.getDisplay();
        // Folders are given no size.
        entryType = 1;
        attribute = folder.getAttribute();
    }

    /**
     * entryType keeps its default of 0, which marks the entry as a file.
     */
    public FsInfo(B_FileInfo file) {
        entryId = file.getId();
        display = file.getDisplay();
        size = file.getSize();
        attribute = file.getAttribute();
    }
}
