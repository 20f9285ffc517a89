/*
 * Serves cloud-storage requests for one album-based backend by turning incoming Messages into
 * background tasks and posting the results back as Messages. handleMessage reads the request code
 * and MsgObj payload, wraps them in a CloudTask subclass and queues it through the inherited
 * addCommonTask, or, for thumbnails, through splitTask and addThumbnailTask. Each task's
 * doInBackground calls one worker method. That worker extracts an access token from the account
 * JSON, calls AuCloudClient, fills a fresh MsgObj and sends it to the stored remote service
 * handler with the caller's replyTo attached. List-style workers loop over pages of PAGE_SIZE
 * items and send one reply per page, flagging the last one with endPage.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests on the Looper given at creation, and every request goes through the single
 * instance kept in mAuCloudService, so all of them share one remote handler for their replies.
 */
public class AuCloudService extends CloudHandler {

    private static final String TAG = "AuCloudService";

    private static final String mbRootPath = "/apps/asus";

    /**
     * Every reply and error Message built in this class is posted here. The caller's Messenger
     * only rides along in each Message's replyTo field and is never sent to directly from this
     * class.
     */
    private Handler mRemoteStorageServiceHandler = null;

    /**
     * Created by the first getInstance call and handed back by every later call.
     */
    private static AuCloudService mAuCloudService = null;
    /**
     * Number of items asked for per page in each paged AuCloudClient call; page numbers passed
     * alongside it start at 1.
     */
    private final int PAGE_SIZE = 100;
    /**
     * Lazily creates the single instance. The arguments are used only on the first call; later
     * calls return the existing instance with its original handler and looper, whatever they pass
     * in.
     */
    public static AuCloudService getInstance(Handler remoteStorageServiceMessenger, Looper looper) {

        if (mAuCloudService == null) {
            mAuCloudService = new AuCloudService(remoteStorageServiceMessenger, looper);
        }
        return mAuCloudService;
    }

    /**
     * Passing the looper to the superclass makes handleMessage run on that looper's thread, while
     * the network work is deferred to the queued tasks.
     */
    private AuCloudService(Handler remoteStorageServiceMessenger, Looper looper) {
        super(looper);
        mRemoteStorageServiceHandler = remoteStorageServiceMessenger;
        setCloudType(8);
    }

    /**
     * Background wrapper for listing the contents of one album. Like most task classes here, it
     * only pulls the MsgObj and reply Messenger stored by CloudTask and forwards them to one
     * worker method, which sends its own replies, so doInBackground returns null.
     */
    private class GetFolderAsyncTask extends CloudTask {

        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            getFolderList(msgObj, messenger);
            return null;
        }

        /**
         * Only logs the end of the task, then leaves the rest of the post-execution handling to
         * CloudTask.
         */
        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for getAlbumList, queued by the case logged as MSG_REQUEST_ALL_ALBUM.
     */
    private class GetAlbumAsyncTask extends CloudTask {

