package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloud extends CloudBase {
    /**
     * DBG gates only the verbose logs; error logs are always written.
     */
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Holds the bearer token used for this group's requests. setToken replaces it for tasks that
     * read it later.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        public AuCloudTaskInfoGroup(Context context, String accountName, String token) {
            super(context, getCloudType(), accountName);
            this.token = token;
        }

        private String token = null;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Only task types 1 and 0 are run; other types are ignored. With net type 1 and no Wi-Fi, the
     * task is not started. A toast is shown only when bShowToast is set, and the task is neither
     * queued nor marked here.
     */
    private void executeTask(AuCloudIOTask task, boolean bShowToast) {

        if (DBG) {
            Log.d("AuCloud.java", "----- [executeTask] start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("AuCloud.java", "  netType = " + task.getGroup().getNetType());
            Log.d("AuCloud.java", "----- [executeTask] end ------");
        }

        // task type 1: upload, 0: download; net type 1: Wi-Fi only
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else {
                    if (bShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeDownLoadTask(task, null);
                } else {
                    if (bShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeDownLoadTask(task, null);
            }
        }
    }

    /**
     * Builds download tasks for the contents of each entry in copyFileObj, placed under
     * parentPath. Exceptions from the recursive expansion are passed to the caller.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, MsgObj.FileObj[] copyFileObj, String parentPath,
            AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("AuCloud.java", "expandFiles");
        }

        ArrayList<AuCloudTaskInfo> taskInfos = new ArrayList<AuCloudTaskInfo>();
        MsgObj.FileObj[] returnFiles;
        int index = 1;
        boolean hasNextpage = false;
        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            // Pages continue while the first entry of the last page reports hasChild. A null page
            // (any request failure) or an empty page ends the loop, and whatever was collected so
            // far is kept.
            do {
                hasNextpage = false;
                returnFiles = getFileInfo(fileObj.getFileId(), token, 100, index);
                if (returnFiles != null) {
                    for (MsgObj.FileObj obj : returnFiles) {
                        files.add(obj);
                    }
                    if (returnFiles.length > 0) {
                        hasNextpage = returnFiles[0].getHasChild();
                    }
                }
                if (DBG) {
                    Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + index);
                }
                index++;
            } while (hasNextpage);
        }

        return expandFiles(token, files, taskInfos, parentPath, group);

    }

    /**
     * Appends to taskInfos and returns the same list, so recursive calls share one result list.
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String token, ArrayList<MsgObj.FileObj> files,
            ArrayList<AuCloudTaskInfo> taskInfos, String parentPath, AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("AuCloud.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }

        if (files != null && files.size() > 0) {
            if (DBG) {
                Log.d("AuCloud.java", "files.size():" + files.size());
            }
            for (MsgObj.FileObj file : files) {
                String destPath = parentPath + "/" + file.getFileName();
                // File names come from the server. A name containing ".." or separators could
                // otherwise place a task outside parentPath. Such entries are skipped, and for a
                // directory none of its children are expanded.
                if (!isInsideFolder(parentPath, destPath)) {
                    Log.e("AuCloud.java", "skip file outside destination folder: " + file.getFileName());
                    continue;
                }

                if (DBG) {
                    Log.d("AuCloud.java", "fileInfo.getLastModified()=" + file.getLastModified());
                    Log.d("AuCloud.java", "fileInfo.getFileName()=" + file.getFileName());
                    Log.d("AuCloud.java", "fileInfo.getFileId()=" + file.getFileId());
                    Log.d("AuCloud.java", "destPath=" + destPath);
                    Log.d("AuCloud.java", "fileInfo.getIsDirectory()" + file.getIsDirectory());
                    Log.d("AuCloud.java", "fileInfo.getFileSize()=" + file.getFileSize());
                }

                // Type 0 is the download type that executeTask recognizes.
                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(file.getLastModified() + "");
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());

                // The source "path" is the remote file id, not a local path.
                newTaskInfo.setSrcPath(file.getFileId());

                newTaskInfo.setSize((long) file.getFileSize());
                taskInfos.add(newTaskInfo);
                // Recursion uses destPath as the new parent, so each child is checked against its
                // own folder. The parent's task is added before its children's tasks (depth-first,
                // parent first).
                if (file.getIsDirectory()) {
                    expandFiles(token, childList(file.getFileId(), token), taskInfos, destPath, group); // Recursive
                }
            }
        } else {
            Log.e("AuCloud.java", "files == null || && files.size() = 0");
        }

        return taskInfos;
    }

    /**
     * Returns true only when destPath, once made canonical (which resolves "." and ".." and
     * follows symlinks), lies strictly below parentPath. For example, with parent "/sdcard/dl" and
     * name "../x" the result is "/sdcard/x", which lacks the prefix "/sdcard/dl/" and is rejected.
     * A name that resolves to "/sdcard/dl" itself fails the length test. An IOException from
     * canonicalization propagates out of expandFiles.
     */
    private static boolean isInsideFolder(String parentPath, String destPath) throws IOException {
        String base = new File(parentPath + "/").getCanonicalPath();
        // Append the separator so that a sibling such as "/sdcard/dl2" cannot pass a prefix test
        // against "/sdcard/dl".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String dest = new File(destPath).getCanonicalPath();
        return dest.startsWith(prefix) && dest.length() > prefix.length();
    }

    /**
     * Collects every entry of the album, 100 per page, starting at page 1. A failed page returns
     * null and silently ends the loop with a partial list.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID, String accessToken) throws IOException {
        if (DBG) {
            Log.d("AuCloud.java", "childList fileID =" + fileID);
        }
        MsgObj.FileObj[] returnFiles;
        int index = 1;
        boolean hasNextpage = false;
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        do {
            hasNextpage = false;
            returnFiles = getMediaListInAlbum(fileID, accessToken, 100, index);
            if (returnFiles != null) {
                for (MsgObj.FileObj fileObj : returnFiles) {
                    fileObjs.add(fileObj);
                }
                if (returnFiles.length > 0) {
                    hasNextpage = returnFiles[0].getHasChild();
                }
            }
            if (DBG) {
                Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + index);
            }
            index++;
        } while (hasNextpage);

        return fileObjs;
    }


    /**
     * Returns null on a non-200 status, a missing body, a stat other than "ok", a missing media
     * list, or any exception. Callers treat null as the end of paging. Only the media id goes into
     * the request; numPerPage and curPage are not sent.
     */
    public MsgObj.FileObj[] getFileInfo(String mediaId, String accessToken, int numPerPage, int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getInfo&format=json"
                + "&media_id=" + mediaId;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        // Each call uses its own HttpHelper and asks for the connection to be closed. The finally
        // block shuts the helper down and closes the stream on every return path.
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpHelper httpHelper = new HttpHelper();

        InputStream inputstream = null;
        try {
            HttpResponse response = httpHelper.doGet(uri, headers);
            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                return null;
            }

            inputstream = response.getEntity().getContent();
            if (inputstream == null) {
                Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, response is null");
                return null;
            }

            StringBuffer out = new StringBuffer();
            byte[] b = new byte[4096];
            int n;
            while ((n = inputstream.read(b)) != -1) {
                out.append(new String(b, 0, n));
            }

            String temp = out.toString();
            if (DBG) {
                Log.d("AuCloud.java", "getFileInfo temp: " + temp);
            }

            JSONObject auCloudJsonObject = new JSONObject(temp);
            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if (DBG) {
                Log.d("AuCloud.java", "getFileInfo stat:" + stat);
            }

            if (!stat.equals("ok")) {
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                if (DBG) {
                    Log.d("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, error code: " + errCode
                            + "; error message: " + errMsg);
                }
                return null;
            }

            AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
            int totalSize = auResponse.getMediaListCount();
            if (DBG) {
                Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);
            }

            AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
            MsgObj.FileObj[] returnFiles = new MsgObj.FileObj[totalSize];
            if (mediaFiles == null) {
                return null;
            }

            for (int i = 0; i < totalSize; i++) {
                String fileName = mediaFiles[i].getMediaTitle();
                String fileId = mediaFiles[i].getMediaId();
                boolean isDirectory = false;
                long fileSize = 0;

                String modifyTime = mediaFiles[i].getMediaUpdateTime();
                // Times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A
                // value that is null or does not match leaves the time at 0 instead of failing the
                // page.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                long modifyTimeInLong = 0;
                try {
                    date = dateFormat.parse(modifyTime);
                    modifyTimeInLong = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String createTime = mediaFiles[i].getMediaCreateTime();
                long createTimeInLong = 0;
                try {
                    date = dateFormat.parse(createTime);
                    createTimeInLong = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every entry built here is a non-directory of size 0 with "-WR" permissions.
                // Entries from this method therefore never make expandFiles recurse.
                returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong,
                        isDirectory ? "DWR" : "-WR", false);
                returnFiles[i].setFileId(fileId);
                returnFiles[i].setCreateTime(createTimeInLong);
                // The has-next-page flag belongs to the whole response but is copied into every
                // entry. The paging loops read it from entry 0.
                boolean hasNextpage = (auResponse.getHasNextPage() == 1 ? true : false);
                returnFiles[i].setHasChild(hasNextpage);

                if (DBG) {
                    Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId + "; mediaId: " + mediaId
                            + "; isDirectory: " + isDirectory + "; create time: " + returnFiles[i].getCreateTime()
                            + "; modify time: " + modifyTime + "; fileSize: " + returnFiles[i].getFileSize()
                            + "; hasNextpage:" + hasNextpage);
                }
            }

            return returnFiles;

        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            httpHelper.shutDown();
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Fetches page curPage, of numPerPage entries, from the album. An empty list gives null rather
     * than an empty array, which the paging loop in childList takes as the last page. Each entry
     * records albumId as its parent id.
     */
    public MsgObj.FileObj[] getMediaListInAlbum(String albumId, String accessToken, int numPerPage, int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getMediaListInAlbum temp");
        }
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.album.getMedia&format=json"
                + "&album_id=" + albumId + "&per_page=" + numPerPage + "&page=" + curPage;
        if (DBG) {
            Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpHelper httpHelper = new HttpHelper();

        InputStream inputstream = null;
        try {
            HttpResponse response = httpHelper.doGet(uri, headers);

            if (response.getStatusLine().getStatusCode() != 200) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java",
                        "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode);
                return null;
            }
            inputstream = response.getEntity().getContent();
            if (inputstream == null) {
                Log.e("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, response is null");
                return null;
            }

            // The length is only logged. It can be negative when the server does not state it.
            long size = response.getEntity().getContentLength();
            if (DBG) {
                Log.d("AuCloud.java", "getMediaListInAlbum response.getEntity().getContentLength()=" + size);
            }

            StringBuffer out = new StringBuffer();
            byte[] b = new byte[4096];
            int n;
            while ((n = inputstream.read(b)) != -1) {
                out.append(new String(b, 0, n));
            }

            String temp = out.toString();
            if (DBG) {
                Log.d("AuCloud.java", "getMediaListInAlbum temp: " + temp);
            }

            JSONObject auCloudJsonObject = new JSONObject(temp);
            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
            String stat = auCloudObject.getStat();
            if (DBG) {
                Log.d("AuCloud.java", "getMediaListInAlbum stat:" + stat);
            }
            if (!stat.equals("ok")) {
                int errCode = auCloudObject.getErrorCode();
                String errMsg = auCloudObject.getErrorMessage();
                if (DBG) {
                    Log.d("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + errCode
                            + "; error message: " + errMsg);
                }
                return null;

            }

            AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
            int totalSize = auResponse.getMediaListCount();
            if (DBG) {
                Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);
            }

            AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
            if (mediaFiles == null || mediaFiles.length <= 0) {
                return null;
            }

            MsgObj.FileObj[] returnFiles = new MsgObj.FileObj[mediaFiles.length];
            for (int i = 0; i < mediaFiles.length; i++) {
                String fileName = mediaFiles[i].getMediaTitle();
                String fileId = mediaFiles[i].getMediaId();
                long fileSize = 0;
                boolean isDirectory = false;

                // format: yyyy-MM-dd HH:mm:ss
                String modifyTime = mediaFiles[i].getMediaUpdateTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                long modifyTimeInLong = 0;
                try {
                    date = dateFormat.parse(modifyTime);
                    modifyTimeInLong = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String createTime = mediaFiles[i].getMediaCreateTime();
                long createTimeInLong = 0;
                try {
                    date = dateFormat.parse(createTime);
                    createTimeInLong = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, 0.0, modifyTimeInLong,
                        isDirectory ? "DWR" : "-WR", false);
                returnFiles[i].setFileId(fileId);
                returnFiles[i].setCreateTime(createTimeInLong);
                returnFiles[i].setParentId(albumId);

                boolean hasNextpage = (auResponse.getHasNextPage() == 1 ? true : false);
                returnFiles[i].setHasChild(hasNextpage);

                if (DBG) {
                    Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId + "; file parent path: "
                            + albumId + "; isDirectory: " + isDirectory + "; create time: "
                            + returnFiles[i].getCreateTime() + "; modify time: " + modifyTime + "; fileSize: "
                            + fileSize + "; hasNextpage:" + hasNextpage);
                }
            }

            return returnFiles;

        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            httpHelper.shutDown();
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Probes the folder through a "sampleuser" subfolder. If the subfolder does not exist, it is
     * created, tested for write access and deleted again. If it already exists, it is left in
     * place and only its write access is checked. A failed mkdirs shows up as canWrite false. Any
     * exception counts as not writable.
     */
    private boolean isFolderWritable(String fullPath) {

        try {
            if (DBG) {
                Log.d("AuCloud.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + File.separator + "sampleuser";
            if (DBG) {
                Log.d("AuCloud.java", "download path:" + path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("AuCloud.java", "download file.canWrite():" + file.canWrite());
                    return false;
                } else {
                    if (DBG) {
                        Log.d("AuCloud.java", "download file.canWrite()");
                    }
                    file.delete();
                    return true;
                }
            } else if (!file.canWrite()) {
                Log.e("AuCloud.java", "111 download file.canWrite():" + file.canWrite());
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("AuCloud.java", "download exception");
            return false;
        }
    }

    /**
     * Maps 5, 201 and 209 to 0, 2 to 2, and every other code to 1. This logs on every call,
     * whatever DBG is set to.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("AuCloud.java", "isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode) {
            case 5:
            case 201:
            case 209:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }

    }

    /**
     * Expects a JSON string. Returns the "access_token" value, or null when obj is null, is not a
     * String, is not valid JSON, or has no such key.
     */
    private String createAuCloudTokens(Object obj) {
        if (obj == null) {
            return null;
        }
        String token = null;

        if (obj instanceof String) {
            try {
                String result = (String)obj;
                JSONObject json = new JSONObject(result);

                if (json.has("access_token")) {
                    token = (String)json.get("access_token");
                }

                if (token != null) {
                    return token;
                } else {
                    return null;
                }
            } catch (JSONException e) {
                Log.d("AuCloud.java", e.toString());
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

}
