/*
 * Builds MsgObj requests for listing albums, listing one album's media and fetching one media
 * item's details, each bound to the given StorageObj, and reads the answers back from the returned
 * MsgObj's file list or single path entry.
 */
package com.teltario.service.cloudstorage.common;

/** The data provider's requests to the AuCloud handler: MsgObjHelper's, and its albums'. */
public class AuCloudMsgObjHelper extends MsgObjHelper {

    public static MsgObj createGetAllAlbumMsgObj(MsgObj.StorageObj storage) {
        return new MsgObj(storage);
    }

    public static MsgObj.FileObj[] getGetAllAlbumResponse(MsgObj answer) {
        return answer.getFileObjFiles();
    }

    /** The media of the album with that id, name and cover. */
    public static MsgObj createGetMediaInAlbumMsgObj(MsgObj.StorageObj storage, String albumId, String albumName,
            String coverId) {
        // The album goes in the path slot as a directory FileObj with an empty parent path, zero
        // size and time, permission "DWR" and no thumbnail.
        MsgObj.FileObj album = new MsgObj.FileObj(albumName, "", true, 0, 0, "DWR", false);
        album.setFileId(albumId);
        album.setCoverId(coverId);
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjPath(album);
        return msgObj;
    }

    public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storage, String mediaId) {
        // A file entry with permission "-WR", identified only by mediaId.
        MsgObj.FileObj media = new MsgObj.FileObj("", "", false, 0, 0, "-WR", false);
        media.setFileId(mediaId);
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjPath(media);
        return msgObj;
    }

    public static MsgObj.FileObj getGetFileInfoResponse(MsgObj answer) {
        return answer.getFileObjPath();
    }
}
