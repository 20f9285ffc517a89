package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageManager;

/** The storage volumes of the device, as the space checks before a download read them. */
public class StorageManagerHelper {
    /** Each volume as an android.os.storage.StorageVolume, for StorageVolumeHelper. */
    public static Object[] getVolumeList(StorageManager storageManager) {
        return storageManager.getStorageVolumes().toArray();
    }
}
