/*
 * Builds, once at class load, a static lookup from integer message codes to readable message
 * names, so a code can be printed as a name instead of a bare number. Codes are grouped by range:
 * the 10001 series hold app-request names, the 20001 series hold provider-response names, and the
 * three-digit codes hold thread and cloud-response names. The table is a public, mutable static
 * field, so any caller can read, add or replace entries.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class DebugModel {

    /**
     * SparseArray keys on primitive ints without boxing them, and get(code) returns null for a
     * code that was never put. A caller that prints the result for an unknown code therefore gets
     * "null".
     */
    public static SparseArray<String> sHashMapMsg;

    static {
        // Entries are put in a static initializer, so the table is already full before any code
        // can read the field.
        sHashMapMsg = new SparseArray<String>();
        sHashMapMsg.put(10001, "MSG_APP_REQUEST_IMG");
        sHashMapMsg.put(10002, "MSG_APP_REQUEST_VIDEO");
        sHashMapMsg.put(10003, "MSG_APP_REQUEST_MUSIC");
        sHashMapMsg.put(10004, "MSG_APP_REQUEST_ALL");
        sHashMapMsg.put(10005, "MSG_APP_REQUEST_ACCOUT_ISLOGIN");
        sHashMapMsg.put(10006, "MSG_APP_REQUEST_ACCOUT_LOGIN");
        sHashMapMsg.put(10007, "MSG_APP_REQUEST_HC_GETDEVICELIST");
        sHashMapMsg.put(10008, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID");
        sHashMapMsg.put(10009, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID");
        sHashMapMsg.put(10010, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID");
        sHashMapMsg.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        sHashMapMsg.put(10012, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID");
        sHashMapMsg.put(10013, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID");
        sHashMapMsg.put(10014, "MSG_APP_REQUEST_URI");

        // Most response codes are the matching request code plus 10000. For example, 10001 maps to
        // the request image name and 20001 maps to the provider-response image name.
        sHashMapMsg.put(20001, "MSG_CFS_PROVIDER_RESPONE_IMG");
        sHashMapMsg.put(20002, "MSG_CFS_PROVIDER_RESPONE_VIDEO");
        sHashMapMsg.put(20003, "MSG_CFS_PROVIDER_RESPONE_MUSIC");
        sHashMapMsg.put(20004, "MSG_CFS_PROVIDER_RESPONE_ALL");
        sHashMapMsg.put(20005, "MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN");
        sHashMapMsg.put(20007, "MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST");
        sHashMapMsg.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        sHashMapMsg.put(20008, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID");
        sHashMapMsg.put(20009, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID");
        sHashMapMsg.put(20010, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID");
        sHashMapMsg.put(20011, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID");
        sHashMapMsg.put(20012, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID");
        sHashMapMsg.put(20013, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID");
        sHashMapMsg.put(20016, "MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE");
        sHashMapMsg.put(20014, "MSG_CFS_PROVIDER_RESPONE_URI");

        // Keys need not be inserted in order, because SparseArray keeps its keys sorted
        // internally. So 126 placed before 107 still looks up normally.
        sHashMapMsg.put(101, "MSG_GET_TOCKEN_FINISHED");
        sHashMapMsg.put(103, "MSG_THREAD_EXIT");
        sHashMapMsg.put(126, "MSG_CLOUD_RESPONE_FILE_URI");
        sHashMapMsg.put(107, "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        sHashMapMsg.put(120, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
        sHashMapMsg.put(115, "MSG_CLOUD_RESPONE_SEARCH_FILES");
        sHashMapMsg.put(119, "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
    }
}
