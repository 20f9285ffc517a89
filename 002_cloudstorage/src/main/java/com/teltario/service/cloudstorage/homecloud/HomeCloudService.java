/*
 * Routes cloud storage request messages to home-cloud work and sends back their results or errors.
 * handleMessage reads each incoming Message's code, casts its obj to a MsgObj and calls one
 * private method. Each method checks the request's fields, sets up the shared HomeCloudManager
 * through init, takes a connection for the target device and queues a UserTasks object on the user
 * context's task manager. Replies go to the handler given at construction, with the caller's
 * replyTo Messenger attached. Connection-count, close and exit requests act directly on the
 * current user context and the tunnel connection manager.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.homecloud.usertask.CopyFilesUpdateRemote;
import com.teltario.service.cloudstorage.homecloud.usertask.CreateFolder;
import com.teltario.service.cloudstorage.homecloud.usertask.DeleteFile;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDeviceList;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileSourceURI;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFolderList;
import com.teltario.service.cloudstorage.homecloud.usertask.RenameFile;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

/**
 * A Handler subclass, so every request runs one at a time on the looper given to the constructor,
 * and the mutable fields below are touched only from that thread.
 */
public class HomeCloudService extends CloudHandler {
    private static final String TAG = "HomeCloudService";
    /**
     * Never reset in this class, so every method's debug trace is always logged.
     */
    private boolean DBG = true;

    private static HomeCloudService mHomeCloudService;
    /**
     * Creates the single instance on first use; later calls return that instance and ignore their
     * handler and looper arguments. The null check has no locking, so first use must come from one
     * thread.
     */
    public static HomeCloudService getInstance(Handler handler, Looper looper) {
        if(null == mHomeCloudService)
            mHomeCloudService = new HomeCloudService(handler, looper);
        return mHomeCloudService;
    }

    private Handler mCloudStorageHandler;
    /**
     * Overwritten by each dispatched message and then passed on as a parameter, so no method
     * depends on the field's value from an earlier message.
     */
    private MsgObj msgObj;
    private HomeCloudService(Handler handler, Looper looper) {
        // Binds this handler to the caller's looper; handleMessage runs on that looper's thread
        // rather than the creating thread.
        super(looper);
        mCloudStorageHandler = handler;
        setCloudType(6);

        // Taken once here; every request method below works through this same manager and the user
        // context it holds.
        mHomeCloudManager = HomeCloudManager.getInstance();
    }

    private HomeCloudManager mHomeCloudManager;

    /**
     * Wraps this handler so clients holding the Messenger, including ones in other processes, can
     * post requests that reach handleMessage.
     */
    public Messenger mHomeCloudMessenger = new Messenger(this);

    @Override
    public void handleMessage(Message msg) {
        // While disabled, every message is dropped, including codes that would otherwise reach the
        // base class in the default branch, and no reply of any kind is sent.
        if(!HcConstants.isEnable()) {
            return ;
        }
        switch (msg.what) {
        case 6:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST");
            msgObj = (MsgObj)msg.obj;
            getFolderList(msgObj, msg.replyTo);
            break;

        case 9:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL");
            msgObj = (MsgObj)msg.obj;
            getFileThumbnail(msgObj, msg.replyTo);
            break;

        case 8:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO");
            msgObj = (MsgObj)msg.obj;
            getFileInfo(msgObj, msg.replyTo);
            break;

        case 11:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_FROM_REMOTE");
            break;

        case 10:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_TO_REMOTE");
            break;

        case 12:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE");
            msgObj = (MsgObj)msg.obj;
            copyFilesUpdateRemote(msgObj, msg.replyTo);
            break;

        case 14:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER");
            msgObj = (MsgObj)msg.obj;
            createFolder(msgObj, msg.replyTo);
            break;

        case 15:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES");
            msgObj = (MsgObj)msg.obj;
            deleteFiles(msgObj, msg.replyTo);
            break;

        case 16:
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE");
            msgObj = (MsgObj)msg.obj;
            renameFile(msgObj, msg.replyTo);
            break;

        // Two message codes share one route; searchFile gets the same MsgObj handling for either
        // code.
        case 18://0x12
        case 24://0x18
            Log.d(TAG, "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES");
            msgObj = (MsgObj)msg.obj;
            searchFile(msgObj, msg.replyTo);
            break;
        case 21:
            msgObj = (MsgObj)msg.obj;
            getDeviceList(msgObj, msg.replyTo);
            break;
        case 22:
            msgObj = (MsgObj)msg.obj;
            closeConnection(msgObj);
            break;
        case 23:
            msgObj = (MsgObj)msg.obj;
            exit(msgObj);
            break;
        case 25:
            msgObj = (MsgObj)msg.obj;
            getDeviceConnectionCount(msgObj, msg.replyTo);
            break;
        case 26:
            msgObj = (MsgObj)msg.obj;
            getFileUri(msgObj, msg.replyTo);
            break;
        default:
            // Codes not listed here are left to CloudHandler's own handling.
            super.handleMessage(msg);
            break;
        }
    }

