package com.teltario.service.cloudstorage.homecloud.request;

/** One device profile of a ListProfile answer; ListProfileResult fills it field by field. */
public class DeviceNode {
    private String mId;
    private int mStatus;
    private String mName;
    private String mService;
    private String mNat;
    private String mDesc;
    private String mIp;

    public void addID(String id) {
        mId = id;
    }

    /** The device status as HcDevice reads it; text that is no number leaves it unchanged. */
    public void addStatus(String status) {
        try {
            mStatus = Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            // not a status
        }
    }

    public void addName(String name) {
        mName = name;
    }

    public void addService(String service) {
        mService = service;
    }

    public void addNat(String nat) {
        mNat = nat;
    }

    public void addDesc(String desc) {
        mDesc = desc;
    }

    public void addIp(String ip) {
        mIp = ip;
    }

    public String getID() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getName() {
        return mName;
    }

    public String getService() {
        return mService;
    }

    public String getNat() {
        return mNat;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getIp() {
        return mIp;
    }
}
