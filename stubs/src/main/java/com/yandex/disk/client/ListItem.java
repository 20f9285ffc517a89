package com.yandex.disk.client;

/** Stand-in for the Yandex Disk WebDAV client's listing entry: one file or folder on the disk. */
public class ListItem {
    private final String fullPath;
    private final String displayName;
    private final boolean collection;
    private final long contentLength;
    private final long lastUpdated;
    private final long etime;
    private final String contentType;

    public ListItem(String fullPath, String displayName, boolean collection, long contentLength,
            long lastUpdated, long etime, String contentType) {
        this.fullPath = fullPath;
        this.displayName = displayName;
        this.collection = collection;
        this.contentLength = contentLength;
        this.lastUpdated = lastUpdated;
        this.etime = etime;
        this.contentType = contentType;
    }

    /** The path on the disk, from "/". */
    public String getFullPath() {
        return fullPath;
    }

    public String getParentPath() {
        return fullPath.substring(0, fullPath.lastIndexOf('/') + 1);
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isCollection() {
        return collection;
    }

    public long getContentLength() {
        return contentLength;
    }

    /** Milliseconds. */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /** Seconds. */
    public long getEtime() {
        return etime;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return fullPath + " " + contentLength;
    }
}
