package com.yandex.disk.client;

/** Stand-in for the Yandex Disk WebDAV client's transfer listener: asked between chunks. */
public interface ProgressListener {
    void updateProgress(long loaded, long total);

    boolean hasCancelled();
}
