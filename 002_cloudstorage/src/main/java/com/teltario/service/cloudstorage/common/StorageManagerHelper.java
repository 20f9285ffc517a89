package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/** The storage volumes of the device, as the space checks before a download read them. */
public class StorageManagerHelper {
    /** Each volume as an android.os.storage.StorageVolume, for StorageVolumeHelper. */
    public static Object[] getVolumeList(StorageManager storageManager) {
        return storageManager.getStorageVolumes().toArray();
    }

    /** The Environment.MEDIA_* state of the volume mounted at path, or null when none is. */
    public static String getVolumeState(StorageManager storageManager, String path) {
        StorageVolume volume = storageManager.getStorageVolume(new File(path));
        return volume == null ? null : volume.getState();
    }
}
