/*
 * Light file record whose equality and hash depend only on cloud_id, so sets and maps treat
 * entries with the same cloud_id as one entry.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileCompareModel {

    public int id;
    public long lastmodifytime;
    public String cloud_id;
    public String folder_cloud_id;


    @Override
    public int hashCode() {
        return cloud_id == null ? 0 : cloud_id.hashCode();
    }

    /**
     * id, lastmodifytime and folder_cloud_id are ignored. Two instances with cloud_id "a" are
     * equal even if their times differ, and two null cloud_ids are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof FileCompareModel) {
            FileCompareModel cm = (FileCompareModel) obj;
            if (cloud_id != null && cloud_id.equals(cm.cloud_id)) return true;
            else if (cloud_id == null && cm.cloud_id == null) return true;
            else return false;
        }
        return false;
    }

}