    /**
     * Replies with the tunnel manager's maximum connection count and the current user's open
     * connection count; a request without a storage name gets error reply 125 instead.
     */
    private void getDeviceConnectionCount(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getDeviceConnectionCount...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getStorageName() == null) {
            sendErrMsg(msgObj, replyTo, 125
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            int maxConnectionCount = 0;
            int connectedCount = 0;
            // Counts are read only when a user context exists and its user id equals the request's
            // storage name. For example, a request for user "a" while the context holds "b" leaves
            // both counts at 0.
            if(mHomeCloudManager.getUserContext() != null && mUserId.equals(mHomeCloudManager.getUserContext().getUserId())) {
                maxConnectionCount = TunnelConnectionManager.INSTANTCE.getMaxAvailableConnectionCount();
                connectedCount = mHomeCloudManager.getUserContext().getConnectionManager().getConnectionCount();
            }

            // Return by Message
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setMaxConnection(maxConnectionCount);
            msgObj.getStorageObj().setConnectedCount(connectedCount);
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CONNECTION_COUNT, msgObj);
            message.replyTo = replyTo;
            mCloudStorageHandler.sendMessage(message);
        }
    }
    /**
     * Unlike the per-device requests, needs only an account and a storage name, since no device
     * connection is opened here.
     */
    private void getDeviceList(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getDeviceList ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null) {
            sendErrMsg(msgObj, replyTo, 120
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String account = msgObj.getStorageObj().getAccount().toString();
            // When init returns false, nothing is queued and no reply is sent from this method.
            // When it returns true, the code below relies on getUserContext() being non-null.
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
                // Check token is OK or not
                Log.d(TAG, "getDeviceList UserID=" + mHomeCloudManager.getUserContext().getUserId());
                String ssoflag = mHomeCloudManager.getUserContext().getAppToken().getSsoflag();
                Log.d(TAG, "getDeviceList ssoflag=" + ssoflag);
                // An ssoflag of "0" turns the request into an error reply (result -1, error 2)
                // instead of a queued device-list task.
                if("0".equals(ssoflag)) {
                    Log.e(TAG, "getDeviceList ssoflag=0, and need to refresh token!");
                    msgObj.setResultCode(-1);
                    msgObj.setErrMsg(2);
                    Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_GET_DEVICE_LIST, msgObj);
                    message.replyTo = replyTo;
                    // Reply to RemoteStorageService
                    getUserContext().getmRemoteStorageServiceHandler().sendMessage(message);
                } else {
                    UserTasks mGetDeviceListTask = new GetDeviceList(mHomeCloudManager.getUserContext(), msgObj, replyTo);
                    mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetDeviceListTask);
                }
            }
        }
    }

    /**
     * Invalid or empty device ids are ignored without any reply; so is the case where no user
     * context exists yet.
     */
    private void closeConnection(MsgObj msgObj) {
        if(DBG) Log.d(TAG, "closeConnection ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length()<=0) {
            // Don't return by Message
        } else {
            if(mHomeCloudManager.getUserContext() != null) {
                mHomeCloudManager.getUserContext().getConnectionManager().closeConnection(msgObj.getStorageObj().getDeviceId());
            }
        }
    }

    /**
     * Tears down the session only when the request's storage name matches the current user id; any
     * other request is ignored without a reply.
     */
    private void exit(MsgObj msgObj) {
        if(DBG) Log.d(TAG, "exit ...");
        if(null == msgObj || null == msgObj.getStorageObj() || msgObj.getStorageObj().getStorageName() == null) {
            // Don't return by Message
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            if(mHomeCloudManager.getUserContext() != null && mUserId.equals(mHomeCloudManager.getUserContext().getUserId())) {
                // The user context and the tunnel manager are both shut down before the manager's
                // reference is cleared, so the clearing step never leaves a context that is still
                // running.
                mHomeCloudManager.getUserContext().exit();
                TunnelConnectionManager.INSTANTCE.exit();
                mHomeCloudManager.setUserContext(null);
            }
        }
    }

    /**
     * Same pattern as the other per-device requests: validate, run init, take the device's
     * connection, build the task, copy the retry flag and queue it. Failing validation sends error
     * reply 115.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "searchFile ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            sendErrMsg(msgObj, replyTo, 115
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                // The connection is fetched here, before queuing, and handed to the task instead
                // of being looked up when the task runs.
                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                SearchFile mSearchFileTask = new SearchFile(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                // The caller's retry flag is carried onto the task unchanged.
                mSearchFileTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mSearchFileTask);
            }
        }
    }

    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "renameFile ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Error reply code 113 marks a rejected rename; the error value 5 is shared by every
            // validation failure in this class.
            sendErrMsg(msgObj, replyTo, 113
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                RenameFile mRenameFileTask = new RenameFile(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                mRenameFileTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mRenameFileTask);
            }
        }
    }

    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "deleteFiles ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Rejected delete requests are answered with error reply code 112.
            sendErrMsg(msgObj, replyTo, 112
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                DeleteFile mDeleteFileTask = new DeleteFile(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                mDeleteFileTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mDeleteFileTask);
            }
        }
    }

    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "createFolder ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Rejected create-folder requests are answered with error reply code 111.
            sendErrMsg(msgObj, replyTo, 111
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                CreateFolder mCreateFolderTask = new CreateFolder(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                mCreateFolderTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mCreateFolderTask);
            }
        }
    }

    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "copyFilesUpdateRemote ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Rejected copy-update requests are answered with error reply code 110.
            sendErrMsg(msgObj, replyTo, 110
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                CopyFilesUpdateRemote mCopyFilesUpdateRemoteTask = new CopyFilesUpdateRemote(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                mCopyFilesUpdateRemoteTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mCopyFilesUpdateRemoteTask);
            }
        }
    }

    /**
     * Accepts either a single path or an array of files. A single file becomes one task on the
     * original MsgObj; several files are split into one task each.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getFileThumbnail ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            sendErrMsg(msgObj, replyTo, 107
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();

            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                MsgObj.FileObj file = msgObj.getFileObjPath();
                MsgObj.FileObj[] files = null;

                // A set single path takes priority, and any files array on the same MsgObj is then
                // ignored.
                if(null != file) {
                    files = new MsgObj.FileObj[] {file};
                } else {
                    files = msgObj.getFileObjFiles();
                }

                // An empty or missing file list fails with the same reply code 107 as a validation
                // failure, but only after init has already run.
                if(null == files || 0 == files.length) {
                    Log.e(TAG, "getFileThumbnail null == files || 0 == files.length");
                    sendErrMsg(msgObj, replyTo, 107, 5);
                } else  if(1 == files.length) {
                    GetFileThumnail mGetFileThumnailTask = new GetFileThumnail(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);
                    mGetFileThumnailTask.retry = msgObj.getIsRetry();
                    // Only the single-file task sets isInsert; the per-file tasks in the loop
                    // leave it at its default.
                    mGetFileThumnailTask.isInsert = true;
                    mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetFileThumnailTask);
                } else {
                    // One task per file
                    for(int i=0; i<files.length; i++) {
                        // Each per-file MsgObj shares the storage object and copies the argument,
                        // message id and thumbnail type. For example, three files give three tasks
                        // with the same message id, each holding one file as its path.
                        MsgObj myMsgobj = new MsgObj(msgObj.getStorageObj());
                        myMsgobj.setArgument(msgObj.getArgument());
                        myMsgobj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                        myMsgobj.setMsgId(msgObj.getMsgId());
                        myMsgobj.setThumbnailType(msgObj.getThumbnailType());

                        GetFileThumnail mGetFileThumnailTask = new GetFileThumnail(mHomeCloudManager.getUserContext(), myMsgobj, replyTo, hcConnection);

                        mGetFileThumnailTask.retry = msgObj.getIsRetry();
                        mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetFileThumnailTask);
                    }
                }
            }
        }
    }

    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getFolderList ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Rejected folder-list requests are answered with error reply code 104.
            sendErrMsg(msgObj, replyTo, 104
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                GetFolderList mGetFolderListTask = new GetFolderList(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);

                mGetFolderListTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetFolderListTask);
            }
        }
    }

    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getFileInfo ...");
        // Also requires a file path, since the task works on that file alone.
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null || msgObj.getFileObjPath() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            sendErrMsg(msgObj, replyTo, 106
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();
            MsgObj.FileObj fileObj = msgObj.getFileObjPath();
            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                // This task receives only the FileObj, not the whole MsgObj, unlike the other task
                // types here.
                GetFileInfo mGetFileInfoTask = new GetFileInfo(mHomeCloudManager.getUserContext(), fileObj, replyTo, hcConnection);
                mGetFileInfoTask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetFileInfoTask);
            }
        }
    }

    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        if(DBG) Log.d(TAG, "getFileUri ...");
        if(msgObj == null || msgObj.getStorageObj() == null || msgObj.getStorageObj().getAccount() == null
                || msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            // Rejected file-URI requests are answered with error reply code 126.
            sendErrMsg(msgObj, replyTo, 126
                    , 5);
        } else {
            String mUserId = msgObj.getStorageObj().getStorageName();
            String mDeviceId = msgObj.getStorageObj().getDeviceId();
            String account = msgObj.getStorageObj().getAccount().toString();

            if(mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {

                HcConnection hcConnection = mHomeCloudManager.getUserContext().getConnectionManager().getHcConnection(mDeviceId);
                GetFileSourceURI mGetFileSourceURITask = new GetFileSourceURI(mHomeCloudManager.getUserContext(), msgObj, replyTo, hcConnection);
                if(DBG) Log.d(TAG, "getFileUri ... retry = " + msgObj.getIsRetry());
                mGetFileSourceURITask.retry = msgObj.getIsRetry();
                mHomeCloudManager.getUserContext().getTaskMananger().addTask(mGetFileSourceURITask);
            }
        }
    }

    /**
     * Marks the request as failed (result -1 plus the given error value) and sends it to
     * mCloudStorageHandler with the given code as its what. With a null msgObj there is nothing to
     * carry the error, so only a log line is written and no reply is sent.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        if(msgObj == null) {
            Log.e(TAG, "sendErrMsg msgObj is null, what=" + what);
            return;
        }
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Returns whatever the manager currently holds, which is null after a matching exit request
     * has cleared it.
     */
    public UserContext getUserContext(){
        return mHomeCloudManager.getUserContext();
    }
}
