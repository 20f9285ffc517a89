/*
 * Walks WebStorage folders depth-first from the chosen entries and produces one flat list in which
 * each folder comes before its contents, with paths relative to the copy. Folders are listed one
 * page of 200 entries at a time. Only file sizes are added to the total. Any listing error
 * discards the whole result.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import com.teltario.service.cloudstorage.common.MsgObj;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;

import java.io.IOException;
import java.util.ArrayList;

/** Flattens the files and folders to copy on WebStorage, each folder before what it holds. */
public class AsusWebStorageFileUtility {
    /**
     * Entries requested per folder listing call; this also sets when paging stops.
     */
    private static final int PAGE_SIZE = 200;

    /** One entry to copy: its id, name, size and path below the copy ("/A", "/A/b.txt"). */
    public static class CopyFile {
        public String mFileId;
        public String mFileName;
        public String mPath;
        public boolean mIsDirectory;
        public long mFileSize;

        CopyFile(String fileId, String fileName, String path, boolean isDirectory, long fileSize) {
            mFileId = fileId;
            mFileName = fileName;
            mPath = path;
            mIsDirectory = isDirectory;
            mFileSize = fileSize;
        }
    }

    public static class ExpandAsusWebStorageFilesInfo {
        public ArrayList<CopyFile> files = new ArrayList<CopyFile>();
        public double totalSize = 0;
    }

    /** The entries with every folder's contents; null when a folder cannot be listed. */
    public static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] entries)
            throws IOException {
        ExpandAsusWebStorageFilesInfo info = new ExpandAsusWebStorageFilesInfo();
        try {
            for (MsgObj.FileObj entry : entries) {
                // Top-level entries get an empty parent path, so their paths come out as "/name".
                add(apiCfg, info, entry.getFileId(), entry.getFileName(), "", entry.getIsDirectory(),
                        (long) entry.getFileSize());
            }
        } catch (APIException e) {
            // One failed folder listing discards everything collected so far; an IOException is
            // passed on to the caller instead.
            return null;
        }
        return info;
    }

    private static void add(ApiConfig apiCfg, ExpandAsusWebStorageFilesInfo info, String id, String name,
            String parentPath, boolean isDirectory, long size) throws APIException {
        // For example, folder "A" gets "/A", and its file "b.txt" then gets "/A/b.txt".
        String path = parentPath + "/" + name;
        info.files.add(new CopyFile(id, name, path, isDirectory, size));
        // Folders add nothing to totalSize; only files do.
        if (!isDirectory) {
            info.totalSize += size;
            return;
        }
        int page = 1;
        BrowseFolderResponse rsp;
        do {
            rsp = (BrowseFolderResponse) new BrowseFolderHelper(id, 1, 0, PAGE_SIZE, page).process(apiCfg);
            // A non-zero status is turned into an APIException, which expandFiles catches and
            // answers with null.
            if (rsp.getStatus() != 0) {
                throw new APIException(rsp.getStatus(), "browse " + id);
            }
            // Within a page, subfolders are added before files, and each subfolder is expanded
            // fully before the next entry.
            for (B_FolderInfo folder : rsp.getFolderList()) {
                add(apiCfg, info, folder.getId(), folder.getDisplay(), path, true, 0);
            }
            for (B_FileInfo file : rsp.getFileList()) {
                add(apiCfg, info, file.getId(), file.getDisplay(), path, false, file.getSize());
            }
        } while (rsp.getTotalcount() > page++ * PAGE_SIZE);
    }
}
