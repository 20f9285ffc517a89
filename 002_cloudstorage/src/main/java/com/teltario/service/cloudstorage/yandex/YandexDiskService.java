/*
 * Serves cloud-storage requests for a Yandex Disk account. handleMessage turns each request code
 * into a CloudTask subclass, or, for thumbnails and file URIs, into one task per named file, and
 * hands it to the base class's queues. Each task's doInBackground calls one worker method. The
 * worker reads a token from the account JSON, opens a TransportClient, makes the library call and
 * posts reply Messages carrying a MsgObj to the shared service handler, with the requester's
 * Messenger attached as replyTo. parseErrMsg folds library exceptions into integer error codes,
 * and folder listings come back page by page through MyListParsingHandler.
 */
package com.teltario.service.cloudstorage.yandex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Handler on the looper given at construction, so handleMessage executes on that
 * looper's thread and only builds and queues tasks. The network calls are made from the tasks'
 * doInBackground methods, not from handleMessage itself.
 */
public class YandexDiskService extends CloudHandler{
    private static final String TAG = "YandexDiskService";
    /**
     * Passed to every TransportClient.getInstance call and kept for as long as the single instance
     * lives.
     */
    private Context mContext;
    /**
     * The one shared instance, created by the first getInstance call and returned by every later
     * one.
     */
    private static YandexDiskService mYandexDiskService = null;
    /**
     * Receives every reply Message this class builds. The requester's Messenger is never called
     * here directly; it travels in each message's replyTo field for the service handler to use.
     */
    private Handler mCloudStorageHandler;

    /**
     * Number of entries requested per listing page. MyListParsingHandler also compares each page's
     * item count to it, so a page of exactly 200 items is taken to mean that more pages follow.
     */
    private final int PAGE_SIZE = 200;
    
    /**
     * Builds the instance on the first call only. Later calls return that same instance, and the
     * context, handler and looper they pass are not used.
     */
    public static YandexDiskService getInstance(Context context, Handler mCloudStorageHandler, Looper looper){
        if (mYandexDiskService == null) {
        	mYandexDiskService = new YandexDiskService(context, mCloudStorageHandler, looper);
        }
        return mYandexDiskService;
    }
    
