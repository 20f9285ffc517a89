package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageVolume;

import java.io.File;

/** Reads one volume of StorageManagerHelper.getVolumeList. */
public class StorageVolumeHelper {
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
