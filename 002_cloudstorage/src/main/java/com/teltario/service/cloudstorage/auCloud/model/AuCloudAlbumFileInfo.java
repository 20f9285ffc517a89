/*
 * Adds a cover media id to the common id, title and time fields.
 */
package com.teltario.service.cloudstorage.auCloud.model;

public class AuCloudAlbumFileInfo extends AuCloudCommonFileInfo {

    private String mCoverId;

    /**
     * May return null; it has no empty-string fallback, unlike the parent's getters.
     */
    public String getCoverId() {
        return mCoverId;
    }

    public AuCloudAlbumFileInfo(int id, String title, String createTime, String updateTime, String coverId) {
        super(id, title, createTime, updateTime);
        mCoverId = coverId;
    }
}
