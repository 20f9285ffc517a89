/*
 * Mutable record of one file's metadata. It holds the name, size, verify string, timestamps, mime
 * type and detail, link and raw/thumbnail URIs and data, raw image dimensions, location, camera
 * make and model, music tags, duration and URL expiry time. It also holds the file's links to a
 * folder through folderId and folder_cloud_id, plus its extension. It has no behaviour of its own;
 * every field is public and is set directly by its users.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileModel {

        public int id;
        public String name;
        public double size;
        public String verify;
        public long createtime;
        public long lastmodifytime;
        public int  mimetype;
        public String  mimetype_detail;
        public String linkuri;
        public String thumbnail_uri;
        public String rawfile_uri;
        public String thumbnail;
        public String rawFile;
        public int rawFile_Width;
        public int rawFile_Height;
        public double location_longitude;
        public double location_latitude;
        public double location_altitude;
        public String cloud_id;
        public String camera_make;
        public String camera_model;
        public String artist;
        public String track_name;
        public String album;
        public long duration;
        public long url_expired_time;
        public String folder_cloud_id;
        public int folderId;
        public String fileExt;

}
