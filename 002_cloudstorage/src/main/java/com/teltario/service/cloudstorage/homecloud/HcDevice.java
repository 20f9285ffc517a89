/*
 * Combines an attached area's access details with the matching device node's properties into one
 * record. Instances come only from createInstance, which returns null unless both inputs are
 * non-null, the area GUID is non-empty, the area has a non-empty access code, and the area GUID
 * equals the node ID. After creation the status is the only field that changes: setStatus replaces
 * it and stamps the refresh time, and the four status predicates each compare it with one fixed
 * code.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;

public class HcDevice {
    private String mOwnerUserId;

    private String mAttachableAreaId;

    private String mDeviceManagerHost;

    private String mAccessCode;

    private String mAreaUuid;

    private String mDeviceID; //DeviceNode GUID.

    private int mDevicestatus;

    private String mDeviceName;

    private String mDeviceService;

    private String mDeviceNat;

    private String mDeviceDesc;

    private String mDeviceIp;

    /**
     * Set once from the data version at creation and never changed afterwards, unlike
     * mLastRefreshTime, which setStatus moves forward.
     */
    private long mModifiedTime;

    private long mLastRefreshTime;

    /**
     * Private so that every instance passes through the validation in createInstance.
     */
    private HcDevice() {
    }

    /**
     * dataVersion seeds both timestamps. Example: an area with GUID "A1" and access code "x" plus
     * a node with ID "A1" yields a device; a node ID of "A2", or an empty access code, yields null
     * instead.
     */
    public static HcDevice createInstance(AttachableArea attachableArea,
            DeviceNode deviceNode, long dataVersion) {
        if (null == attachableArea || null == deviceNode) {
            return null;
        }

        if (null == attachableArea.getAreaGuid() || null == deviceNode.getID()) {
            // If attachable area GUID or Device GUID is null, then no need to create the instance.
            return null;
        }

        if (0 == attachableArea.getAreaGuid().length()) {
            // If attachable area GUID is empty, then no need to create the instance.
            return null;
        }

        if (null == attachableArea.getAccessCode() || 0 == attachableArea.getAccessCode().length()) {
            // If attachable is not attached yet, then no need to create the instance.
            return null;
        }

        // The comparison is case-sensitive String.equals, so GUIDs that differ only in letter case
        // are rejected.
        if (!attachableArea.getAreaGuid().equals(deviceNode.getID())) {
            // If they're not the same GUID.
            return null;
        }

        HcDevice device = new HcDevice();
        device.mOwnerUserId = attachableArea.getOwnerUserId();
        device.mAttachableAreaId = attachableArea.getAttachableAreaId();
        device.mDeviceManagerHost = attachableArea.getDeviceManagerHost();
        device.mAccessCode = attachableArea.getAccessCode();
        device.mAreaUuid = attachableArea.getAreaGuid();

        device.mDeviceID = deviceNode.getID(); //Device GUID
        device.mDevicestatus = deviceNode.getStatus();
        device.mDeviceName = deviceNode.getName();
        device.mDeviceService = deviceNode.getService();
        device.mDeviceNat = deviceNode.getNat();
        device.mDeviceDesc = deviceNode.getDesc();
        device.mDeviceIp = deviceNode.getIp();

        device.mModifiedTime = dataVersion;
        device.mLastRefreshTime = dataVersion;
        return device;
    }

    /**
     * Uses the current wall-clock time in milliseconds as the data version.
     */
    public static HcDevice createInstance(AttachableArea attachableArea, DeviceNode deviceNode) {
        return HcDevice.createInstance(attachableArea, deviceNode, System.currentTimeMillis());
    }

    public String getOwnerUserId() {
        return mOwnerUserId;
    }

    public String getAttachableAreaId() {
        return mAttachableAreaId;
    }

    public String getDeviceManagerHost() {
        return mDeviceManagerHost;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public String getAreaUuid() {
        return mAreaUuid;
    }

    public String getID() {
        return mDeviceID;
    }

    public int getStatus() {
        return mDevicestatus;
    }

    public String getName() {
        return mDeviceName;
    }

    public String getService() {
        return mDeviceService;
    }

    public String getNat() {
        return mDeviceNat;
    }

    public String getDesc() {
        return mDeviceDesc;
    }

    public String getIp() {
        return mDeviceIp;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public long getmLastRefreshTime() {
        return mLastRefreshTime;
    }

    /**
     * Each predicate tests a single code (2, 1, 0 or 4), so at most one of the four is true; any
     * other status value makes all four false.
     */
    public boolean isOnline() {
        return mDevicestatus == 2;
    }

    public boolean isIdle() {
        return mDevicestatus == 1;
    }

    public boolean isOffline() {
        return mDevicestatus == 0;
    }

    public boolean isNicAlive() {
        return mDevicestatus == 4;
    }

    /**
     * Only the refresh time is updated here, so getModifiedTime keeps returning the value set at
     * creation.
     */
    public void setStatus(int status) {
        this.mDevicestatus = status;
        this.mLastRefreshTime = System.currentTimeMillis();
    }
}
