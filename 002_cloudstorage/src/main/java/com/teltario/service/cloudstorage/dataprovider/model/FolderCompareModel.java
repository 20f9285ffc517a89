/*
 * Light folder record whose equality and hash depend only on cloud_id, so collections treat
 * folders with the same cloud_id as one entry.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderCompareModel {

    public int id;
    public int hasFile;
    public String cloud_id;


    @Override
    public int hashCode() {
        return cloud_id == null ? 0 : cloud_id.hashCode();
    }

    /**
     * id and hasFile play no part in equality. Two instances with equal cloud_ids match regardless
     * of those fields, and two null cloud_ids also match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof FolderCompareModel) {
            FolderCompareModel cm = (FolderCompareModel) obj;
            if (cloud_id != null && cloud_id.equals(cm.cloud_id)) return true;
            else if (cloud_id == null && cm.cloud_id == null) return true;
            else return false;
        }
        return false;
    }

}
