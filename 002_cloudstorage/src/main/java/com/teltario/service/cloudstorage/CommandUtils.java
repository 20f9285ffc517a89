/*
 * Holds three static int-keyed lookup tables, filled once in the static block when the class is
 * first used: request code to response code, request code to remote command code, and code to a
 * readable name. Lookups go through SparseArray.get, which returns null for a key that was never
 * put, so an Integer result must be checked before unboxing. Example: request 8 maps to response
 * 104 and remote command 6, and the name table lists 8 as the folder-list request and 104 as the
 * folder-list response.
 */
package com.teltario.service.cloudstorage;

import android.util.SparseArray;

public class CommandUtils {
    // App request code -> cloud response code
    public static SparseArray<Integer> sSparseArrayResponse = new SparseArray<Integer>();
    // App request code -> remote protocol command code
    public static SparseArray<Integer> sSparseArrayRemoteRequest;

    // Message code -> readable message name
    public static SparseArray<String> sSparseArrayCommandType;

    static {
        // The gap between request and response is not fixed (8 to 104, 18 to 113, 19 to 103), so
        // look the response up here rather than computing it. The order of puts does not matter,
        // since SparseArray keeps its keys sorted.
        sSparseArrayResponse.put(8, 104);
        sSparseArrayResponse.put(18, 113);
        sSparseArrayResponse.put(17, 112);
        sSparseArrayResponse.put(16, 111);
        sSparseArrayResponse.put(20, 115);
        sSparseArrayResponse.put(24, 119);
        sSparseArrayResponse.put(14, 110);
        sSparseArrayResponse.put(10, 106);
        sSparseArrayResponse.put(11, 107);

        // This group and the one above together cover the same sixteen request codes that the
        // remote table below uses.
        sSparseArrayResponse.put(19, 103);
        sSparseArrayResponse.put(26, 126);
        sSparseArrayResponse.put(28, 127);
        sSparseArrayResponse.put(29, 129);
        sSparseArrayResponse.put(21, 120);
        sSparseArrayResponse.put(22, 121);
        sSparseArrayResponse.put(25, 125);


        // Remote codes also differ from request codes by varying amounts (8 to 6, 24 to 24, 28 to
        // 30). Unlike sSparseArrayResponse, this table and the name table are created here rather
        // than at declaration; all three are ready before outside code can read them, because
        // class initialization finishes first.
        sSparseArrayRemoteRequest = new SparseArray<Integer>();
        sSparseArrayRemoteRequest.put(8, 6);
        sSparseArrayRemoteRequest.put(10, 8);
        sSparseArrayRemoteRequest.put(11, 9);
        sSparseArrayRemoteRequest.put(14, 12);
        sSparseArrayRemoteRequest.put(16, 14);
        sSparseArrayRemoteRequest.put(17, 15);
        sSparseArrayRemoteRequest.put(18, 16);
        sSparseArrayRemoteRequest.put(20, 18);
        sSparseArrayRemoteRequest.put(24, 24);
        sSparseArrayRemoteRequest.put(19, 17);
        sSparseArrayRemoteRequest.put(26, 26);
        sSparseArrayRemoteRequest.put(28, 30);
        sSparseArrayRemoteRequest.put(29, 31);
        sSparseArrayRemoteRequest.put(21, 21);
        sSparseArrayRemoteRequest.put(22, 22);
        sSparseArrayRemoteRequest.put(25, 25);


        // Request and response names share this one table, so a request code must never equal a
        // response code, or one name would overwrite the other. A code mapped above but not named
        // here, such as response 120 from request 21, gives null.
        sSparseArrayCommandType = new SparseArray<String>();
        sSparseArrayCommandType.put(8, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FOLDER_LIST");
        sSparseArrayCommandType.put(10, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_INFO");
        sSparseArrayCommandType.put(11, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_THUMBNAIL");
        sSparseArrayCommandType.put(14, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE");
        sSparseArrayCommandType.put(16, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CREATE_FOLDER");
        sSparseArrayCommandType.put(17, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_DELETE_FILES");
        sSparseArrayCommandType.put(18, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_RENAME_FILE");
        sSparseArrayCommandType.put(20, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_FILES");
        sSparseArrayCommandType.put(24, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES");
        sSparseArrayCommandType.put(9, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_PARENT_FOLDER_LIST");
        sSparseArrayCommandType.put(19, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_STORAGE_USAGE");
        sSparseArrayCommandType.put(26, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_URI");
        sSparseArrayCommandType.put(28, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_IS_TOKEN_INVALIDATE");
        sSparseArrayCommandType.put(29, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_ALL_ALBUM");
        sSparseArrayCommandType.put(21, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST");
        sSparseArrayCommandType.put(22, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CLOSE_CONNECTION");
        sSparseArrayCommandType.put(25, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CONNECTION_COUNT");


        sSparseArrayCommandType.put(104, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST");
        sSparseArrayCommandType.put(106, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO");
        sSparseArrayCommandType.put(107, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        sSparseArrayCommandType.put(110, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
        sSparseArrayCommandType.put(111, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER");
        sSparseArrayCommandType.put(112, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES");
        sSparseArrayCommandType.put(113, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE");
        sSparseArrayCommandType.put(115, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES");
        sSparseArrayCommandType.put(119, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
        sSparseArrayCommandType.put(105, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_PARENT_FOLDER_LIST");
        sSparseArrayCommandType.put(103, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE");
        sSparseArrayCommandType.put(126, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI");
        sSparseArrayCommandType.put(127, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE");
        sSparseArrayCommandType.put(129, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM");

        // No request in sSparseArrayResponse maps to 108, 109 or 130, so these names can be looked
        // up but are never produced by that table.
        sSparseArrayCommandType.put(108,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD");
        sSparseArrayCommandType.put(109,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD");

        sSparseArrayCommandType.put(130, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_QUERY_UNFINISH_TASK");
    }
}
