/*
 * Process-wide entry point that runs home-cloud transfers and queries for one signed-in user at a
 * time. initAppContext must run first to store the Android context, then init parses the token and
 * builds the UserContext, whose task manager queues all later work. download, upload,
 * getModifiedTime and getDownloadInfo share one path: if not initialised they report error 6004
 * through the listener and return null. Otherwise they look up the HcConnection for the device ID,
 * wrap it in a task, enqueue it, and return a HomeCloudOperation handle for cancelling. Every
 * state-changing entry point is a no-op or failure while HcConstants.isEnable() is false.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDownloadInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileLastModifiedTime;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.io.File;
import java.util.ArrayList;

//
// HomeCloudManager is a external interface which implement the operation.
// Such as download, upload, get modified time and get download info.
// User can pass an operation listener to listen the operation result.
// if the operatin has some error,user can via the listener
// to get the error detail.
//

public class HomeCloudManager {
    private static final String TAG = "HomeCloudService";
    // define all callback interface
    public static interface HomeCloudGetDownloadInfoOpertationListener {
        void onCompleted(ArrayList<FsInfo> list);

        void onFailed(int errcode, String message);
    }

    public static interface HomeCloudGetFileModifiedTimeOpertationListener {
        void onCompleted(String list);

        void onFailed(int errcode, String message);
    }

    // operation listener.you can define a listener to monitor the
    // operation process in this listener.
    public static interface HomeCloudDownloadOpertationListener {
        // download completed.
        void onDownloadCompleted();

        // download error code is error code,message is error info
        void onDownloadFailed(int errorcode, String message);

        // current pos is downloaded.
        void onDownloadProgress(long current);
    }

    public static interface HomeCloudUploadOperationListener {
        void onUploadCompleted(String transid);

        void onUploadFailed(int errorcode, String message, String transid,
                String fileCheckSum);

        void onUploadProgress(long current);

        // user can use this callback to save the homeCloud upload info
        void onSaveTaskInfo(String transid, String params);
    }

    /**
     * Handle returned to callers for one queued task. As an inner class it also keeps a reference
     * to the enclosing manager.
     */
    public class HomeCloudOperation {
        /**
         * Holds whichever task this handle controls, whether download, upload, modified-time or
         * download-info.
         */
        UserTasks homeCloudUpTasks;

        // user use this field to manage the upload\download tasks in
        // UserTaskManager
        UserTaskManager taskManager;

        private HomeCloudOperation(UserTaskManager taskManager,
                UserTasks homeCloudUpTasks) {
            this.homeCloudUpTasks = homeCloudUpTasks;
            this.taskManager = taskManager;
        }

        /**
         * Only an immediate cancel removes the task from the task manager; with false the call
         * does nothing.
         */
        public void cancel(boolean isImmdiate) {
            if (isImmdiate) {
                taskManager.removeTask(homeCloudUpTasks);
            }
        }
    }

    /**
     * When true, the operation entry points and the user-switch path in init write debug log
     * lines.
     */
    private boolean DBG = true;

    private AppToken mAppToken = null;

    private UserContext mUserContext = null;

    private ITaskMananger mUserTaskManager = null;

    private Context mContext = null;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static HomeCloudManager manager = null;

    /**
     * Filled by initAppContext; stays null if the package lookup fails or the feature is disabled.
     */
    public static String mVersionName = null;

    private HomeCloudManager() {
    }

    public static HomeCloudManager getInstance() {
        if (manager == null) {
            manager = new HomeCloudManager();
        }
        return manager;
    }

    /**
     * Reads under the same monitor that init and setUserContext use, so a caller never sees a
     * context while init is still replacing it.
     */
    public UserContext getUserContext() {
        synchronized (this) {
            return mUserContext;
        }
    }

    /**
     * When the feature is disabled the call is ignored, so even clearing to null has no effect.
     */
    public void setUserContext(UserContext userContext) {
        synchronized (this) {
            if (HcConstants.isEnable()) {
                mUserContext = userContext;
            }
        }
    }

    /**
     * Must be called before init, because init returns false while mContext is null.
     */
    public void initAppContext(Context context) {
        if (HcConstants.isEnable()) {
            mContext = context;
            mVersionName = getVersionName();
            SendLogHelper.getSendLogHelperInstance().init(mContext);
        }
    }

    public void onDestroy() {
        if (HcConstants.isEnable()) {
            TunnelConnectionManager.INSTANTCE.onDestroy();
        }
    }

    /**
     * Looks up this service's own package; on NameNotFoundException the stack trace is printed and
     * null is returned.
     */
    private String getVersionName() {
        String ver = null;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    CloudStorageService.PACKAGE_NAME, 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * True only when the feature is enabled and a user context exists; every operation method
     * checks this first.
     */
    public boolean isInited() {
        boolean isInit = HcConstants.isEnable() && getUserContext() != null;
        return isInit;
    }

    /**
     * Returns false if the feature is disabled, the context is missing, the user ID or token is
     * null or empty, or the token does not parse into a valid AppToken. Otherwise it returns true
     * after creating, replacing or refreshing the user context.
     */
    public boolean init(String userId, String token, Handler msgHandler) {
        if (!HcConstants.isEnable()) {
            Log.e(TAG, "init(), HcConstants.isEnable() is false");
            return false;
        }

        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "init(), mContext is null");
                return false;
            }
            if (userId == null || userId.length() == 0 || token == null
                    || token.length() == 0) {
                return false;
            }

            String mUserId = userId;
            mAppToken = AppToken.parse(token);

            // Handler.sendMessage sets msgHandler as the message target, so the handler receives
            // what=123 before init returns false. msgHandler must therefore be non-null on this
            // path.
            if (mAppToken == null || !mAppToken.isValid()) {
                Message message = Message.obtain(null,
                        123, null);
                msgHandler.sendMessage(message);
                return false;
            }

            // The password for the new UserContext comes from the parsed token, not from the
            // caller.
            String mPassWD = mAppToken.getPassWord();

            // First init: builds the context, takes its task manager for later operations, and
            // hands the raw token to the tunnel manager.
            if (mUserContext == null) {
                mUserContext = new UserContext(mContext, mUserId, mPassWD,
                        mAppToken);
                mUserContext.setToken(token);
                mUserContext.setmRemoteStorageServiceMessenger(msgHandler);
                mUserTaskManager = mUserContext.getTaskMananger();
                TunnelConnectionManager.INSTANTCE.setAppToken(token);
            } else {
                // Switching users: the old context and the tunnel connections are shut down before
                // a fresh context and task manager replace them. Tasks queued under the previous
                // user stay with the old manager.
                if (!mUserContext.getUserId().equals(mUserId)) {
                    if (DBG)
                        Log.d(TAG, "a new user...");
                    // This is a new user.
                    // previous context and clicent must be force disconnect;
                    getUserContext().exit();
                    TunnelConnectionManager.INSTANTCE.exit();
                    // setUserContext re-enters this object's monitor, which Java allows because
                    // intrinsic locks are reentrant.
                    setUserContext(null);
                    mUserContext = new UserContext(mContext, mUserId, mPassWD,
                            mAppToken);
                    mUserContext.setToken(token);
                    mUserContext.setmRemoteStorageServiceMessenger(msgHandler);
                    mUserTaskManager = mUserContext.getTaskMananger();
                    TunnelConnectionManager.INSTANTCE.setAppToken(token);
                    return true;
                } else {
                    // Same user: the tunnel always gets the latest token string, and the parsed
                    // AppToken is swapped only when it is not equal to the stored one.
                    TunnelConnectionManager.INSTANTCE.setAppToken(token);
                    if (!mUserContext.getAppToken().equals(mAppToken)) {
                        mUserContext.setAppToken(mAppToken);
                    }
                }
            }
            return true;
        }
    }

    // start download task.
    public HomeCloudOperation download(Context context, String hcDeviceId,
            File file, long size, String sourcePath, long taskId,
            HomeCloudDownloadOpertationListener opertationListener) {
        if (DBG)
            Log.d(TAG, "HomeCloudManager::download start");
        // Not initialised: the failure goes only to the listener with code 6004 and the caller
        // gets null, so callers must check the returned handle.
        if (!isInited()) {
            if (opertationListener != null) {
                opertationListener.onDownloadFailed(
                        6004,
                        "the connection has been canceled.");
            }
            return null;
        }

        HomeCloudOperation opertation = null;
        // get user task manager
        UserTaskManager manager = (UserTaskManager) mUserTaskManager;
        // The connection is resolved once, when the task is built, so the task keeps using this
        // connection even if the device's connection changes later.
        HcConnection hcConnection = mUserContext.getConnectionManager()
                .getHcConnection(hcDeviceId);
        UserTasks mDownloadTask = new Download(mUserContext, context, file,
                size, sourcePath, taskId, opertationListener, hcConnection);
        // The task is enqueued before the handle exists, so it may already be running by the time
        // the caller can cancel it.
        mUserTaskManager.addTask(mDownloadTask);
        opertation = new HomeCloudOperation(manager, mDownloadTask);
        return opertation;
    }

    // start put task.
    public HomeCloudOperation upload(String hcDeviceId, File file,
            String fileName, long fileSize, String fileType,
            long deviceFileVersion, String sourcePath, boolean isResume,
            String transid, String fileCheckSum,
            HomeCloudUploadOperationListener listener) {
        if (DBG)
            Log.d(TAG, "HomeCloudManager::upload start");
        // On the not-initialised path the caller's own transid and fileCheckSum are passed back
        // unchanged in onUploadFailed.
        if (!isInited()) {
            if (listener != null) {
                listener.onUploadFailed(6004,
                        "the connection has been canceled.", transid,
                        fileCheckSum);
            }
            return null;
        }

        HomeCloudOperation opertation = null;
        UserTaskManager manager = (UserTaskManager) mUserTaskManager;
        HcConnection hcConnection = mUserContext.getConnectionManager()
                .getHcConnection(hcDeviceId);
        // isResume, transid and fileCheckSum are forwarded unchanged to the Upload task, which
        // receives both the resume flag and the earlier transfer's ID and checksum.
        UserTasks mUploadTask = new Upload(mUserContext, file, fileName,
                fileSize, fileType, deviceFileVersion, sourcePath, isResume,
                transid, fileCheckSum, listener, hcConnection);
        mUserTaskManager.addTask(mUploadTask);

        opertation = new HomeCloudOperation(manager, mUploadTask);
        return opertation;
    }

    /**
     * Result arrives asynchronously as a single String in onCompleted; the return value only
     * allows cancelling.
     */
    public HomeCloudOperation getModifiedTime(String hcDeviceId,
            String fileId, boolean isDir, int sortType,
            HomeCloudGetFileModifiedTimeOpertationListener listener) {
        if (DBG)
            Log.d(TAG, "HomeCloudManager:getModifiedTime start");
        if (!isInited()) {
            if (listener != null) {
                listener.onFailed(6004,
                        "the connection has been canceled.");
            }
            return null;
        }
        HomeCloudOperation opertation = null;
        UserTaskManager manager = (UserTaskManager) mUserTaskManager;

        HcConnection hcConnection = mUserContext.getConnectionManager()
                .getHcConnection(hcDeviceId);
        UserTasks task = new GetFileLastModifiedTime(mUserContext,
                hcConnection, fileId, isDir, sortType, listener);
        mUserTaskManager.addTask(task);
        opertation = new HomeCloudOperation(manager, task);
        return opertation;
    }

    /**
     * The MsgObj is passed straight to the GetDownloadInfo task. Results come back through
     * onCompleted as a list of FsInfo.
     */
    public HomeCloudOperation getDownloadInfo(String hcDeviceId, MsgObj msg,
            HomeCloudGetDownloadInfoOpertationListener listener) {
        if (DBG)
            Log.d(TAG, "HomeCloudManager:getDownloadInfo start");
        if (!isInited()) {
            if (listener != null) {
                listener.onFailed(6004,
                        "the connection has been canceled.");
            }
            return null;
        }

        HomeCloudOperation opertation = null;
        UserTaskManager manager = (UserTaskManager) mUserTaskManager;
        HcConnection hcConnection = mUserContext.getConnectionManager()
                .getHcConnection(hcDeviceId);
        UserTasks task = new GetDownloadInfo(mUserContext, hcConnection, msg,
                listener);
        mUserTaskManager.addTask(task);
        opertation = new HomeCloudOperation(manager, task);
        return opertation;
    }
}
