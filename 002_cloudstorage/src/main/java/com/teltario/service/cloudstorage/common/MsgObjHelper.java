package com.teltario.service.cloudstorage.common;

/**
 * Builds the MsgObj of a request that the data provider sends to a cloud handler, and reads its
 * answer. The clouds' helpers are this class under their own names; AuCloud adds its albums.
 */
public class MsgObjHelper {

    /** All media of a type (HandlerCommand.MediaType), given as the argument. */
    public static MsgObj createSearchAllMediaFileMsgObj(MsgObj.StorageObj storage, int mediaType) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(String.valueOf(mediaType));
        return msgObj;
    }

    public static MsgObj.FileObj[] getSearchFileResponse(MsgObj answer) {
        return answer.getFileObjFiles();
    }

    public static MsgObj createGetFileUriMsgObj(MsgObj.StorageObj storage, MsgObj.FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    /** Thumbnails of the files, of the size that the argument names. */
    public static MsgObj createGetMutipleThumbnailMsgObj(MsgObj.StorageObj storage, MsgObj.FileObj[] files,
            String size) {
        MsgObj msgObj = createGetFileUriMsgObj(storage, files);
        msgObj.setArgument(size);
        return msgObj;
    }
}