        public GetAlbumAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetAlbumAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            getAlbumList(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetAlbumAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for getFileInfo; it handles one media id per task.
     */
    private class GetFileInfoAsyncTask extends CloudTask {

        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileInfoAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            getFileInfo(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileInfoAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * splitTask creates one instance per file, and each instance carries a MsgObj whose path holds
     * a single cloned FileObj.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {

        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileThumbnailAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            // When CloudTask reports this task as a duplicate, the request is answered at once
            // with error 8 under reply code 107, and no thumbnail is fetched.
            if (getIsDuplicateTask()) {
                sendErrMsg(msgObj, messenger, 107, 8);
            } else {
                getFileThumbnail(msgObj, messenger);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileThumbnailAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for copyFilesUpdateRemote, which may send several replies from this one
     * task.
     */
    private class CopyUpdateAsyncTask extends CloudTask {

        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start CopyUpdateAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end CopyUpdateAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for createFolder; one album per task.
     */
    private class CreateFolderAsyncTask extends CloudTask {

        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start CreateFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            createFolder(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end CreateFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for deleteFiles, whose worker answers without any server call.
     */
    private class DeleteFilesAsyncTask extends CloudTask {

        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            deleteFiles(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end DeleteFilesAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for renameFile, whose worker answers without any server call.
     */
    private class RenameFileAsyncTask extends CloudTask {

        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start RenameFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            renameFile(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end RenameFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for searchFile, whose worker answers without any server call.
     */
    private class SearchFileAsyncTask extends CloudTask {

        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start SearchFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            searchFile(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end SearchFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for searchAllMediaFile, which may post many paged replies before the task
     * ends.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {

        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start SearchAllMediaFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            searchAllMediaFile(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for getStorageUsage.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {

        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetStorageUsageAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            getStorageUsage(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Background wrapper for getFileUri, whose worker answers without any server call.
     */
    private class GetFileUriAsyncTask extends CloudTask {

        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
            super(msgObj, replyToMessenger);

        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileUriAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            getFileUri(msgObj, messenger);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileUriAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Dispatches on msg.what. Each case casts msg.obj to MsgObj without a type check and keeps
     * msg.replyTo so the eventual reply can carry it. Every listed case except 9 queues exactly
     * one task through addCommonTask.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 6:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FOLDER_LIST", true);
                GetFolderAsyncTask getFoldAsyncTask =
                        new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getFoldAsyncTask);
                break;
            case 8:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_INFO", true);
                GetFileInfoAsyncTask getFileInfoAsyncTask =
                        new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getFileInfoAsyncTask);
                break;
            // A thumbnail request may name several files, so it is split into per-file tasks
            // instead of being queued as one task.
            case 9:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_THUMBNAIL", true);
                splitTask(msg.obj, msg.replyTo);
                break;
            case 12:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
                CopyUpdateAsyncTask copyUpdateAsyncTask =
                        new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(copyUpdateAsyncTask);
                break;
            case 14:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_CREATE_FOLDER", true);
                CreateFolderAsyncTask createFolderAsyncTask =
                        new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(createFolderAsyncTask);
                break;
            case 15:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_DELETE_FILES", true);
                DeleteFilesAsyncTask deleteFilesAsyncTask =
                        new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(deleteFilesAsyncTask);
                break;
            case 16:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_RENAME_FILE", true);
                RenameFileAsyncTask renameFileAsyncTask =
                        new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(renameFileAsyncTask);
                break;
            case 17:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_STORAGE_USAGE", true);
                GetStorageUsageAsyncTask getStorageUsageAsyncTask =
                        new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getStorageUsageAsyncTask);
                break;
            case 18:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_FILES", true);
                SearchFileAsyncTask searchFileAsyncTask =
                        new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(searchFileAsyncTask);
                break;
            case 24:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask =
                        new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(searchAllMediaFileAsyncTask);
                break;
            case 26:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_URI", true);
                GetFileUriAsyncTask getFileUriAsyncTask =
                        new GetFileUriAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getFileUriAsyncTask);
                break;
            case 31:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_ALL_ALBUM", true);
                GetAlbumAsyncTask getAlbumAsyncTask =
                        new GetAlbumAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getAlbumAsyncTask);
                break;
                // Request codes not listed above are left to CloudHandler's own handling.
                default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Fans a thumbnail request out into one GetFileThumbnailAsyncTask per file. A single path
     * object takes priority over the files array. With neither, error 5 goes out under reply code
     * 107 and nothing is queued. Example: a request with no path and three files yields three
     * tasks and, later, three separate replies sharing one msgId.
     */
    private void splitTask(Object obj, Messenger replyToMessenger) {
        MsgObj msgObj = (MsgObj) obj;
        FileObj[] fileObjs = null;
        FileObj pathObj = msgObj.getFileObjPath();
        if (pathObj != null) {
            fileObjs = new FileObj[1];
            fileObjs[0] = pathObj;
        } else {
            fileObjs = msgObj.getFileObjFiles();
        }
        if (null == fileObjs || 0 == fileObjs.length) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 107, 5);
            return;
        }
        List<CloudTask> tasklist = new ArrayList<CloudTask>();
        for (int index = 0; index < fileObjs.length; index++) {
            // Each task gets its own MsgObj carrying storage, argument, thumbnail type and message
            // id, plus its own FileObj.clone result, so one task's writes to its path object don't
            // land in another's.
            MsgObj innerMsgObj = new MsgObj(msgObj.getStorageObj());
            innerMsgObj.setArgument(msgObj.getArgument());
            innerMsgObj.setThumbnailType(msgObj.getThumbnailType());
            FileObj fileObj = FileObj.clone(fileObjs[index]);
            innerMsgObj.setFileObjPath(fileObj);
            innerMsgObj.setMsgId(msgObj.getMsgId());
            GetFileThumbnailAsyncTask getThumbAsyncTask =
                    new GetFileThumbnailAsyncTask(innerMsgObj, replyToMessenger);
            tasklist.add(getThumbAsyncTask);
        }

        // The whole list is passed in one call once every task is built, so no thumbnail task is
        // queued before the loop finishes.
        addThumbnailTask(tasklist);

    }

    /**
     * Reads the account object as a JSON string and returns its access_token member. A null
     * account, one that isn't a String, malformed JSON, or JSON without access_token all yield
     * null, and every caller turns that null into error 4. Example:
     * {"access_token":"abc","token_type":"bearer"} returns abc, and the other members are ignored.
     */
    private String createAuCloudTokens(Object object) {

        if (object == null || !(object instanceof String)) {
            return null;
        }
        String access_token = null;

        try {
            JSONObject jsonObject = new JSONObject((String) object);
            String token_type = null;
            Date expires_date = null;
            String refresh_token = null;

            if (jsonObject.has("access_token")) {
                access_token = (String) jsonObject.get("access_token");
            }

            if (access_token != null) {
                return access_token;
            }
            return null;
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Marks the incoming request object itself as failed (result -1 plus the given errMsg) and
     * posts it to the remote handler with what set to reqId. Because the request MsgObj is reused,
     * fields such as msgId and file paths come back as sent. Example: a missing token in
     * getFileInfo posts what 106 with errMsg 4.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyToMessenger, int reqId, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message msg = Message.obtain(null, reqId, msgObj);
        msg.replyTo = replyToMessenger;
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Lists the media inside one album, page by page. It needs a token (error 4 otherwise) and a
     * path whose file id names the album (error 5 otherwise), both under reply code 104. The
     * album's name and cover id are passed to getMediaListInAlbum together with the id. Each page
     * produces its own reply, so the receiver keeps collecting until a reply has endPage true.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        int errCode = 0;
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 104, 4);
            return;
        }
        FileObj srcFileObj = msgObj.getFileObjPath();
        if (null == srcFileObj || srcFileObj.getFileId() == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 104, 5);
            return;
        }

        
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        int pageNum = 1;// start from the first page 
        boolean hasNextPage = false;
        String albumId = srcFileObj.getFileId();
        String albumName = srcFileObj.getFileName();
        String coverId = srcFileObj.getCoverId();
        // Example: if the server reports a next page after pages 1 and 2 but not after page 3,
        // replies go out for pages 1, 2 and 3 with endPage false, false, true. If page 2 fails
        // instead, page 1 has already been delivered, and one failed reply with endPage true ends
        // the loop.
        do {
            // Reset before each request so that an error response, which never reads the server's
            // flag, ends the loop.
            hasNextPage = false;
            AuCloudListInfoResponse response =
                    api.getMediaListInAlbum(albumId, albumName,coverId, PAGE_SIZE, pageNum);
            // A new MsgObj per page means the next iteration cannot change a reply that was
            // already posted.
            MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
            responseObj.setMsgId(msgObj.getMsgId());
            responseObj.setArgument(msgObj.getArgument());
            // Every page reply echoes the requested album path together with the request's msgId
            // and argument.
            responseObj.setFileObjPath(msgObj.getFileObjPath());
            if (response.getStatus().getErrorCode() != 0) {// exception 
                responseObj.setErrMsg(response.getStatus().getErrorCode());
                responseObj.setResultCode((short)-1);
                responseObj.setPageNum(pageNum);
                responseObj.setEndPage(true); // exception 時 return 
            } else {
                hasNextPage = response.getHasNextpage();
                responseObj.setFileObjFiles(response.getList());
                responseObj.setPageNum(pageNum);
                responseObj.setEndPage(!hasNextPage);
                responseObj.setResultCode((short)1);
                responseObj.setErrMsg(0);

            }
            Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, responseObj);
            msg.replyTo = replyToMessenger;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tpage Number: " + responseObj.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------\tis end page: " + responseObj.getEndPage() + " ---------", true);
            // Posted before the next page is requested, so pages reach the handler in ascending
            // order.
            mRemoteStorageServiceHandler.sendMessage(msg);
            pageNum = pageNum +1;
        } while (hasNextPage);
    }
    
    /**
     * Lists every album with the same paging scheme as getFolderList. A missing token sends error
     * 4 under reply code 129. No path is checked, and the replies carry msgId, page data and
     * endPage but not the request's argument or path.
     */
    private void getAlbumList(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        int errCode = 0;
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        // Logs only whether a token was found, never the token's value.
        Log.d(TAG, "TOKEN: "+ (token != null ? "present" : "null"));
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 129, 4);
            return;
        }

        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        int pageNum = 1;// start from the first page 
        boolean hasNextPage = false;
        do {
            hasNextPage = false;
            AuCloudListInfoResponse response =
                    api.getAlbumList(PAGE_SIZE, pageNum);
            MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
            responseObj.setMsgId(msgObj.getMsgId());

            if (response.getStatus().getErrorCode() != 0) {// exception 
                responseObj.setErrMsg(response.getStatus().getErrorCode());
                responseObj.setResultCode((short)-1);
                responseObj.setPageNum(pageNum);
                responseObj.setEndPage(true); // exception 時 return 
            } else {
                hasNextPage = response.getHasNextpage();
                responseObj.setFileObjFiles(response.getList());
                responseObj.setPageNum(pageNum);
                responseObj.setEndPage(!hasNextPage);
                responseObj.setResultCode((short)1);
                responseObj.setErrMsg(0);

            }
            Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM, responseObj);
            msg.replyTo = replyToMessenger;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tpage Number: " + responseObj.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------\tis end page: " + responseObj.getEndPage() + " ---------", true);
            mRemoteStorageServiceHandler.sendMessage(msg);
            pageNum = pageNum +1;
        } while (hasNextPage);
    }

    /**
     * Fetches metadata for one media id through getFileSize. On failure the original path object
     * goes back with the server's error code. On success the FileObj built from the response
     * replaces it. A missing token or file id sends error 4 or 5 under reply code 106.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        int errCode = 0;
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 106, 4);
            return;
        }

        FileObj path = msgObj.getFileObjPath();
        if (null == path || path.getFileId() == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 106, 5);
            return;
        }

        String mediaId = path.getFileId();
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        AuCloudFileInfoResponse response = api.getFileSize(mediaId);

        MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
        responseObj.setMsgId(msgObj.getMsgId());
        if (response.getStatus().getErrorCode() != 0) {
            responseObj.setFileObjPath(path);
            responseObj.setErrMsg(response.getStatus().getErrorCode());
            responseObj.setResultCode((short)-1);
        } else {
            responseObj.setFileObjPath(response.getFile());
            responseObj.setResultCode((short)1);
            responseObj.setErrMsg(0);
        }
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO, responseObj);
        msg.replyTo = replyToMessenger;
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
        MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Fetches one thumbnail, with its size taken from the request argument, then asks for media
     * info to learn the orientation and rotates the bitmap to match. Only a failed thumbnail call
     * gives result -1, with the requested path sent back. A missing token or file id sends error 4
     * or 5 under reply code 107.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        int errCode = 0;
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 107, 4);
            return;
        }

        FileObj path = msgObj.getFileObjPath();
        if (null == path || path.getFileId() == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 107, 5);
            return;
        }

        String mediaId = path.getFileId();
        String thumbSize = msgObj.getArgument();
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        AuCloudFileInfoResponse response = api.getThumbnail(mediaId, thumbSize);

        MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
        responseObj.setMsgId(msgObj.getMsgId());
        responseObj.setArgument(msgObj.getArgument());
        responseObj.setThumbnailType(msgObj.getThumbnailType());
        if (response.getStatus().getErrorCode() != 0) {
            responseObj.setFileObjPath(path);
            responseObj.setErrMsg(response.getStatus().getErrorCode());
            responseObj.setResultCode((short)-1);
        } else {

            // A second request per thumbnail, made only after the thumbnail itself succeeded. If
            // it fails, the unrotated thumbnail is still returned with result 1.
            AuCloudFileInfoResponse response_info = api.getMediaInfo(mediaId);
            if (response_info.getStatus().getErrorCode() == 0) {

                FileObj fileObj = response.getFile();
                if (fileObj != null && response_info.getFile() != null) {

                    // Orientation is read from the info response, but the rotated bitmap and image
                    // data are attached to the thumbnail response's FileObj, because that is the
                    // object sent back.
                    ImageObj img = response_info.getFile().getImage();
                    if (img != null) {
                        String orientation = img.getOrientation();
                        if (orientation != null) {
                            Bitmap old = fileObj.getThumbnail();
                            Bitmap now = rotateBitmap(fileObj.getFileId(), fileObj.getThumbnail(),
                                    orientation);
                            // createBitmap may hand back the source itself, which must stay alive
                            if (now != null && now != old) {
                                fileObj.setThumbnail(now);
                                // Recycled only after the new bitmap is stored, so the reply never
                                // points at a recycled bitmap.
                                old.recycle();
                            }
                        }
                    }
                    // Image metadata from the info call is attached whether or not a rotation took
                    // place.
                    fileObj.setImage(response_info.getFile().getImage());
                }
                responseObj.setFileObjPath(fileObj);
            } else {
                responseObj.setFileObjPath(response.getFile());
            }
            responseObj.setResultCode((short)1);
            responseObj.setErrMsg(0);
        }

        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL, responseObj);
        msg.replyTo = replyToMessenger;
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
        MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
        MyLog.d(TAG, "---------\tpage Number: " + responseObj.getPageNum() + " ---------", true);
        MyLog.d(TAG, "---------\tis end page: " + responseObj.getEndPage() + " ---------", true);
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Returns a rotated copy of the bitmap, or null when nothing should change: a null bitmap,
     * orientation "1", or an OutOfMemoryError while allocating. The caller reads null as "keep the
     * original". The orientation must be non-null, and the caller checks that. Example: a 160x120
     * thumbnail with orientation "6" turns 90 degrees into a 120x160 bitmap; "3" keeps 160x120 but
     * turns it upside down.
     */
    private Bitmap rotateBitmap(String id, Bitmap bitmap, String oritentation) {
        if (bitmap == null) {
            return null;
        }
        Bitmap bmp = null;
        try {
            // EXIF orientation values: 1 normal, 3/6/8 rotated
            if (oritentation.equals("1")) {
                return null;
            } else {
                // For values other than 3, 6 and 8 the matrix stays null, so createBitmap applies
                // no transform.
                Matrix m = null;

                if (oritentation.equals("3")) {
                    m = new Matrix();
                    m.setRotate(180);
                } else if (oritentation.equals("6")) {
                    m = new Matrix();
                    m.setRotate(90);
                } else if (oritentation.equals("8")) {
                    m = new Matrix();
                    m.setRotate(270);
                }
                // The filter flag set to true smooths pixels while they are resampled during
                // rotation.
                Bitmap nbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), m, true);
                return nbmp;

            }
        } catch (OutOfMemoryError e) {
            // Catching the error here lets the caller send the unrotated thumbnail rather than
            // having the task fail.
            Log.d(TAG, "OutOfMemoryError: " + e.toString());

            return null;

        }

    }

    /**
     * Adds each listed media item to the album named by the path object, with one addMedia call
     * per item. A reply is sent after every item, success or failure, so a request for N items
     * yields N replies with the same msgId. A failed item does not stop the rest. The check before
     * the loop looks at the array and its first element. Errors 4 and 5 go out under reply code
     * 110.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyToMessenger) {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 110, 4);
            return;
        }
        FileObj copyDir = msgObj.getFileObjPath();
        FileObj[] copyFileObj = msgObj.getFileObjFiles();

        if (null == copyFileObj || 0 == copyFileObj.length || null == copyFileObj[0]) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 110, 5);
            return;
        }
        String cpopyAlbumId = copyDir.getFileId();
        for (int index = 0; index < copyFileObj.length; index++) {
            String mediaId = copyFileObj[index].getFileId();
            // A fresh client with the same token is built for every item.
            AuCloudClient api = new AuCloudClient();
            api.setAccessToken(token);
            AuCloudSimplefieldResponse response = api.addMedia(mediaId, cpopyAlbumId);

            MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
            responseObj.setMsgId(msgObj.getMsgId());
            responseObj.setArgument(msgObj.getArgument());
            // This response type exposes its error code directly rather than through getStatus().
            if (response.getErrorCode() != 0) {
                responseObj.setErrMsg(response.getErrorCode());
                responseObj.setResultCode((short)-1);
            } else {
                responseObj.setResultCode((short)1);
                responseObj.setErrMsg(0);
            }
            Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    responseObj);
            msg.replyTo = replyToMessenger;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
            mRemoteStorageServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Creates one album named by the first entry of the files array; any further entries are
     * ignored. On success the reply's files array holds just the new album's FileObj as returned
     * by the server. A missing token or name sends error 4 or 5 under reply code 111.
     */
    private void createFolder(MsgObj msgObj, Messenger replyToMessenger) {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 111, 4);
            return;
        }
        FileObj[] fileObjs = msgObj.getFileObjFiles();

        if (null == fileObjs || 0 == fileObjs.length || null == fileObjs[0]
                || fileObjs[0].getFileName() == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 111, 5);
            return;
        }
        String newFolderName = fileObjs[0].getFileName();
        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        AuCloudFileInfoResponse response = api.createAlbum(newFolderName);

        MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
        responseObj.setMsgId(msgObj.getMsgId());
        responseObj.setArgument(msgObj.getArgument());
        if (response.getStatus().getErrorCode() != 0) {
            responseObj.setErrMsg(response.getStatus().getErrorCode());
            responseObj.setResultCode((short)-1);
        } else {
            FileObj newFolder = response.getFile();
            FileObj[] responseFileObjs = new FileObj[1];
            responseFileObjs[0] = newFolder;
            responseObj.setFileObjFiles(responseFileObjs);
            responseObj.setResultCode((short)1);
            responseObj.setErrMsg(0);
        }

        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER, responseObj);
        msg.replyTo = replyToMessenger;
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Makes no server call. The request object itself is returned at once with result -1 and
     * errMsg 1, so every delete request is answered as failed.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(1);
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
        msg.replyTo = replyToMessenger;
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Uses the same immediate reply as deleteFiles (result -1, errMsg 1, no server call), posted
     * as the rename response.
     */
    private void renameFile(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(1);
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
        msg.replyTo = replyToMessenger;
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Uses the same immediate reply as deleteFiles, posted as the search-files response.
     */
    private void searchFile(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(1);
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES, msgObj);
        msg.replyTo = replyToMessenger;
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Lists every media item of the type code given as a decimal string in the request argument,
     * page by page. A missing token or argument sends error 4 or 5 under reply code 119, and
     * Integer.valueOf requires the argument to parse as an int. Pages of all searched type codes
     * are reported as one sequence, with continuous page numbers and a single endPage true at the
     * very end.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        int errCode = 0;
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger,
                    119,
                    4);
            return;
        }
        String keyword = msgObj.getArgument();
        if (keyword == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyToMessenger,
                    119, 5);
            return;
        }

        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        int searchMediaType = Integer.valueOf(keyword);
        int pageNum = 1;// start from the first page 
        // Pages already reported for the earlier type code. It is added to each page number so
        // that the second type's pages continue where the first type's ended.
        int firsetSearchTotalPageNum= 0;//增加page
        boolean hasNextPage = false;
        int searchMediaTypeArray[];
        // type 104 is searched as the two types 102 and 103
        if (searchMediaType == 104) {
            searchMediaTypeArray = new int[2];
            searchMediaTypeArray[0] = 102;
            searchMediaTypeArray[1] = 103;
        } else {
            searchMediaTypeArray = new int[1];
            searchMediaTypeArray[0] = searchMediaType;
        }

        // Example: for type 104, where 102 has 3 pages and 103 has 2, replies are numbered 1, 2,
        // 3, 4, 5, and only page 5 has endPage true, because page 3 ends a type that isn't the
        // last one.
        for (int index = 0; index < searchMediaTypeArray.length; index++) {
            // Each type code is fetched from its own page 1; only the page number reported to the
            // receiver is offset.
            pageNum = 1;
            do {
                hasNextPage = false;
                AuCloudListInfoResponse response = api.getAllMediaList(
                        searchMediaTypeArray[index], PAGE_SIZE, pageNum);
                MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
                responseObj.setMsgId(msgObj.getMsgId());
                responseObj.setArgument(msgObj.getArgument());
                if (response.getStatus().getErrorCode() != 0) {
                    responseObj.setErrMsg(response.getStatus().getErrorCode());
                    responseObj.setResultCode((short)-1);
                    responseObj.setPageNum(pageNum + firsetSearchTotalPageNum);
                    // After an error hasNextPage is still false, so this page closes the current
                    // type. It closes the whole search only when this is the last type code.
                    if (hasNextPage == false && index == searchMediaTypeArray.length - 1) {
                        responseObj.setEndPage(true);
                    } else {
                        responseObj.setEndPage(false);
                    }
                } else {
                    hasNextPage = response.getHasNextpage();
                    responseObj.setFileObjFiles(response.getList());
                    responseObj.setPageNum(pageNum + firsetSearchTotalPageNum);
                    if (hasNextPage == false && index == searchMediaTypeArray.length - 1) {
                        // 已經都查詢過end
                        responseObj.setEndPage(true);
                    } else {
                        responseObj.setEndPage(false);
                    }
                    responseObj.setResultCode((short)1);
                    responseObj.setErrMsg(0);

                }
                Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES,
                        responseObj);
                msg.replyTo = replyToMessenger;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------\tpage Number: " + responseObj.getPageNum() + " ---------", true);
                MyLog.d(TAG, "---------\tis end page: " + responseObj.getEndPage() + " ---------", true);
                mRemoteStorageServiceHandler.sendMessage(msg);
                // The offset is set to the finished type's last page rather than added to, which
                // still gives continuous numbering because there are at most two type codes here.
                if(!hasNextPage) {
                    firsetSearchTotalPageNum = pageNum;// 換圖片格式已查過頁數
                }
                pageNum = pageNum +1;
            } while (hasNextPage);

        }
    }

    /**
     * Reads total and used quota and writes both into the storage object of the reply MsgObj,
     * which is built from the request's storage object. A missing token sends error 4 under reply
     * code 103; there is no other input to check.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyToMessenger) {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyToMessenger, 103, 4);
            return;
        }

        AuCloudClient api = new AuCloudClient();
        api.setAccessToken(token);
        AuCloudQuotaInfoResponse response = api.getStorageUsage();

        MsgObj responseObj = new MsgObj(msgObj.getStorageObj());
        responseObj.setMsgId(msgObj.getMsgId());
        responseObj.setArgument(msgObj.getArgument());
        if (response.getStatus().getErrorCode() != 0) {
            responseObj.setErrMsg(response.getStatus().getErrorCode());
            responseObj.setResultCode((short)-1);
        } else {
            responseObj.getStorageObj().setStorageQuota(response.getQuotaTotal());
            responseObj.getStorageObj().setStorageQuotaUsed(response.getQuotaUsed());
            responseObj.setResultCode((short)1);
            responseObj.setErrMsg(0);

        }
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE, responseObj);
        msg.replyTo = replyToMessenger;
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
        MyLog.d(TAG, "---------\terrMsg: " + responseObj.getErrMsg() + " ---------", true);
        mRemoteStorageServiceHandler.sendMessage(msg);
    }

    /**
     * Uses the same immediate reply as deleteFiles (result -1, errMsg 1, no server call), posted
     * as the file-URI response.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyToMessenger) {
        short resultCode = -1;
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(1);
        Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI, msgObj);
        msg.replyTo = replyToMessenger;
        mRemoteStorageServiceHandler.sendMessage(msg);

    }
}
