/*
 * Holds an item's numeric id, title, and create and update times, set once in the constructor with
 * no setters.
 */
package com.teltario.service.cloudstorage.auCloud.model;

public class AuCloudCommonFileInfo {
    private int mFileId;
    private String mFileTitle;
    private String mCreateTime;
    private String mUpdateTime;

    public int getFileId() {
        return mFileId;
    }

    /**
     * Each text getter maps a stored null to "", so new AuCloudCommonFileInfo(3, null, null,
     * null).getFileTitle() returns "".
     */
    public String getFileTitle() {
        if(mFileTitle == null)
            return "";
        return mFileTitle;
    }

    public String getCreateTime() {
        if(mCreateTime == null)
            return "";
        return mCreateTime;
    }

    public String getUpdateTime() {
        if(mUpdateTime == null)
            return "";
        return mUpdateTime;
    }


    public AuCloudCommonFileInfo(int id, String title, String createTime, String updateTime) {
        mFileId = id;
        mFileTitle = title;
        mCreateTime = createTime;
        mUpdateTime = updateTime;
    }
}