    /**
     * Private, so instances come only from getInstance. It binds the handler to the given looper
     * and registers cloud type number 9 with the base class.
     */
    private YandexDiskService(Context context, Handler mCloudStorageHandler, Looper looper){
        super(looper);
        this.mContext = context;
        this.mCloudStorageHandler = mCloudStorageHandler;
        setCloudType(9);
    } 
    
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        // msg.obj is cast to MsgObj for every known code, so callers must send a MsgObj. Codes 9
        // and 26 go through splitTask and splitUrlTask because one request may name several files.
        // Any other code falls through to the base class's handleMessage.
        switch (msg.what) {
            case 6:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FOLDER_LIST", true);
                GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getFolderAsyncTask);
                break;
            }
            
            case 8:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_INFO", true);
                GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getFileInfoAsyncTask);
                break;
            }
            
            case 9:
			    MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_THUMBNAIL", true);
			    // Thumbnail requests are split into per-file tasks here and are not handed to
			    // addCommonTask like the other requests.
			    splitTask(msg.obj, msg.replyTo);
                break;
            
            case 12:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
                CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(copyUpdateAsyncTask);
                break;
            }
            
            case 14:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_CREATE_FOLDER", true);
                CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(createFolderAsyncTask);
                break;
            }
            
            case 15:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_DELETE_FILES", true);
                DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(deleteFilesAsyncTask);
                break;
            }
            
            case 16:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_RENAME_FILE", true);
                RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(renameFileAsyncTask);
                break;
            }

            case 18:
            {
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_FILES", true);
                SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(searchFileAsyncTask);
                break;
            }

            case 17:
            {
            	MyLog.d(TAG, TAG + " : MSG_REQUEST_STORAGE_USAGE", true);
                GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(getStorageUsageAsyncTask);
                break;
            }
            
            case 24:
            {
            	MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(searchAllMediaFileAsyncTask);
                break;
            }
            
            case 26:
            {
            	MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_URI", true);
            	// File URI requests are split the same way, but the tasks go to addUrlTask.
            	splitUrlTask(msg.obj, msg.replyTo);
                break;
            }
            
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    /**
     * Wraps a folder listing request. The replies come from MyListParsingHandler, one per page, or
     * from getFolderList's error path; the task's own return value is always null.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start GetFolderAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFolderList(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end GetFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a single file-info lookup. The success reply is sent by MyGetInfoParsingHandler, and
     * the error replies by getFileInfo.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start GetFileInfoAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end GetFileInfoAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a thumbnail request that splitTask has already cut down to one file, or that arrived
     * with only one file.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start GetFileThumbnailAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            // When the base class marks the task as a duplicate, it gets an immediate reply with
            // code 107 and error 8, and nothing is downloaded.
            if (this.getIsDuplicateTask())
                sendErrMsg(msgObj, replyTo, 107, 8);
            else
                getFileThumbnail(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end GetFileThumbnailAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a copy or move of several files. Progress replies are sent from copyFilesUpdateRemote
     * while the task runs, followed by one closing reply.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start CopyUpdateAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end CopyUpdateAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a create-folder request. The worker sends exactly one reply, from its finally block or
     * from an early check.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start CreateFolderAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            createFolder(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end CreateFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a delete request for one or more files. The worker sends a single reply, either for
     * success or for the first failure.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end DeleteFilesAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Wraps a rename request. The rename is carried out as a move within the old file's parent
     * folder.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start RenameFileAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            renameFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end RenameFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Queued like the other requests even though searchFile answers at once with an error and
     * makes no network call.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start SearchFileAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            searchFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end SearchFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Queued like the other requests even though searchAllMediaFile answers at once with an error
     * and makes no network call.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start SearchAllMediaFileAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Wraps a storage quota request. The quota figures are written into the request's own storage
     * object before the reply is sent.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start GetStorageUsageAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Each instance handles one file, because splitUrlTask gives every task a MsgObj naming a
     * single file.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj mMsgObj, Messenger mReplyToMessenger) {
            super(mMsgObj, mReplyToMessenger);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
        	MyLog.d(TAG, TAG + " : start GetFileUriAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFileUri(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	MyLog.d(TAG, TAG + " : end GetFileUriAsyncTask", true);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Turns one thumbnail request into one task per file, so each file gets its own download and
     * its own reply.
     */
    private void splitTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj)obj;
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjFiles = null;
        
        // A single fileObjPath takes priority over fileObjFiles. It is wrapped in a one-element
        // array so both request shapes take the same path below.
        if (null != fileObjPath)
            fileObjFiles = new MsgObj.FileObj[] {fileObjPath};
        else
            fileObjFiles = msgObj.getFileObjFiles();
        
        // An empty request is answered at once with reply code 107 and error 5, and no task is
        // queued.
        if (null == fileObjFiles || 0 == fileObjFiles.length){
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        // if only one task
        if (1 == fileObjFiles.length) {
            // With one file, the original MsgObj is queued unchanged, whichever of the two fields
            // held the file.
            GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyTo);
            addThumbnailTask(getFileThumbnailAsyncTask);
        } else {
            // if more than one task
            List<CloudTask> tasklist = new ArrayList<CloudTask>();
            // Several files only occur when fileObjPath was null, so getFileObjFiles() here is the
            // same array as fileObjFiles. Each file gets its own MsgObj with that file as
            // fileObjPath, plus the shared argument (size), msgId and thumbnail type, so replies
            // can be matched to the request. The whole list is queued in one call.
            for (int i = 0; i < fileObjFiles.length; i++) {
                MsgObj tempMsgObj = new MsgObj(msgObj.getStorageObj());
                tempMsgObj.setArgument(msgObj.getArgument());
                tempMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                tempMsgObj.setMsgId(msgObj.getMsgId());
                tempMsgObj.setThumbnailType(msgObj.getThumbnailType());
                GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(tempMsgObj, replyTo);
                tasklist.add(getFileThumbnailAsyncTask);
            }
            addThumbnailTask(tasklist);
        }
    }
    
    /**
     * Splits a file URI request into one task per file. Unlike splitTask, it reads only
     * fileObjFiles and ignores fileObjPath.
     */
    private void splitUrlTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj)obj;
        MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
        
        // An empty request is answered at once with reply code 126 and error 5, and no task is
        // queued.
        if (fileObjFiles == null || 0 == fileObjFiles.length){
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_URI", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // if only one task
        if (1 == fileObjFiles.length) {
            GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(getFileUriAsyncTask);
        } else {
            // if more than one task
            for (int i = 0; i < fileObjFiles.length; i++) {
                // Each per-file MsgObj keeps its file in a one-element fileObjFiles array, not in
                // fileObjPath, and each task is queued with its own addUrlTask call. The thumbnail
                // type is not copied here.
                MsgObj tempMsgObj = new MsgObj(msgObj.getStorageObj());
                tempMsgObj.setArgument(msgObj.getArgument());
                tempMsgObj.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
                tempMsgObj.setMsgId(msgObj.getMsgId());
                GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(tempMsgObj, replyTo);
                addUrlTask(getFileUriAsyncTask);
            }
        }
    }
    
    /**
     * Returns the "token" string from the account JSON, for example "t1" from {"token":"t1"}. It
     * returns null when the account is null, is not a String, is not valid JSON, or has no "token"
     * key. Every worker answers a null result with error 4 before it opens a client.
     */
    private String createYandexTokens(Object storageAcc) {
        if (null == storageAcc)
            return null;
        String token = null, token_type = null, expireDate = null;
        
        if (storageAcc instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String)storageAcc);
                if (jsonObject.has("token"))
                    token = (String) jsonObject.get("token");
                if (jsonObject.has("token_type"))
                    token_type = (String) jsonObject.get("token_type");
                if (jsonObject.has("expireDate"))
                    expireDate = (String) jsonObject.get("expireDate");
                return token;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Marks the caller's own MsgObj as failed (result -1) with the given error, so the reply
     * echoes every request field back. The message goes to the service handler with the
     * requester's Messenger in replyTo.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msg, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, msg, msgObj);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Paged variant. It also stamps the page number and sets the end-page flag, so a receiver that
     * is collecting listing pages sees the failure as the last page.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msg, int errMsg, int pageNum) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        msgObj.setPageNum(pageNum);
        msgObj.setEndPage(true);
        Message message = Message.obtain(null, msg, msgObj);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Maps an exception to a reply error code using the first instanceof test that matches, so the
     * order matters if one listed class extends another. Any exception that matches none of the
     * tests becomes 999. Several classes share a code: both quota exceptions give 3, and the three
     * server exceptions give 205.
     */
    private int parseErrMsg(Exception e) {
        int errMsg = 0;
        if (e instanceof DuplicateFolderException) {
            errMsg = 105;
        } else if (e instanceof FilesLimitExceededServerException) {
            errMsg = 3;
        } else if (e instanceof InsufficientStorageException) {
            errMsg = 3;
        } else if (e instanceof IntermediateFolderNotExistException) {
            errMsg = 201;
        } else if (e instanceof PreconditionFailedException) {
            errMsg = 999;
        } else if (e instanceof ServerWebdavException) {
            errMsg = 205;
        } else if (e instanceof ServiceUnavailableWebdavException) {
            errMsg = 205;
        } else if (e instanceof UnknownServerWebdavException) {
            errMsg = 205;
        } else if (e instanceof UnsupportedMediaTypeException) {
            errMsg = 999;
        } else if (e instanceof WebdavClientInitException) {
            errMsg = 999;
        } else if (e instanceof WebdavFileNotFoundException) {
            errMsg = 201;
        } else if (e instanceof WebdavForbiddenException) {
            errMsg = 2;
        } else if (e instanceof WebdavInvalidUserException) {
            errMsg = 2;
        } else if (e instanceof IOException) {
            errMsg = 206;
        } else if (e instanceof WebdavNotAuthorizedException) {
            errMsg = 2;
        } else if (e instanceof WebdavUserNotInitialized) {
            errMsg = 2;
        } else {
            errMsg = 999;
        }
        return errMsg;
    }
    
    /**
     * Collects listing items and turns each finished page into one folder-list reply. Every
     * accepted item stays in fileItemList for the whole listing, offset marks where the current
     * page starts in it, and pageNum counts the pages sent. One instance serves one getList call.
     */
    private class MyListParsingHandler extends ListParsingHandler {
        private MsgObj msgObj;
        private Messenger mReplyTo;
        public MyListParsingHandler(MsgObj msgObj, Messenger replyTo) {
            this.msgObj = msgObj;
            this.mReplyTo = replyTo;
        }
        /**
         * Set again at the end of each page, so the first item handed over on every page is
         * dropped and never stored.
         */
        private boolean ignoreFirstItem = true;
        private int pageNum = 0;
        private boolean hasNextPage = false;
        private int offset = 0;
        /**
         * Grows across all pages and is never cleared; offset indexes into it.
         */
        private ArrayList<ListItem> fileItemList = new ArrayList<ListItem>();

        @Override
        public void onPageFinished(int itemsOnPage) {
            ignoreFirstItem = true;
            MsgObj.FileObj[] fileObjFiles = new MsgObj.FileObj[itemsOnPage];
            for (int i = 0; i < itemsOnPage; i++) {
                ListItem item = fileItemList.get(i + offset);
                Log.d(TAG, "item: " + item.toString());
                String fileName = item.getDisplayName();
                String fileId = item.getFullPath();
                boolean isFolder = item.isCollection();
                String mimeType = item.getContentType();
                
                String fileParentPath = null;
                // Parent path is the full path without its last segment
                if (null != fileId) {
                    // A trailing "/" is dropped first, then the path is split with limit -1. The
                    // parent is the text before the last segment. "/disk/a/b.txt" gives
                    // "/disk/a/", and "/disk/a/" gives "/disk/". The parent keeps its trailing
                    // "/", and renameFile relies on that.
                    String trimmedId = (fileId.length() > 1 && fileId.endsWith("/"))
                            ? fileId.substring(0, fileId.length() - 1) : fileId;
                    String[] array = trimmedId.split("/", -1);
                    if (array != null && array.length != 0) {
                        String startText = array[array.length - 1];
                        // lastIndexOf finds the final segment, which sits at the end of the
                        // string. "/disk/a/b.txt" splits into "", "disk", "a", "b.txt", and
                        // "b.txt" starts at index 8. The root "/" is not trimmed because its
                        // length is 1; it splits into two empty strings, lastIndexOf("") returns
                        // 1, and the parent is "/".
                        int lastindex = trimmedId.lastIndexOf(startText);
                        fileParentPath = trimmedId.substring(0, lastindex);
                    }
                }
                
                // getEtime is multiplied by 1000, while getLastUpdated is used as it is. For
                // example, an etime of 1700 is stored as a createTime of 1700000.
                long createTime = item.getEtime()*1000L;
                long lastModify = item.getLastUpdated();
                long fileSize = item.getContentLength();
                
                // Folders get the permission string "DWR" and files get "-WR". The last
                // constructor argument is false for every item.
                fileObjFiles[i] = new MsgObj.FileObj(fileName, fileParentPath, isFolder, fileSize,
                        lastModify, (isFolder ? "DWR" : "-WR"), false);
                fileObjFiles[i].setFileId(fileId);
                fileObjFiles[i].setCreateTime(createTime);
                fileObjFiles[i].setMimeType(mimeType);
            }
            // Only a full page moves offset forward. Example: pages of 200 and then 37 items
            // produce page 1 with the end flag false, then page 2 read from indexes 200 to 236
            // with the end flag true.
            if (itemsOnPage == PAGE_SIZE) {
                hasNextPage = true;
                offset = offset + PAGE_SIZE;
            } else {
                hasNextPage = false;
            }
            // A new MsgObj is built for each page, so every sent message keeps its own file array
            // and page number. Only the storage object, path and msgId are copied from the
            // request.
            MsgObj msgObjTemp = new MsgObj(msgObj.getStorageObj());
            msgObjTemp.setFileObjPath(msgObj.getFileObjPath());
            msgObjTemp.setMsgId(msgObj.getMsgId());
            int resultCode = 1;
            
            // The increment comes first, so the first page sent is numbered 1. getPageNum then
            // reports the number of pages already sent.
            msgObjTemp.setPageNum(++pageNum);
            msgObjTemp.setEndPage(!hasNextPage);
            msgObjTemp.setFileObjFiles(fileObjFiles);
            msgObjTemp.setResultCode(resultCode);
            msgObjTemp.setErrMsg(0);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, msgObjTemp);
            message.replyTo = mReplyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObjTemp.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------" + "	page Number: " 
                    + msgObjTemp.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------" + "	is end page: " 
                    + msgObjTemp.getEndPage() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }

        @Override
        public boolean handleItem(ListItem item) {
            if (ignoreFirstItem) {
                ignoreFirstItem = false;
                return false;
            }
            fileItemList.add(item);
            return true;
        }
        
        public int getPageNum() {
            return this.pageNum;
        }
    }
    
    /**
     * Keeps only the last item handed to it. When the page ends, it fills that item into the
     * request's own MsgObj as fileObjPath and sends one file-info reply. Unlike the listing
     * handler, it drops no first item and does not trim a trailing "/".
     */
    private class MyGetInfoParsingHandler extends ListParsingHandler {
        private MsgObj msgObj;
        private Messenger mReplyTo;
        private ListItem listitme;
        public MyGetInfoParsingHandler(MsgObj msgObj, Messenger replyTo) {
            this.msgObj = msgObj;
            this.mReplyTo = replyTo;
        }
        
        @Override
        public void onPageFinished(int itemsOnPage) {
            // listitme must already have been set by handleItem when this runs.
            Log.d(TAG, "item: " + listitme.toString());
            String fileName = listitme.getDisplayName();
            String fileId = listitme.getFullPath();
            boolean isFolder = listitme.isCollection();
            String mimeType = listitme.getContentType();
            
            String fileParentPath = null;
            // Parent path is the full path without its last segment
            if (null != fileId) {
                // Same split as in the listing handler: "/disk/a/b.txt" gives the parent
                // "/disk/a/".
                String[] array = fileId.split("/", -1);
                if (array != null && array.length != 0) {
                    String startText = array[array.length - 1];
                    int lastindex = fileId.lastIndexOf(startText);
                    fileParentPath = fileId.substring(0, lastindex);
                }
            }
            
            long createTime = listitme.getEtime()*1000L;
            long lastModify = listitme.getLastUpdated();
            long fileSize = listitme.getContentLength();
            MsgObj.FileObj fileObjPath = new MsgObj.FileObj(fileName, fileParentPath, isFolder, fileSize,
                    lastModify, (isFolder ? "DWR" : "-WR"), false);
            fileObjPath.setFileId(fileId);
            fileObjPath.setCreateTime(createTime);
            fileObjPath.setMimeType(mimeType);
            int resultCode = 1;
            
            // The request MsgObj itself is filled in and sent, so the reply carries every request
            // field plus the file that was found.
            msgObj.setFileObjPath(fileObjPath);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(0);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO, msgObj);
            message.replyTo = mReplyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }

        @Override
        public boolean handleItem(ListItem item) {
            listitme = item;
            return true;
        }
    }
    
    /**
     * Checks the token (error 4) and the path (error 5) before any network use, then lists with
     * PAGE_SIZE. On success this method sends nothing itself; each page's reply comes from
     * MyListParsingHandler.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if (null == fileObjPath || null == fileObjPath.getFullPath()) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        String username = "";
        Credentials credentials = new Credentials(username, token);
        boolean hasCancelled = false;
        TransportClient tc = null;
        // Created before the try so that the catch blocks can ask it how many pages were already
        // sent.
        MyListParsingHandler myListParsingHandler = new MyListParsingHandler(msgObj, replyTo);
        try {
            String path = fileObjPath.getFullPath();
            tc = TransportClient.getInstance(mContext, credentials);
            tc.getList(path, PAGE_SIZE, myListParsingHandler);
        } catch (CancelledPropfindException e) {
            Log.d(TAG, "CancelledPropfindException: " + e.toString());
            int errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            // The error reply is numbered as the page after the last one sent: 3 after two pages,
            // or 1 when none were sent. It is also flagged as the end page.
            sendErrMsg(msgObj, replyTo, 104, errMsg, myListParsingHandler.getPageNum() + 1);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException: " + e.toString());
            int errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, errMsg, myListParsingHandler.getPageNum() + 1);
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.toString());
            int errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, errMsg, myListParsingHandler.getPageNum() + 1);
        } finally {
            // Runs on success and on failure, so the client opened in the try is shut down. tc is
            // still null here if getInstance threw.
            TransportClient.shutdown(tc);
        }
    }
    
    /**
     * Same token and path checks and error codes as the listing, but with reply code 106. The
     * success reply is sent from MyGetInfoParsingHandler once the lookup finishes.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if (null == fileObjPath || null == fileObjPath.getFullPath()) {
        	MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }

        String username = "";
        Credentials credentials = new Credentials(username, token);
        MyGetInfoParsingHandler myGetInfoParsingHandler = new MyGetInfoParsingHandler(msgObj, replyTo);
        TransportClient tc = null;
        try {
            String path = fileObjPath.getFullPath();
            tc = TransportClient.getInstance(mContext, credentials);
            tc.getFileInfo(path, myGetInfoParsingHandler);
        } catch (CancelledPropfindException e) {
            Log.d(TAG, "CancelledPropfindException: " + e.toString());
            errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException: " + e.toString());
            errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.toString());
            errMsg = parseErrMsg(e);
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        } finally {
            TransportClient.shutdown(tc);
        }
    }
    
    /**
     * Downloads one preview per file and sends one thumbnail reply per file, whether the download
     * succeeds or fails. Tasks built by splitTask always carry exactly one file in fileObjPath.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;
        }
        
        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjFiles = null;
        
        if (null != fileObjPath)
            fileObjFiles = new MsgObj.FileObj[] {fileObjPath};
        else
            fileObjFiles = msgObj.getFileObjFiles();
        
        if (null == fileObjFiles) {
        	MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }
        
        int image_width = 0, image_height = 0;
        String argument = msgObj.getArgument();
        if (null == argument) {
            image_width = image_height = 90; // Default set (90x90)
        } else {
            // The argument has the form width x height with a lower-case x. For example, "120x80"
            // has the x at index 3, which gives width 120 and height 80.
            int index = argument.indexOf("x");
            image_width = Integer.valueOf(argument.substring(0, index));
            image_height = Integer.valueOf(argument.substring(index + 1, argument.length()));
        }

        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        for (int i = 0; i < fileObjFiles.length; i++) {
            errMsg = 0;
            // A null entry or a null path gets its own error reply with code 107, and the loop
            // moves on to the next file.
            if (fileObjFiles[i] == null || fileObjFiles[i].getFullPath() == null) {
            	MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------" + "	errMsg: " 
                        + 5 + " ---------", true);
                sendErrMsg(msgObj, replyTo, 107, 5);
                continue;
            }
            
            // The bitmap is set on the object returned by FileObj.clone, and that object, not
            // fileObjFiles[i], goes into the reply.
            MsgObj.FileObj cloneFileObj = MsgObj.FileObj.clone(fileObjFiles[i]);
            try {
                tc = TransportClient.getInstance(mContext, credentials);
                String path = null;
                // The preview path is built from the file's full path and the requested size. The
                // downloaded bytes are decoded into a Bitmap entirely in memory.
                path = TransportClient.makePreviewPath(cloneFileObj.getFullPath(), image_width, image_height);
                
                Log.d(TAG, "path: " + path);
                byte[] previewByteData = tc.downloadPreview(path);
                Bitmap previewBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(previewByteData));

                cloneFileObj.setThumbnail(previewBitmap);
                resultCode = 1;
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.toString());
                errMsg = parseErrMsg(e);
            } catch (WebdavException e) {
                Log.d(TAG, "WebdavException: " + e.toString());
                errMsg = parseErrMsg(e);
            } finally {
                // Each file gets a reply from here whether or not its download worked; resultCode
                // and errMsg say which. A new client is opened and shut down for every file.
                MsgObj msgObjTemp = new MsgObj(msgObj.getStorageObj());
                msgObjTemp.setFileObjPath(cloneFileObj);
                msgObjTemp.setMsgId(msgObj.getMsgId());
                msgObjTemp.setArgument(msgObj.getArgument());
                msgObjTemp.setThumbnailType(msgObj.getThumbnailType());
                msgObjTemp.setResultCode(resultCode);
                msgObjTemp.setErrMsg(errMsg);
                Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL, msgObjTemp);
                message.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true); 
                MyLog.d(TAG, "---------" + "	errMsg: " 
                        + msgObjTemp.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(message);
                TransportClient.shutdown(tc);
            }
        }
    }
    
    /**
     * Moves each listed file into the target folder, keeping its own name, when argument is "1",
     * and copies it for any other value. A progress reply with result 2 follows each file, and the
     * finally block always sends one closing reply on the request MsgObj.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }
        
        MsgObj.FileObj targetFileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
        String argument = msgObj.getArgument();
        // argument is required here, not just used, because it picks between move and copy. A
        // request missing it, the target or the files gets reply 110 with error 5.
        if (null == argument || null == targetFileObj || null == copyFileObj || 0 == copyFileObj.length) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        
        String targetFolder = targetFileObj.getFullPath();
        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        try {
            tc = TransportClient.getInstance(mContext, credentials);
            for (int i = 0; i < copyFileObj.length; i++) {
                errMsg = 0;
                
                String srcPath = copyFileObj[i].getFullPath();
                // For example, the target "/disk/b" and the file "a.txt" give "/disk/b/a.txt".
                String dstPath = targetFolder + "/" + copyFileObj[i].getFileName();
                
                
                if (argument.equals("1"))
                    tc.move(srcPath, dstPath);
                else
                    tc.copy(srcPath, dstPath);
                        
                
                // Send copy progress
                MsgObj tempMsgObj = new MsgObj(msgObj.getStorageObj());
                tempMsgObj.setArgument(msgObj.getArgument());
                tempMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                tempMsgObj.setFileObjPath(msgObj.getFileObjPath());
                tempMsgObj.setMsgId(msgObj.getMsgId());
                tempMsgObj.setResultCode(2);
                // Counts files, not bytes: with three files the progress goes 1 of 3, then 2 of 3,
                // then 3 of 3.
                tempMsgObj.setCopyProgress(i+1, copyFileObj.length);
                Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, tempMsgObj);
                message.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true); 
                MyLog.d(TAG, "---------" + "	errMsg: " 
                        + tempMsgObj.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------" + "	update copy progress ---------", true); 
                MyLog.d(TAG, "---------" + "	copy size: " 
                        + tempMsgObj.getCopySize() + " total size: " 
                        + tempMsgObj.getCopyTotalSize() + " ---------", true);
                mCloudStorageHandler.sendMessage(message);
            }
            // Reached only when every file was handled. An exception stops the loop at the failing
            // file, so the files before it stay copied or moved, and the closing reply carries
            // result -1 with the mapped error.
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errMsg = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errMsg = parseErrMsg(e);
        } finally {
            TransportClient.shutdown(tc);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }
    }
    
    /**
     * Only the first entry of fileObjFiles is used, and its full path names the folder to create.
     * Any further entries are ignored.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }
        
        MsgObj.FileObj[] fileObj = msgObj.getFileObjFiles();
        if (null == fileObj || 0 == fileObj.length || null == fileObj[0] || null == fileObj[0].getFullPath()) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }
        
        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        try {
            String path = fileObj[0].getFullPath();
            tc = TransportClient.getInstance(mContext, credentials);
            tc.makeFolder(path);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errMsg = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errMsg = parseErrMsg(e);
        } finally {
        	TransportClient.shutdown(tc);
            msgObj.setErrMsg(errMsg);
            msgObj.setResultCode(resultCode);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_CREATE_FOLDER", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }
    }
    
    /**
     * Deletes the files in array order on one client and sends a single reply: success after the
     * last file, or the error from the first failure.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }
        
        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        if (null == fileObjs || 0 == fileObjs.length) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }
        
        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        try {
            tc = TransportClient.getInstance(mContext, credentials);
            for (int i = 0; i < fileObjs.length; i++) {
                // A missing entry or path ends the whole request with error 5. Files deleted
                // before it stay deleted, and the finally block still shuts the client down on
                // this return.
                if (null == fileObjs[i] || null == fileObjs[i].getFullPath()) {
                	MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d(TAG, "---------" + "	errMsg: " 
                            + 5 + " ---------", true);
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    return;
                }
                
                String path = fileObjs[i].getFullPath();
                tc.delete(path);
            }
            resultCode = 1;

            // Here the reply is built inside the try and catch blocks rather than in finally, so
            // the early return above sends only its own error reply and no second one.
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errMsg = parseErrMsg(e);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errMsg = parseErrMsg(e);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_DELETE_FILES", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        } finally {
        	TransportClient.shutdown(tc);
        }
    }
    
    /**
     * Renames by moving the file to a new name inside its current parent folder, and sends one
     * reply from finally.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }
        
        MsgObj.FileObj renameFileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newFileObj = msgObj.getFileObjFiles();
        if (null == renameFileObj || null == newFileObj ||
                0 == newFileObj.length || null == newFileObj[0]) {
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }
        
        String srcPath = renameFileObj.getFullPath();
        // The parent path must end in "/", as the listing handler produces it. For example,
        // "/disk/a/" plus "c.txt" gives "/disk/a/c.txt".
        String dstPath = renameFileObj.getFileParentPath() + newFileObj[0].getFileName();
        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        try {
            tc = TransportClient.getInstance(mContext, credentials);
            tc.move(srcPath, dstPath);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errMsg = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errMsg = parseErrMsg(e);
        } finally {
        	TransportClient.shutdown(tc);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_RENAME_FILE", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }
    }

    /**
     * Answers at once with reply 115 and error 1, with no token check and no network use.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;

        // Search is not supported for this service
        errMsg = 1;
        MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_SEARCH_FILES", true);
        MyLog.d(TAG, "---------" + "	errMsg: " 
                + errMsg + " ---------", true);
        sendErrMsg(msgObj, replyTo, 115, errMsg);
    }

    /**
     * Answers at once with reply 119 and error 1, with no token check and no network use.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        int errMsg = 0;

        // Media search is not supported for this service
        errMsg = 1;
        MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
        MyLog.d(TAG, "---------" + "	errMsg: " 
                + errMsg + " ---------", true);
        sendErrMsg(msgObj, replyTo, 119, errMsg);
    }
    
    /**
     * Needs only the token and no path. The results are written into the request's storage object,
     * which the reply then carries back.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
    	int resultCode = -1;
        int errMsg = 0;
        
        String token = createYandexTokens(msgObj.getStorageObj().getAccount());
            
        if (token == null) {
        	MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }
        
        String username = "";
        Credentials credentials = new Credentials(username, token);
        TransportClient tc = null;
        try {
            tc = TransportClient.getInstance(mContext, credentials);
            JSONObject jresult = tc.getStorageUsage();
            long available = 0;
            long used = 0;
            // A missing key counts as 0. The total quota is available plus used: 7000 available
            // and 3000 used give a quota of 10000 with 3000 used.
            if (jresult.has("available")) {
                available = jresult.optLong("available");
            }
            if (jresult.has("used")) {
                used = jresult.optLong("used");
            }
            msgObj.getStorageObj().setStorageQuota(available+used);
            msgObj.getStorageObj().setStorageQuotaUsed(used);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errMsg = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errMsg = parseErrMsg(e);
        } finally {
            TransportClient.shutdown(tc);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_STORAGE_USAGE", true); 
            MyLog.d(TAG, "---------" + "	errMsg: " 
                    + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }
    }
    
    /**
     * Answers each per-file task from splitUrlTask with reply 126 and error 1, without checking
     * the token or using the network.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        // File URIs are not supported for this service
        int errMsg = 1;
        MyLog.d(TAG, TAG + " : " + "MSG_CLOUD_RESPONE_FILE_URI", true);
        MyLog.d(TAG, "---------" + "	errMsg: " 
                + errMsg + " ---------", true);
        sendErrMsg(msgObj, replyTo, 126, errMsg);
    }
}
