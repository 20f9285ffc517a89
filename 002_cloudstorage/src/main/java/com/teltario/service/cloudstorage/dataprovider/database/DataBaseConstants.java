package com.teltario.service.cloudstorage.dataprovider.database;

/** The columns that the data provider reads, as DataBaseHelper makes its tables and views. */
public class DataBaseConstants {

    /** The folder table (and tmp_folder). */
    public interface FolderColumns {
        String[] ALL_COLUMNS = {
            "_id", "cloud_id", "cloud_type", "name", "user_id", "path", "hasfile", "upperid",
            "lastmodifytime", "createtime", "cover_cloud_id", "ext",
        };
    }

    /** view_file: a file with its folder's columns. */
    public interface ViewColumns {
        String[] ALL_COLUMNS = {
            "_id", "cloud_id", "name", "mimetype", "mimetype_detail", "thumbnail", "thumbnail_uri",
            "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri", "linkuri", "duration",
            "artist", "track_name", "album", "size", "lastmodifytime", "createtime", "verify",
            "sync_status", "ext", "folder_id", "folder_cloud_id", "cloud_type", "folder_name",
            "user_id", "path", "hasfile", "folder_lastmodifytime", "folder_createtime", "folder_coverid",
        };
    }

    /** The tmp_file table: the file table and two more columns. */
    public interface TempFileColumns {
        String[] ALL_COLUMNS = {
            "_id", "cloud_id", "name", "mimetype", "mimetype_detail", "url_expired_time", "folderid",
            "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri",
            "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make",
            "camera_model", "location_latitude", "location_longitude", "location_altitude",
            "lastmodifytime", "createtime", "verify", "sync_status", "ext", "ext1", "ext2",
        };
    }
}
