/*
 * Flattens a selection of SkyDrive items into a list of entries with paths and sizes, and picks
 * image URLs out of a SkyDriveFile's image list. The public expandFiles fetches each selected item
 * by id through LiveConnectClient. The private expandFiles then walks folders depth first, using
 * childList to fetch each folder's contents. Every item, folder or file, is appended to one shared
 * ExpandSkyDriveFilesInfo. Any Live, IO or JSON failure propagates out, and the partial list is
 * lost. The image helpers and copyFile stand alone.
 */
package com.teltario.service.cloudstorage.skyDrive;

import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 *  Util used for Skydrive file information.
 */
public class SkyDriveFileUtility {

    /**
     * One flattened item. mSize stays 0 for folders, because only files get setSize.
     */
    public static class CopyFile {
        public String mFileId;
        public String mPath;
        public long mSize;
        public boolean mIsDirectory;
        public String mDownloadUrl;
        public String mFileName;
        public String mParentId;

        public CopyFile(final String fileId, final String path, boolean isDir, final String downloadUrl, String fileName, String parentId) {
            mFileId = fileId;
            mPath = path;
            mIsDirectory = isDir;
            mDownloadUrl = downloadUrl;
            mFileName = fileName;
            mParentId = parentId;
        }

        public void setSize(long size) {
            mSize = size;
        }
    }

    public static class ExpandSkyDriveFilesInfo {
        ArrayList<CopyFile> files = new ArrayList<CopyFile>();
        /**
         * Sum of the sizes of all files found; folders add nothing.
         */
        public double totalSize = 0;
    }

    private static final String TAG = "SkyDriveFileUtility";

    /**
     * Both folders and albums count as directories, so both are recursed into.
     */
    public static boolean isSkyDriveDirectory(SkyDriveFile f) {
        return ("folder".equals(f.getType()) || "album".equals(f.getType()));
    }

    /**
     * Makes one request per selected id, in order, before any expansion starts. The walk begins
     * from an empty parent path.
     */
    public static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, MsgObj.FileObj[] copyFileObj)
        throws LiveOperationException, IOException, JSONException {
        ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = new ExpandSkyDriveFilesInfo();
        ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();

        for (MsgObj.FileObj f : copyFileObj) {
            LiveOperation copyfileOp = client.get(f.getFileId());
            SkyDriveFile skyFile = SkyDriveFile.create(copyfileOp.getResult());
            files.add(skyFile);
        }
        return expandFiles(client, files, expandSkyDriveFilesInfo, "");
    }

    /**
     * Each item is added before its children, so a folder always comes before its contents. Paths
     * join names with a leading slash: a top-level folder "Docs" holding "a.txt" gives "/Docs" and
     * then "/Docs/a.txt". Returns the same info object it was given; a null or empty list adds
     * nothing.
     */
    private static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, ArrayList<SkyDriveFile> currentFiles, ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo, String parentPath)
        throws IOException, LiveOperationException, JSONException {
        if (currentFiles == null || currentFiles.size() <= 0) return expandSkyDriveFilesInfo;

        for (SkyDriveFile f : currentFiles) {
            MyLog.d(TAG, "File expand - " + f.getName() + " : file Size = " + f.getSize() +" , source = " + f.getSource(), true);
            String path = parentPath + "/" + f.getName();
            CopyFile copyFile = new CopyFile(f.getId(), path, isSkyDriveDirectory(f), f.getSource(), f.getName(), f.getParentId());
            expandSkyDriveFilesInfo.files.add(copyFile);

            if (!isSkyDriveDirectory(f)) {
                long size = f.getSize();
                copyFile.setSize(size);
                expandSkyDriveFilesInfo.totalSize += size;
            } else {
                // The recursive call returns the same shared object, so its return value is not
                // needed here.
                expandFiles(client, childList(client, f.getId()), expandSkyDriveFilesInfo, path);
            }
        }
        return expandSkyDriveFilesInfo;
    }

    /**
     * Requests the "<id>/files" listing and turns each entry of its "data" array into a
     * SkyDriveFile. A result with no "data" array gives an empty list.
     */
    private static ArrayList<SkyDriveFile> childList(LiveConnectClient client, String fileID) throws IOException, LiveOperationException, JSONException {
        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        LiveOperation op = client.get(fileID + "/files");
        JSONArray data = op.getResult().optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                SkyDriveFile skyDriveObj = SkyDriveFile.create(data.optJSONObject(i));
                result.add(skyDriveObj);
            }
        }

        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or end of stream. Neither stream is closed
     * here, so the caller owns both.
     */
    public static void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        long fileSize = 0;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
            fileSize = fileSize + len;
        }
    }

    /**
     * Prefers a "thumbnail" image, falls back to "small", and otherwise returns null. When a type
     * appears more than once, the last one wins.
     */
    public static String getThumbnailSource(SkyDriveFile skyDriveFile) {
        String source = null;
        String small_pic = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null) {
            for(int i = 0; i < images.length; i++) {
                if(images[i].getType().equals("small"))
                    small_pic = images[i].getSource();
                else if (images[i].getType().equals("thumbnail"))
                    source = images[i].getSource();
            }
        }

        // Equivalent to source if set, else small_pic, which may itself be null.
        source = (source != null) ? source : (small_pic != null)? small_pic : null;
        return source;
    }

    /**
     * Returns the last image of type "full", or null when there is none or no image list.
     * getAlbumSource and getNormalSource do the same for "album" and "normal".
     */
    public static String getFullSource(SkyDriveFile skyDriveFile) {
        String source = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null) {
            for(int i = 0; i < images.length; i++) {
                if(images[i].getType().equals("full")) {
                    source = images[i].getSource();
                }
            }
        }
        return source;
    }

    public static String getAlbumSource(SkyDriveFile skyDriveFile) {
        String source = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null) {
            for(int i = 0; i < images.length; i++) {
                if(images[i].getType().equals("album")) {
                    source = images[i].getSource();
                }
            }
        }
        return source;
    }

    public static String getNormalSource(SkyDriveFile skyDriveFile) {
        String source = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null) {
            for(int i = 0; i < images.length; i++) {
                if(images[i].getType().equals("normal")) {
                    source = images[i].getSource();
                }
            }
        }
        return source;
    }
}
