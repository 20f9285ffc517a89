/*
 * Mutable folder record holding its int id, string cloud_id, cloud type, name, upperId, path,
 * hasFile, timestamps, cover_cloud_id and ext.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderModel {

        public int id;
        public String cloud_id;
        public int cloud_type;
        public String name;
        public int upperId;
        public String path;
        public int hasFile;
        public long createtime;
        public long lastmodifytime;
        public String cover_cloud_id;
        public String ext;

}
