package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

/**
 * Devices are served from a cache with a recorded time. refresh updates both, refreshDeviceState
 * leaves the time unchanged, and getHcDevice returns null when the device is not found.
 */
public interface IDeviceManager {

    /**
     * return devices in cache
     */
    HcDevice[] getCachedDevices();
    /**
     * whether cache contains remote devices info
     */
    boolean containCache();

    /**
     * when refreshDevice. update cache and cache time
     */
    long getCacheTime();
    /**
     * refresh device list from remote
     * @throws HcOperationException
     */
    void refresh(ArrayList<HcDevice> devices) throws HcOperationException;

    void getHcDeviceList(ArrayList<HcDevice> devices) throws HcOperationException;
    /**
     *
     * @param deviceId
     * @param containCache
     * @return null if not found
     * @throws HcOperationException if retrieve failed
     */
    HcDevice getHcDevice(String deviceId, boolean containCache) throws HcOperationException;

    void exit();

    /**
     * Do not update refresh time
     * @param hcDevice
     * @throws HcOperationException
     */
    void refreshDeviceState(HcDevice hcDevice) throws HcOperationException;
}
