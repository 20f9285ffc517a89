package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageVolume;

import java.io.File;

/** Reads one volume of StorageManagerHelper.getVolumeList. */
public class StorageVolumeHelper {
    /** The extra of a media broadcast that holds its volume. */
    public static final String EXTRA_STORAGE_VOLUME = StorageVolume.EXTRA_STORAGE_VOLUME;

    public static boolean isEmulated(Object volume) {
        return ((StorageVolume) volume).isEmulated();
    }

    public static boolean isRemovable(Object volume) {
        return ((StorageVolume) volume).isRemovable();
    }

    /** The volume's mount path, or null when it is not mounted. */
    public static String getPath(Object volume) {
        File dir = ((StorageVolume) volume).getDirectory();
        return dir == null ? null : dir.getPath();
    }
}
