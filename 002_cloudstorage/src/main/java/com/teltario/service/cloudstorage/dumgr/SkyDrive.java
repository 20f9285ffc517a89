/*
 * Queues and runs SkyDrive uploads and downloads one file at a time. Each request becomes a group
 * of per-file tasks. Groups are saved to SQLite, kept in either a normal queue or a Wi-Fi-only
 * queue, and reloaded by initDb. mCurTask is the single task being driven at any moment. Each
 * transfer step runs as an AsyncTask on the single-thread mIOTaskExecutor and reports back on the
 * main thread, where setStatus, startNewTask and removeGroupAndStartNewOne change the status, send
 * progress callbacks and advance the queues. Database reads and writes go through the
 * single-thread mAddTaskExecutor, so they run in the order they were queued.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveOperation;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.os.Handler;
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import org.json.JSONObject;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Implements the CloudBase hooks (upload, download, cancel, pause, resume, initDb, the
 * unfinished-task queries and the network and SD card events) for cloud type 4, the value
 * getCloudType returns.
 */
public class SkyDrive extends CloudBase  {
    private static final String TAG = "SkyDrive.java";
    /**
     * Guards the verbose log blocks; some error and state logs below are written whatever its
     * value.
     */
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Holds the same path that upload substitutes when the requested target folder id is "root".
     */
    private final static String HOME_FOLDER = "me/skydrive";


    /**
     * Holds the same error code text that updateDictionary matches before it retries a folder
     * create under a new name.
     */
    private final static String ERROR_CODE_ALREADY_EXIST     = "resource_already_exists";


    /**
     * Message ids whose add requests were cancelled while their group was still being built.
     * cancelTaskByMsgId writes it, download's background step reads it, and download's
     * onPostExecute removes ids. These run on different threads, hence the synchronized wrapper.
     */
    private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());


    /**
     * Group of tasks from one request. It carries the account token JSON, which each transfer step
     * parses again with createSkyDriveTokens. The token is saved as group_token and restored by
     * readTaskGroupFromDB, so a restored group can still authenticate.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String _token) {
            token = _token;
        }
    }

    /**
     * One file or folder transfer. parentPath links uploaded items to the folder task that creates
     * their remote parent. cached marks a download that was placed from the local cache.
     */
    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {

        public SkyDriveTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, SkyDrive.this.getCloudType(), group);
        }
        /**
         * Local parent directory of an upload source. updateDictionary compares it with a folder
         * task's srcPath to give that folder's direct children the new remote folder id as their
         * destination.
         */
        private String parentPath = null;
        /**
         * Set by executeDownLoadTask when a small file is copied from the cache; pause clears it
         * on the replacement copy it swaps in.
         */
        private boolean cached = false;


        @Override
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String path) {
            parentPath = path;
        }

        /**
         * Builds a new task with the same type and group and copies the fields one by one. msgObj,
         * replyto, copyDir and copyfile are assigned by reference, so the copy shares those
         * objects with the original. pause relies on this copy to give the current task a fresh
         * identity.
         */
        @Override
        protected Object clone() {
            SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(this.getTaskType(), this.getGroup());

            newTaskInfo.taskId = this.taskId;
            newTaskInfo.fileName = this.fileName;

            newTaskInfo.srcPath = this.srcPath;
            newTaskInfo.tmpPath = this.tmpPath;
            newTaskInfo.dstPath = this.dstPath;

            newTaskInfo.progress = this.progress;
            newTaskInfo.size = this.size;

            newTaskInfo.isDirectory = this.isDirectory;
            newTaskInfo.lastModifidTime = this.lastModifidTime;

            newTaskInfo.status = this.status;
            newTaskInfo.errorMsg = this.errorMsg;
            newTaskInfo.parentPath = this.parentPath;
            newTaskInfo.fileId = this.fileId;
            newTaskInfo.cached = this.cached;
            newTaskInfo.msgObj = this.msgObj;
            newTaskInfo.replyto = this.replyto;
            newTaskInfo.copyDir = this.copyDir;
            newTaskInfo.copyfile = this.copyfile;
            newTaskInfo.msgId = this.msgId;
            return newTaskInfo;
        }
    }


    /**
     * Runtime handle for one task's transfer. It pairs the task with its context and keeps the
     * in-flight AsyncTasks or upload operation so cancel and pause can stop them. A new handle is
     * created every time a task becomes mCurTask, so operation fields never carry over between
     * tasks.
     */
    class SkyDriveIOTask {
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;

        }

        public SkyDriveTaskInfoGroup getGroup() {
            // The group is always a SkyDriveTaskInfoGroup because every task here is built with
            // one.
            return (SkyDriveTaskInfoGroup)(SkyDriveTaskInfoGroup)taskInfo.getGroup();
        }

        /**
         * Returns the raw token JSON of the owning group; every transfer attempt parses it again,
         * so an updated token in the group takes effect on the next attempt.
         */
        public String getGroupToken() {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex() {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize() {
            return getGroup().getProgressSize();
        }

        /**
         * Records a status change, persists it and, when sendCallback is true, reports it to the
         * requester. Status 2 is final. Once isCancel is true, every later call returns at once,
         * so a late success or error handler cannot revive a cancelled task.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus end ------");
            }

            // The check reads the status before this call changes it, so cancel's own setStatus(2)
            // still goes through when the task was not yet cancelled.
            if (isCancel()) {
                return;
            }

            // Only a real change is stored and persisted. A repeat of the same status is dropped,
            // apart from the paused case handled in the else branch.
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);

                // Persistence is queued on mAddTaskExecutor behind earlier database work.
                // updateTaskStatus reads taskInfo.status when it runs, not newState, so it stores
                // whatever status the task holds by then.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(SkyDriveIOTask.this, newState);
                    }
                });

                // Callers pass false for silent changes, such as the retry path that sets status 6
                // and then calls resume.
                if (sendCallback) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else {
                // a repeated pause still notifies the caller
                if (taskInfo.getStatus() == 3) {
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        /**
         * Status 2 is what every cancel check in this class tests.
         */
        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }
        /**
         * Status 3 is what every pause check in this class tests. Restored or newly queued tasks
         * with it are announced rather than started.
         */
        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }
        /**
         * Delegates to the task, so the meaning of running is decided by TaskInfo and not by which
         * operation fields are set.
         */
        boolean isRunning() {
            return taskInfo.isRunning();
        }
        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }
        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        /**
         * Stops the work in flight and marks the task cancelled. Operations are stopped only while
         * isRunning is true, but the cancelled status is set either way. Each stopped field is
         * nulled, so a second cancel does not touch those operations again.
         */
        void cancel() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] cancel end ------");
            }

            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        // cancel(true) interrupts the AsyncTask's worker thread. Android then
                        // calls onCancelled instead of onPostExecute, so the normal completion
                        // handlers of that step do not run.
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        // The Live upload operation has its own cancel. Any listener runnable that
                        // still arrives afterwards returns, because it checks isCancel before
                        // touching the task.
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            // Sent even when nothing was running, so a task that is only queued is also reported
            // and stored as cancelled.
            setStatus(2, true);
        }

        /**
         * Works like cancel but also acts when status is 0, and it sets status 3 only inside that
         * condition. A task in any other state that is not running is left unchanged and gets no
         * callback.
         */
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] pause start ------");
                Log.d(TAG, "  time=" + System.currentTimeMillis());
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] pause end ------");
            }

            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
                // Set after the operations are stopped, so any completion handler that still runs
                // finds isPause true and returns without advancing the queue.
                setStatus(3, true);
            }
        }
        /**
         * Only announces status 4. Starting the transfer is left to the caller, as resume(String)
         * does right after with executeTask.
         */
        void resume() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] resume start ------");
                Log.d(TAG, "  time=" + System.currentTimeMillis());
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] resume end ------");
            }
            // A cancelled task cannot be resumed; setStatus would refuse the change anyway, and
            // returning early also skips the callback.
            if (isCancel()) {
                return;
            }
            setStatus(4, true);


        }

        SkyDriveTaskInfo taskInfo = null;
        Context context = null;

        /**
         * Set by executeUploadFile from uploadAsync and cleared inside the listener's main-thread
         * runnables.
         */
        LiveOperation uploadOperation = null;
        /**
         * The network download created in executeDownloadFile; cleared in its onPostExecute.
         */
        AsyncTask<Void, Long, Boolean> downloadOperation = null;
        /**
         * The cache-to-destination copy created in executeCopyTask.
         */
        AsyncTask<Void, Long, Boolean> copyOperation = null;

        /**
         * The quota check that executeUploadTask runs before the file is sent.
         */
        AsyncTask<Void, Long, Boolean> executeUploadOperation = null;
        /**
         * The checksum check on a large cached file, created in executeDownLoad.
         */
        AsyncTask<Void, Long, Boolean> executeDownloadOperation = null;
    }

    /**
     * The one task that is being transferred or waiting to resume. It is replaced whenever a queue
     * advances and set to null when both queues are empty.
     */
    private SkyDriveIOTask mCurTask;

    /**
     * Groups with any net type other than 1, taken in order from index 0.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Groups with net type 1. They start only while Wi-Fi is connected, and each queue falls back
     * to the other one when it is empty.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;
    /**
     * Single worker thread for building groups and for every database write, so those run in
     * submission order and never overlap.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * Single worker thread for transfer steps, so only one step body runs at a time. pause
     * replaces this executor after shutdownNow.
     */
    private ExecutorService mIOTaskExecutor;

    /**
     * Stays null until initDb. Every database helper below does nothing while it is null.
     */
    private DBProvider mDBProvider;

    /**
     * Two separate single-thread executors let database work go on while a transfer step is
     * blocked on the network.
     */
    public SkyDrive() {

        super(false, false);
        mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
        mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Value stamped on every group and task made here as their storage type. The cache lookups and
     * cache writes receive it too.
     */
    @Override
    public int getCloudType() {
        return 4;
    }

    /**
     * Only records the id. download checks the list before and after expanding the remote files,
     * and drops the group when the id is found.
     */
    @Override
    void cancelTaskByMsgId(String msgId)
    {
        Log.d(TAG, "addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

    /**
     * Looks for a message id among the current task of each group only, normal queue first and
     * then the Wi-Fi queue. Other tasks in a group are never matched, and null is returned when
     * nothing matches.
     */
    @Override
    TaskInfo getTaskId(Context context,String msgId){
        if(mTaskInfoGroupsList != null){
            if(DBG){
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }
            for(int i=0; i<mTaskInfoGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if(DBG){
                    Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                // msgId is dereferenced here, so a null id throws instead of returning null.
                if(msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }

            }
        }
        if(mOnlyWifiGroupsList != null){
            if(DBG){
                Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            for(int i=0; i<mOnlyWifiGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if(DBG){
                    Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                if(msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }

            }
        }
        return null;
    }
    /**
     * Sends one callback per queued group, describing its current task with its saved progress;
     * normal groups are sent first.
     */
    @Override
    void onGetUnfinishTask(Context context){
        if(mTaskInfoGroupsList != null){
            if(DBG){
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }
            for(int i=0; i<mTaskInfoGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                // The task's own progress field is sent, so a restored task reports the progress
                // read back from the database.
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if(mOnlyWifiGroupsList != null){
            if(DBG){
                Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }
            for(int i=0; i<mOnlyWifiGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Replies with one entry per queued group describing its current task. The array is sized for
     * both queues. Normal groups fill it from index 0, and Wi-Fi groups follow at an offset of
     * taskInfoLen. With two normal groups and one Wi-Fi group, the Wi-Fi entry lands at index 2.
     */
    @Override
    void onQueryUnfinishTask(Context context,Message msg){

        Bundle msg_data = msg.getData();
        // The class loader must be set before getParcelable so the MsgObj parcelable can be
        // recreated from the bundle.
        msg_data.setClassLoader(MsgObj.class.getClassLoader());

        MsgObj msgObj = (MsgObj) msg_data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        }
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen+onlyWifiLen;
        // With no groups the reply still goes out, but without an unfinished-task array.
        if(len > 0) {
            if(DBG){
                Log.d(TAG, "onQueryUnfinishTask len:" + len);
            }
            MsgObj.UnFinishTaskObj unFinishTasks[] = new MsgObj.UnFinishTaskObj[len];
            for(int i=0; i<mTaskInfoGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                // Each entry copies fields of the current task and of its group, so the reply is a
                // snapshot and later task changes do not affect it.
                unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                unFinishTasks[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unFinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                unFinishTasks[i].setFileName(mCurTaskInfo.fileName);
                unFinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                unFinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                unFinishTasks[i].setProgress(mCurTaskInfo.progress);
                unFinishTasks[i].setSize(mCurTaskInfo.size);
                unFinishTasks[i].setStatus(mCurTaskInfo.status);
                unFinishTasks[i].setErrCode(mCurTaskInfo.errorCode);
                unFinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                unFinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                unFinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                unFinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }
            for(int i=0; i<mOnlyWifiGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                unFinishTasks[taskInfoLen+i] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[taskInfoLen+i].setStorageType(mCurTaskInfo.storageType);
                unFinishTasks[taskInfoLen+i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unFinishTasks[taskInfoLen+i].setTaskId(mCurTaskInfo.taskId);
                unFinishTasks[taskInfoLen+i].setFileName(mCurTaskInfo.fileName);
                unFinishTasks[taskInfoLen+i].setSrcPath(mCurTaskInfo.srcPath);
                unFinishTasks[taskInfoLen+i].setDestPath(mCurTaskInfo.dstPath);
                unFinishTasks[taskInfoLen+i].setProgress(mCurTaskInfo.progress);
                unFinishTasks[taskInfoLen+i].setSize(mCurTaskInfo.size);
                unFinishTasks[taskInfoLen+i].setStatus(mCurTaskInfo.status);
                unFinishTasks[taskInfoLen+i].setErrCode(mCurTaskInfo.errorCode);
                unFinishTasks[taskInfoLen+i].setErrMsg(mCurTaskInfo.errorMsg);
                unFinishTasks[taskInfoLen+i].setTaskType(mCurTaskInfo.taskType);
                unFinishTasks[taskInfoLen+i].setMsgId(mCurTaskInfo.msgId);
                unFinishTasks[taskInfoLen+i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }
            msgObj.setUnFinishTasks(unFinishTasks);
        }

        // The reply goes to the Messenger taken from the request's replyTo.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    /**
     * Resends the current task's progress so a notification can be redrawn. Nothing is sent when
     * no task is current.
     */
    @Override
    void onUpdateNotificationBar(Context context){
        if(mCurTask != null) {
            if(DBG){
                Log.d(TAG, "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the database provider and restores the saved groups. Later calls only
     * announce a paused current task again, so a client that asks again learns of it.
     */
    @Override
    void initDb(Context context, Handler cfsMessenger) {
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }
        // Created before the restore starts, because readTaskGroupFromDB and every other database
        // helper return early while mDBProvider is null.
        mDBProvider = new DBProvider(context);
        // Reading runs on mAddTaskExecutor, so it follows any database writes already queued
        // there. onPostExecute then applies the result on the main thread.
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... unused) {
                return readTaskGroupFromDB(context);
            }

            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {
                if (result != null && result.size() > 0) {
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Queue emptiness is sampled before the restored groups are added, so a
                    // restore only starts a transfer when that queue had nothing of its own. The
                    // normal queue is tried before the Wi-Fi queue.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    addToGroupList(result);
                    // Drops restored groups whose account has since left the device before a task
                    // is picked to run. As it removes groups, the lists it shrinks are the ones
                    // read just below.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A task saved as paused (status 3) is announced as paused, not run.
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        SkyDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }

            }
        }.executeOnExecutor(mAddTaskExecutor, new Void[0]);

    }

    /**
     * Splits groups by net type and keeps their read order within each queue.
     */
    private void addToGroupList(ArrayList<SkyDriveTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            SkyDriveTaskInfoGroup curTaskInfoGroup = result.get(i);
            // net type 1: Wi-Fi only
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Dispatches by task type: 1 runs an upload and 0 a download; any other type does nothing. A
     * Wi-Fi-only group runs only while Wi-Fi is connected. Otherwise the task is left as it is,
     * and a toast appears only when isShowToast is true. Exceptions thrown while starting are
     * caught and dropped.
     */
    private void executeTask(SkyDriveIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeTask] start ------");
            Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("SkyDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("SkyDrive.java", "----- [executeTask] end ------");
        }
        try {
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Validates the request, then expands the local files into a new group on mAddTaskExecutor,
     * saves it and queues it. The first transfer step starts in onPostExecute on the main thread.
     * Any failed check replies through sendOnAddTaskError with code 5, and no group is created.
     */
    @Override
    void upload(final Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        // The checks run in order and the first failure replies. A null msgObj is passed through
        // to the error reply as it is.
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
        } else if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
        } else {
            final String tokenString = (String) msgObj.getStorageObj().getAccount();
            // The token JSON is parsed here only to reject bad input early. The group stores the
            // raw string, and every transfer step parses it again.
            Object[] tokens = createSkyDriveTokens(tokenString);
            if (tokens == null) {
                Log.e("SkyDrive.java", "tokens == null");
				sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            } else if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
                Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
                sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            } else if (msgObj.getFileObjPath() == null) {
                Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
				sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getStorageObj().getStorageName() == null
                    || msgObj.getStorageObj().getStorageName().length() == 0) {
                Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null ||" + "msgObj.getStorageObj().getStorageName().length() == 0");
				sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else {
                AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
                    protected SkyDriveTaskInfoGroup doInBackground(Void... unused) {
                        String topDstDir = msgObj.getFileObjPath().getFileId();
                        // Top-level items get this path as their remote parent instead of the
                        // literal id.
                        if ("root".equals(topDstDir)) {
                            topDstDir = "me/skydrive";
                        }
                        // A new group id is generated per request, so two identical requests
                        // become two independent groups.
                        SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                        newGroup.setAppName(msgObj.getAppName());
                        newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                        newGroup.setNetType(msgObj.getNetType());
                        newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                        if (DBG) {
                            Log.d("SkyDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                                    + ", isShowNotification:" + msgObj.isShowNotificationBar()
                                    + ", msgObj.getNetType():" + msgObj.getNetType());
                        }
                        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                        MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                        // Expands the selected files, including folder contents unless the request
                        // says they are already expanded. Each resulting file or directory becomes
                        // one upload task.
                        ExpandLocalFile.ExpandLocalFilesInfo expandFilesInfo = ExpandLocalFile.expandLocalFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                        String msgId = msgObj.getMsgId();
                        // Parent directory of the first expanded item. Items that share it are
                        // treated as top level and get topDstDir as their destination. Deeper
                        // items keep a null dstPath until updateDictionary gives them the id of
                        // their newly created remote folder.
                        String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                        for (File file : expandFilesInfo.expandfiles) {
                            SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(1, newGroup);
                            taskInfo.setFileName(file.getName());
                            taskInfo.setSrcPath(file.getAbsolutePath());
                            taskInfo.setDirectory(file.isDirectory());
                            taskInfo.setParentPath(file.getParent());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setCopyDir(targetfile);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setReplyto(replyto);
                            if (taskInfo.getParentPath().equals(topFileParentPath)) {
                                taskInfo.setDstPath(topDstDir);
                            }
                            // For a directory, File.length is what the file system reports for it;
                            // no upload bytes are sent for directories.
                            taskInfo.setSize(file.length());
                            // The upload steps in this class do not read tmpPath, but the value is
                            // still saved in the task row.
                            taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                            newGroup.addTask(taskInfo);
                        }
                        if (newGroup.getCount() > 0) {
                            // Only the first item's source path is checked for a removed SD card.
                            if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                                Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                                return null;
                            }
                            // Points the group at its first task, so currentTask is the right one
                            // when the group is saved and queued.
                            newGroup.moveToFrist();
                            newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                            // Task rows are written before the group row. readTaskGroupFromDB
                            // deletes any group row that has no task rows, so this order matters
                            // if the process stops in between.
                            writeTaskToDB(newGroup);
                            writeGroupToDB(newGroup);
                            return newGroup;
                        }
                        return null;
                    }

                    protected void onPostExecute(SkyDriveTaskInfoGroup result) {
                        // A null result covers both an empty expansion and a removed SD card; both
                        // are reported with code 999.
                        if (result == null) {
                            Log.e("SkyDrive.java", "upload, result is null");
                            sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                        } else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                        } else {
                            // Sampled before the add. Because the size checks below run after the
                            // add, bShouldRun can only start a normal group and
                            // bShouldRun_onlyWifi only a Wi-Fi group. For example, with an empty
                            // normal queue and nothing running, a net type 1 group leaves
                            // mTaskInfoGroupsList empty, so the first branch fails and the Wi-Fi
                            // branch starts it.
                            boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                            boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                            Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            if (result.getNetType() == 1) {
                                mOnlyWifiGroupsList.add(result);
                            } else {
                                mTaskInfoGroupsList.add(result);
                            }
                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                                mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                                Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                // A group that is already paused becomes current, but it is only
                                // announced, not started.
                                if (!mCurTask.isPause()) {
                                    executeUploadTask(mCurTask);
                                } else {
                                    mCurTask.setStatus(3, true);
                                }
                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                                mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                                Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    // A Wi-Fi-only group queued without Wi-Fi stays current but
                                    // idle until executeTask runs again, for example from
                                    // onNetworkConnection.
                                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                        executeUploadTask(mCurTask);
                                    } else {
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }
                                } else {
                                    mCurTask.setStatus(3, true);
                                }
                            } else {
                                Log.d("SkyDrive.java", "upload add new task");
                                // Status 7 is sent for a group that is queued without being
                                // started.
                                sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                                // Adding a request also retries an errored current task and
                                // announces a paused one again.
                                if (mCurTask != null && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                };
                // Group building shares mAddTaskExecutor with database writes, so it runs after
                // earlier saves and deletions have finished.
                addTask.executeOnExecutor(mAddTaskExecutor, new Void[0]);
            }
        }
    }

    /**
     * Moves a finished temp download into place on mIOTaskExecutor. If the destination exists,
     * getNextAvailableFileName is applied repeatedly until a free name is found. The request's
     * file entry with the same file id is then renamed to match, so the reply reports the name
     * that was actually written.
     */
    private void executeMoveTask(final SkyDriveIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>(){
            private File destFile;
            private String errorString;
            private int errorCode;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    // The request's FileObj array is changed in place and stored back on the task,
                    // so other holders of the same array see the new name too.
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj fileObj:copyFileObj) {
                            if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                // dstPath is updated before the move is attempted, so the task names the chosen
                // path even when the move then fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // renameTo is tried first because it moves the file without copying any bytes when
                // both paths are on the same file system.
                boolean renameSuccess = oriFile.renameTo(destFile);
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:" + renameSuccess);
                if (!renameSuccess) {
                    // rename fails across file systems, fall back to copying
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess) {
                        return true;
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("SkyDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A task that was cancelled or paused in the meantime reports nothing and does not
                // advance the queue.
                if (!task.isCancel() && !task.isPause()) {
                    if (DBG) Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                    if (result) {
                        // Records the new file in the download cache under the task id and file
                        // id, with its size, modified time and storage type. The name passed is
                        // the one the task holds before destFile's name is set on the next line.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                                task.taskInfo.getFileId(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(),
                                task.taskInfo.getStorageType(),task.taskInfo.getFileName());
                        task.taskInfo.setFileName(destFile.getName());
                        // Status 5 marks the file done. startNewTask then runs the group's next
                        // task or retires the group.
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        // A failed move is reported with code 206 and leaves the group queued on
                        // this task.
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

  /**
   * Places a cached copy of a download at its destination instead of downloading it. It checks
   * free space and picks a free name as executeMoveTask does. It then tries renameTo and falls
   * back to a byte copy with progress only if the rename fails.
   */
  private void executeCopyTask(final SkyDriveIOTask task, final String cachePath)
  {
    task.copyOperation = new AsyncTask<Void, Long, Boolean>()
    {
      private int errorCode;
      private String errorString;
      @Override
      protected Boolean doInBackground(Void... params)
      {
        long currentAvailableSize = 0L;
        long sizeToMove = 0L;
        boolean ret = false;
        // The size is shifted right by 10, turning bytes into KiB, before it is compared with
        // getAvailSpace. For a 5,000,000-byte file that gives 4882.
        sizeToMove = task.taskInfo.size >> 10;
        currentAvailableSize = getAvailSpace(task.context, task.taskInfo.dstPath);
        if (sizeToMove > currentAvailableSize)
        {
          Log.e("SkyDrive.java", "executeCopyTask insufficient storage");
          errorCode = 3;
          errorString = "insufficient storage";
          return ret;
        }
        File srcFile = new File(cachePath);
        File dstFile = new File(task.taskInfo.getDstPath());
        if (dstFile.exists())
        {
          dstFile = new File((FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath())));
          while (dstFile.exists())
          {
            dstFile = new File((FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath())));
          }
          
          Log.d("SkyDrive.java", "executeMoveTask dstFile.getName():"+dstFile.getName());
          // Renames the request's file entry in the same way as executeMoveTask.
          MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
          if(copyFileObj!=null){
            for(MsgObj.FileObj fileObj:copyFileObj){
                if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                  if(DBG)
                    Log.d("SkyDrive.java", "executeMoveTask equals");
                    fileObj.setFileName(dstFile.getName());
                }
            }
            task.taskInfo.setCopyfile(copyFileObj);
          }
        }
        task.taskInfo.setDstPath(dstFile.getAbsolutePath());
        // The task's file name follows the chosen destination name before any bytes are copied.
        task.taskInfo.setFileName(dstFile.getName());
        
        // A successful rename moves the cached file itself, so afterwards the file is no longer at
        // cachePath.
        boolean renameSuccess = srcFile.renameTo(dstFile);
        if(DBG)Log.d("SkyDrive.java", "executeCopyTask renameSuccess:"+renameSuccess);
        if(renameSuccess){
          ret = true;
          return ret;
        }
        
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try
        {
          inBuff = new BufferedInputStream(new FileInputStream(srcFile));
          outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

          // A 4 KiB buffer is used; after each chunk the running total and the file length are
          // published as progress.
          byte[] b = new byte[4 * 1024];
          long process = 0L;
          int len;
          long total = srcFile.length();
          // The loop also stops when the AsyncTask is cancelled by pause or cancel.
          while ((len = inBuff.read(b)) != -1 && !isCancelled())
          {
            outBuff.write(b, 0, len);
            process += len;
            publishProgress(new Long[] { Long.valueOf(process), Long.valueOf(total) });
          }
          outBuff.flush();
          ret = true;
        }
        catch (FileNotFoundException e)
        {
          Log.e("SkyDrive.java", e.toString());
          errorCode = 104;
          errorString = e.getMessage();
        }
        catch (IOException e)
        {
          Log.e("SkyDrive.java", e.toString());
          errorCode = 206;
          errorString = e.getMessage();
        }catch(Exception e){
          Log.e("SkyDrive.java", e.toString());
          errorCode = 999;
          errorString = e.getMessage();
        }
        finally
        {
          if (inBuff != null)
          {
            try
            {
              inBuff.close();
            }
            catch (Exception e)
            {
            
            }
          }
          if (outBuff != null)
          {
            try
            {
              outBuff.close();
            }
            catch (Exception e)
            {
            
            }
          }
        }
        return ret;
      }
      
      private long curProcess = 0L;
      
      private long lastProcess = 0L;
      
      @Override
      protected void onProgressUpdate(Long... values)
      {
        // Progress is ignored once the task is paused or cancelled, so no report follows the
        // status change.
        if (task.isCancel() || task.isPause())
          return;
        curProcess = values[0];
        task.taskInfo.progress = curProcess;
        // Progress is reported when it has moved more than 1% of the total, or more than 512 KiB
        // (512 << 10 = 524,288 bytes), since the last report. For a 10,000,000-byte file, 1% is
        // 100,000 bytes, so that rule fires first. From 52,428,800 bytes up, the 512 KiB rule
        // fires first.
        if((curProcess - lastProcess) > (values[1] * 0.01)||(curProcess - lastProcess)>(512L << 10)){
          sendOnTaskProcess(task.taskInfo, values[1], curProcess);
          lastProcess = curProcess;
        }
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
        if (DBG)
        {
          Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
          Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
          Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
          Log.d("SkyDrive.java", "  cachePath = " + cachePath);
          Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
          Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
        }
        // Cleared before the status check, so a later pause or cancel does not try to stop a copy
        // that has already finished.
        task.copyOperation = null;
        if (task.isCancel() || task.isPause())
          return;
        if (result)
        {
          // A final full report is sent because the throttle may have skipped the last chunks.
          sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
          task.setStatus(5, true);
          startNewTask(task);
        }
        else
        {
          task.taskInfo.setErrorCode(errorCode);
          task.taskInfo.setErrorMsg(errorString);
          task.setStatus(6, true);
        }
      }
    };
    task.copyOperation.executeOnExecutor(mIOTaskExecutor, new Void[0]);
  }

  /**
   * Starts one download task. It builds a Live Connect client from the group's tokens, checks the
   * destination and handles folders locally. For files it chooses between the download cache and a
   * network download.
   */
  private void executeDownLoadTask(SkyDriveIOTask task)
  {
    // The array slots are used by position: 0 is the access token, 1 the expiry Date and 2 the
    // refresh token, as createSkyDriveTokens builds them.
    Object[] tokens = createSkyDriveTokens(task.getGroupToken());
    LiveAuthClient authClient = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
    authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
    authClient.getSession().setAccessToken((String) tokens[0]);
    authClient.getSession().setExpiresIn((Date) tokens[1]);
    authClient.getSession().setRefreshToken((String) tokens[2]);

    LiveConnectSession session = authClient.getSession();
    LiveConnectClient connectClient = new LiveConnectClient(session);
    if (DBG)
    {
      Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
      Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
      Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
      Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
      Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
      Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
      Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
      Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
      Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
      Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");
    }
    // A missing destination is reported with code 104, and the whole group is dropped so the next
    // group starts.
    if (task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0)
    {
      task.taskInfo.setErrorCode(104);
      task.setStatus(6, true);
      removeGroupAndStartNewOne(task.getGroup());
      return;
    }
    if (isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath()))
    {
      Log.e("SkyDrive.java", "executeDownLoadTask, external sdcard is Removed!");
      // When the destination's SD card is gone, the task is reported as cancelled (status 2) and
      // its group is dropped.
      sendOnTaskStateChanged(task.taskInfo, 2);
      removeGroupAndStartNewOne(task.getGroup());
      return;
    }
    File file = new File(task.taskInfo.getDstPath());
    String parentPath = file.getParent();
    File parentFile = new File(parentPath);
    // Parent folders are created first, because both the temp file and the final file are written
    // in that directory.
    if (!parentFile.exists())
      parentFile.mkdirs();

    // A folder task downloads nothing. It creates the local directory, whether or not mkdirs
    // succeeds, marks itself done and moves on.
    if (task.taskInfo.isDirectory())
    {
      if (DBG)
      {
        Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
        Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        Log.d("SkyDrive.java", "  file.exists() = " + file.exists());
        Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
      }
      if (!file.exists())
      {
        boolean isSuccess = file.mkdirs();
        if(DBG) {
          Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
        }
      }else {
        if(DBG) {
          Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
        }
      }
      task.setStatus(5, true);
      startNewTask(task);
      return;
    }
    // Status 1 is announced before the cache lookup and before any file or network I/O.
    task.setStatus(1, true);

    // Checked again in case the task was paused or cancelled while the status was being set.
    if ((task.isCancel()) || (task.isPause()))
      return;
    // Cache entries are looked up by file id, last-modified time and storage type, so a remote
    // file changed since it was cached misses the cache.
    CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
    if (cacheData == null)
    {
      Log.d("SkyDrive.java", "cacheData == null, begin to download");
      executeDownloadFile(task, connectClient);
    }
    else
    {
      if (DBG)
      {
        Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
        Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
        Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
        if (cacheData.cachePath != null)
          Log.d("SkyDrive.java", "  File exist =" + new File(cacheData.cachePath).exists());
        Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
      }

      // Large files verify the cached copy's checksum before reusing it
      if (task.taskInfo.size > 20971520L)
      {
        // 20971520 bytes is 20 MiB (20 × 1024 × 1024); a file of exactly that size takes the
        // unchecked branch.
        executeDownLoad(task, connectClient, cacheData);
      }
      else
      {
        // A smaller file reuses the cache file as long as it exists; otherwise it is downloaded.
        if ((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists()))
        {
          task.taskInfo.cached = true;
          executeCopyTask(task, cacheData.cachePath);
        }
        else
        {
          executeDownloadFile(task, connectClient);
        }
      }
    }
  }

  /**
   * Verifies a large cached file before reusing it. On mIOTaskExecutor the file is hashed with
   * SHA-512, and the hex string is compared with cacheData.md5. A match copies from the cache. A
   * mismatch, a missing file or a hashing error downloads from the network instead.
   */
  private void executeDownLoad(final SkyDriveIOTask task, final LiveConnectClient connectClient, final CacheData cacheData)
  {
    task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>()
    {
      @Override
      protected Boolean doInBackground(Void... params)
      {
        if ((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists()))
        {
          Log.d("SkyDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
          DigestInputStream dis = null;
          MessageDigest md = null;
          String md5 = null;
          try
          {
            md = MessageDigest.getInstance("SHA-512");
            dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
            byte[] buff = new byte[256 * 1024];
            // DigestInputStream updates the hash as a side effect of each read, so the empty loop
            // body is enough. The 256 KiB buffer keeps the number of reads low.
            while (dis.read(buff) > 0 && !isCancelled())
            {
              // update hash
            }
            md = dis.getMessageDigest();
            byte[] checksum = md.digest();
            md5 = byteArrayToHex(checksum);
            if (DBG) Log.d("SkyDrive.java", "md5:" + md5);
          }
          catch (NoSuchAlgorithmException e)
          {
            Log.e("SkyDrive.java", e.toString());
          }
          catch (IOException e)
          {
            Log.e("SkyDrive.java", e.toString());
          }catch (Exception e)
          {
            Log.e("SkyDrive.java", e.toString());
          }
          finally
          {
            try{
              dis.close();
            }catch(Exception e){
              
            }
          }
          // An empty stored hash never matches, so it always leads to a download.
          if ((cacheData.md5 != null) && (cacheData.md5.length() > 0) && cacheData.md5.equals(md5))
          {
            return true;
          }
        }
        return false;
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
        if (DBG)
          Log.d("SkyDrive.java", "executeDownLoad result:" + result);
        // Cleared first, so pause and cancel no longer target a check that has finished.
        task.executeDownloadOperation = null;
        if (task.isCancel() || task.isPause())
          return;
        
        if (result)
        {
          executeCopyTask(task, cacheData.cachePath);
        }
        else
          executeDownloadFile(task, connectClient);
      }
    };

    task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor, new Void[0]);
  }

    // Execute download and return success (true) or failed (false)
    private void executeDownloadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient)
    {
        // The temp path is the time-stamped .tmp name set in download. The file stays between
        // attempts, so a retry can continue from its length.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
		if(DBG) {
			Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d("SkyDrive.java", "  time = " + System.currentTimeMillis());
			Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
			Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.fileId);
			Log.d("SkyDrive.java", "  url = " + task.taskInfo.getSrcPath());
			Log.d("SkyDrive.java", "  progress = " + task.taskInfo.getProgress());
			Log.d("SkyDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}
        final String fileName = task.taskInfo.getFileName();
        Log.d("SkyDrive.java", "executeDownloadFile fileName = " + fileName);

        // errorCode starts at 999, so a failure that never sets a specific code still reports one,
        // and that code counts as retryable.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                InputStream in = null;
                RandomAccessFile rf = null;
                long total = 0;
                long progress = 0;
                try {
                    if(DBG) Log.d("SkyDrive.java", "downloadOperation doInBackground start");
                    // Mode "rw" opens or creates the temp file without truncating it, so bytes
                    // from earlier attempts are kept.
                    rf = new RandomAccessFile(constTmpFile, "rw");

                    // Resuming applies while tryCounter is at most 3. Past that the offset is 0,
                    // so a manual resume after the fourth failed attempt requests the file from
                    // the start.
                    if(task.taskInfo.tryCounter <= 3) {
                        // Resume from the end of the partially downloaded temp file
                        progress = rf.length();
                    	rf.seek(progress);
                    	if(DBG) Log.d("SkyDrive.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                    }else {
                    	progress = 0;
                    	if(DBG) Log.d("SkyDrive.java", "downloadOperation download from scratch");
                    }

                    // Only the bytes still missing are checked against free space, in KiB. A
                    // 10,240,000-byte file with 4,096,000 bytes already on disk needs 6,000 KiB.
                    long diffSize = task.taskInfo.size - progress;
                    diffSize = (diffSize >> 10);

                    long availableSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
                    if(diffSize > availableSpace) {
                    	Log.e("SkyDrive.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorMessage = "insufficient storage";
                        return false;
                    }

                    // The resume offset is passed along so only the remaining bytes are requested.
                    LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(), progress);
                    if(DBG) Log.d("SkyDrive.java", "operation.getContentLength() : " + operation.getContentLength());
                    in = operation.getStream();
                    if (in != null) {
                        // total starts at the offset, so reported progress includes the bytes
                        // already on disk.
                        if(progress != 0) {
                        	total = progress;
                        }
                        int DOWNLOAD_SIZE = 10240;
                        byte[] buf = new byte[DOWNLOAD_SIZE];
                        int nRead = 0;

                        // Reads in 10 KiB chunks and checks isCancelled after each write, so pause
                        // and cancel take effect within one chunk.
                        while((nRead = in.read(buf, 0, buf.length)) != -1) {
                            rf.write(buf, 0, nRead);
                            total += nRead;
                            publishProgress(total, task.taskInfo.size);
                            if (isCancelled())
                                return false;
                        }
                        if(DBG) Log.d("SkyDrive.java", "nRead:" + nRead + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size + ",total:" + total);
                        result = true;
                    }
                    else
						if(DBG) Log.d("SkyDrive.java", "downloadOperation - inputStream is null");

                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    try{
                    	// The exception message may be the service's JSON error, whose code is
                    	// mapped with transformErrorCode. A message that is not JSON leaves
                    	// errorCode at 206.
                    	JSONObject jsonobject = new JSONObject(e.getMessage());
                    	if(jsonobject.has("error")){
                    		JSONObject error = jsonobject.optJSONObject("error");
                            if(DBG) Log.d("SkyDrive.java", "downloadOperation error:" + error);
			        		if(error != null){
				        		errorMessage = error.optString("message");
				        		String code = error.optString("code");
				        		
				        		if(DBG) Log.d("SkyDrive.java", "downloadOperation code:" + code + " message:" + errorMessage);
				        		errorCode = transformErrorCode(code);
			        		}else {
			        			if(DBG) Log.d("SkyDrive.java", "downloadOperation error == null");
			        		}
                    	}
                    }catch(Exception ex) {
                    	errorCode = 206;
                    }

                } catch (FileNotFoundException e) {
                    Log.e("SkyDrive.java", e.toString());
                    // FileNotFoundException maps to 201, which isRemovedByErrorCode treats as
                    // fatal for the group.
                    errorCode = 201;
                    errorMessage = e.getMessage();
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    // Other I/O errors map to 206, which isRemovedByErrorCode treats as retryable.
                    errorCode = 206;
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e1) {
                        }
                    }
                    if (rf != null) {
                        try {
                        	rf.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                if(DBG) Log.d("SkyDrive.java", "downloadOperation doInBackground return at " + System.currentTimeMillis());
                return result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                Log.d("SkyDrive.java", "downloadOperation onCancelled at " + System.currentTimeMillis());
                // onCancelled runs instead of onPostExecute after cancel(true), so this is where
                // the retry counter is reset for the next attempt.
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            private long lastprocess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if(task.isCancel() || task.isPause()) {
                    return;
                }

                long curProcess = values[0];
                long totalSize = values[1];

                task.taskInfo.progress = curProcess;
                // mCurTask is written too; it is the same object as task unless the current task
                // has been replaced meanwhile.
                mCurTask.taskInfo.progress = curProcess;

                // Send callback Process will consumes the time, so we deside chunk size.
                // Too large chunk size will wait for others requests a lot of time.
                // Too small chunk size will generate lots of callbacks, and wait for others requests.
                // So we set a chunk size.
                if ((curProcess - lastprocess > totalSize * 0.01) || (curProcess - lastprocess > 2048 * 256)) {
                    sendOnTaskProcess(task.taskInfo, totalSize, curProcess);
                    lastprocess = curProcess;
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
            	if(DBG) Log.d("SkyDrive.java", "downloadOperation onPostExecute result = " + result);
                task.downloadOperation = null;

                if(task.isCancel() || task.isPause()) {
                    return;
                }
                
                if (result) {
                	if(DBG) {
                		Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted start ------");
                		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                		Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
                	}
                    // A success resets the retry counter, so a later failure starts counting from
                    // zero.
                    task.taskInfo.setTryCounter(0);
                    // A final full report is sent because the throttle may have skipped the last
                    // chunks.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    
                    File file = new File(task.taskInfo.getDstPath());
                    String parentPath = file.getParent();
                    File parentFile = new File(parentPath);
                    // The parent directory is checked again just before the move.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // On success, executeMoveTask renames the temp file to its final name and then
                    // advances the queue.
                    executeMoveTask(task, constTmpFile, file);
                } else {
                	if(DBG) {
                		Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed start ------");
                		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                		Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                		Log.d("SkyDrive.java", "  errorcode = " + errorCode);
                		Log.d("SkyDrive.java", "  errorMsg = " + errorMessage);
                		Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed end ------");
                	}
                	
                    // A result of 0 from isRemovedByErrorCode means the failure is final. The
                    // partial temp file is deleted and the group is dropped so the next group
                    // starts.
                    if(isRemovedByErrorCode(errorCode) == 0) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        // Delete the partially downloaded temp file
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if(DBG) Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if(isRemovedByErrorCode(errorCode) == 2) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                    	// Any other result counts as retryable, and the counter grows by one per
                    	// failure.
                    	task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    	if(DBG) Log.d("SkyDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        
                        if (isNetworkConnected(task.context)) {
                            // After a reset to 0, the first three retryable failures restart
                            // silently through resume, and the fourth is reported with its error.
                            // Without a network connection, the first failure is reported at once,
                            // and the task waits for onNetworkConnection, which resets the
                            // counter.
                            if(task.taskInfo.tryCounter > 3) {
                            	task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            } else {
                            	// Status 6 is set without a callback, so the requester sees no
                            	// error, and resume then starts the current task again.
                            	task.setStatus(6, false);
                            	resume(mCurTask.taskInfo.taskId);
                            }
                        } else {
							//If error isn't caused by SkyDrive like network not connected, then notify failure.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        }
                    }
                }
                super.onPostExecute(result);
            }
        };
        // Queued on the single IO thread, so it starts only after any earlier transfer step there
        // has finished.
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    
    /**
     * Classifies a numeric error code. It returns 2 only for code 2, 0 for the codes that must
     * drop the group, and 1 for failures that may be retried. Every code not listed, including 999
     * and 206, returns 1.
     */
    private int isRemovedByErrorCode(int errorCode) {
    	Log.d("SkyDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
    	switch(errorCode) {
    		case 2:
    			return 2;
    		case 3:
    		case 5:
    		case 105:
    		case 108:
    		case 201:
    		case 202:
    		case 203:
    		case 209:
    		case 6009:
    			return 0;
    		case 205:
    			return 1;
    		default:
    			return 1;
    	}
    }
    
    /**
     * Maps a service error code string to this class's numeric codes. The three request_*
     * validation errors share 5. Unknown or empty strings give 999, which isRemovedByErrorCode
     * treats as retryable. For example, resource_not_found gives 201, which drops the group.
     */
    private int transformErrorCode(String errorCode) {
    	Log.d("SkyDrive.java", "transformErrorCode errorCode:" + errorCode);
        if("request_url_invalid".equals(errorCode)) {
            return 5;
        } else if("request_parameter_invalid".equals(errorCode)) {
            return 5;
        } else if("request_parameter_missing".equals(errorCode)) {
            return 5;
        } else if("request_token_missing".equals(errorCode)) {
            return 2;
        } else if("resource_not_found".equals(errorCode)) {
        	return 201;
        } else if("resource_already_exists".equals(errorCode)) {
            return 105;
        } else if("user_forbidden".equals(errorCode)) {
            return 108;
        } else {
        	return 999;
        }
    }

    /**
     * Posted to the main thread after the runnable that records the upload's error, so the group
     * lists and current task are only changed there. isRemovedByErrorCode results 0 and 2 both drop
     * the group; any other result leaves it queued.
     */
    private void removeGroupOnUploadError(final SkyDriveIOTask task, final int errorCode, final String from) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // The code tested here is the mapped one passed in, not the 6009 the status
                // runnable may record. A user_forbidden error therefore drops the group through
                // its 108 mapping.
                if (isRemovedByErrorCode(errorCode) == 0) {
                    if(DBG)
                        Log.d("SkyDrive.java", from + " ConstantValue.REMOVE_TASK");
                    removeGroupAndStartNewOne(task.getGroup());
                }
                else if (isRemovedByErrorCode(errorCode) == 2) {
                    if(DBG)
                        Log.d("SkyDrive.java", from + " ConstantValue.REFRESH_TOKEN");
                    removeGroupAndStartNewOne(task.getGroup());
                }
            }
        });
    }

    /**
     * First step of an upload. It checks that the account's remaining quota can hold what is left
     * to send, then calls executeUploadFile. Failures follow the same drop-or-retry rules as
     * downloads.
     */
    private void executeUploadTask(final SkyDriveIOTask task) {
        // token format: (accessToken, expires_in, refresh_token)
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());

        // An unparsable token fails the task with code 4 and drops the group.
        if (tokens == null) {
            Log.e("SkyDrive.java", "  tokens= " + tokens);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // Build up connect client
        final LiveAuthClient authClient = new LiveAuthClient(task.context, "YOUR_SKYDRIVE_CLIENT_ID");
        authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        authClient.getSession().setAccessToken((String) tokens[0]);
        authClient.getSession().setExpiresIn((Date) tokens[1]);
        authClient.getSession().setRefreshToken((String) tokens[2]);

        LiveConnectSession session = authClient.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);

        task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try{
                    // get blocks until the reply arrives, which is why the quota call runs inside
                    // doInBackground.
                    LiveOperation operation = connectClient.get("/me/skydrive/quota");
                    JSONObject operationResult = operation.getResult();
            		if(DBG) Log.d("SkyDrive.java", "executeUploadOperation operationResult:" + operationResult);
            		// An error object in the reply is mapped to a numeric code, and the upload is
            		// not started.
            		if(operationResult.has("error")) {
            			JSONObject error = operationResult.optJSONObject("error");
            			errorMessage = error.optString("message");
                		String errCodeString = error.optString("code");
                		errorCode = transformErrorCode(errCodeString);
                		Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + errorCode);
            		}else {
                    	SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                		long quota = skyDriveObj.getQuota();
                		long availableSpace = skyDriveObj.getAvailable();
                		if(DBG) Log.d("SkyDrive.java", "quota:" + quota + " availableSpace:" + availableSpace);
                		
                		// Only the part not yet sent is compared. A 10,000,000-byte file with
                		// 4,000,000 bytes sent needs 6,000,000 bytes free. Unlike the download
                		// checks, this comparison is in bytes, not KiB.
                		long diffSize = task.taskInfo.size - task.taskInfo.progress;
                		if(diffSize > availableSpace) {
                            Log.e("SkyDrive.java", "executeUploadTask resume insufficient storage");
                			errorCode = 3;
                            errorMessage = "insufficient storage";
                        	return false;
                		}else {
                            result = true;
                        }
            		}
                }catch(LiveOperationException e) {
                	// Exceptions leave errorCode at 999, so they count as retryable failures.
                	e.printStackTrace();
                	errorMessage = "LiveOperationException";
                }catch(Exception e) {
                	e.printStackTrace();
                	errorMessage = "Exception";
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("SkyDrive.java", "executeUploadTask result:" + result);
                task.executeUploadOperation = null;

                if(task.isCancel() || task.isPause()) {
                    return;
                }

                // On success the same client, with the same session, is reused for the upload.
                if (result) {
                    executeUploadFile(task, connectClient);
                } else {
                    // Same drop-or-retry rules as the download's onPostExecute, but there is no
                    // temp file to delete.
                    if(isRemovedByErrorCode(errorCode) == 0) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else if(isRemovedByErrorCode(errorCode) == 2) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                    	task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if(DBG) Log.d("SkyDrive.java", "executeUploadTask tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        
                        if (isNetworkConnected(task.context)) {
                            if(task.taskInfo.tryCounter > 3) {
                            	task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            } else {
                            	// Retry path: a silent failure status, then resume starts again
                            	// from the quota check.
                            	task.setStatus(6, false);
                            	resume(mCurTask.taskInfo.taskId);
                            }
                        } else {
							//If error isn't caused by SkyDrive like network not connected, then notify failure.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };
        task.executeUploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Sends one local file, or creates one remote folder, under the destination folder id held in
     * dstPath. Files go through uploadAsync, and its listener callbacks move to the main thread
     * before they change the task or the queues.
     */
    private void executeUploadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient){
        File tempFile = new File(task.taskInfo.getSrcPath());

        String desPath = task.taskInfo.getDstPath();
        // A nested item has a null dstPath until its folder task succeeds. A null or empty
        // dstPath, like a missing source file, fails the task with code 104 and drops the group.
        if (desPath == null || desPath.length() == 0
                || !tempFile.exists()) {
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("SkyDrive.java", "  desPath= " + desPath);
            Log.e("SkyDrive.java", "  file.exists() = " + tempFile.exists());
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
            // A removed SD card is reported as cancelled (status 2), and the group is dropped.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        if(DBG) {
            Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
            Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
            Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
            Log.d("SkyDrive.java", "  desPath  =" + desPath);
            Log.d("SkyDrive.java", "  filepath =" + tempFile.getAbsolutePath());
            Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
        }
        Log.d("SkyDrive.java", "executeUploadFile fileName = "+task.taskInfo.getFileName());
        
        // directories are handled by updateDictionary
        if(tempFile.isDirectory()) {
            if(DBG) {
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() start ------");
                Log.d("SkyDrive.java", "  fileName = "+ task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = "+ task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  file.exists() = "+ tempFile.exists());
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() end ------");
            }

            // Folders are created with a POST rather than uploaded, and the new folder's id
            // becomes the destination of their children.
            updateDictionary(task,connectClient,tempFile);
        }
        else {
            // Status 1 is announced before the asynchronous upload is started.
            task.setStatus(1, true);
            // The returned operation is kept so pause and cancel can stop it.
            // OverwriteOption.Rename is chosen instead of overwriting a remote file of the same
            // name.
            task.uploadOperation = connectClient.uploadAsync(
                    desPath, tempFile.getName(), tempFile,
                    OverwriteOption.Rename, new LiveUploadOperationListener(){
                        // Throttle markers for onUploadProgress. They live in this listener, so
                        // every upload starts counting from 0.
                        long lastProcess = 0;
                        long curProcess = 0;
                        @Override
                        public void onUploadCompleted(LiveOperation operation) {
                            final JSONObject result = operation.getResult();

                            if(DBG) {
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted start ------");
                                Log.d("SkyDrive.java", "  result = "+ operation.getResult());
                                Log.d("SkyDrive.java", "  dstPath = "+ task.taskInfo.getDstPath());
                                Log.d("SkyDrive.java", "  fileName = "+ task.taskInfo.getFileName());
                                Log.d("SkyDrive.java", "  fileId = "+ task.taskInfo.getFileId());
                                Log.d("SkyDrive.java", "  status = "+ task.taskInfo.getStatus());
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted end ------");
                            }

                            // A completed call can still carry an error object, so the result is
                            // inspected before the upload counts as a success.
                            if (!result.has("error")) {
                                try {
                                    SkyDriveFile skyDriveObj = SkyDriveFile.create(result);
                                    String fileId = skyDriveObj.getId();
                                    // The new remote id is stored on the task. A parse failure is
                                    // only logged, and the upload still counts as done.
                                    task.taskInfo.setFileId(fileId);
                                } catch (Exception e) {
                                    Log.e("SkyDrive.java",
                                            "onUploadCompleted Exception:" + e.toString());
                                }

                                // The full progress report is sent from the listener's thread,
                                // before control moves to the main thread.
                                sendOnTaskProcess(task.taskInfo,task.taskInfo.size,task.taskInfo.size);
                                // The status change and the queue advance run on the main thread,
                                // like the other queue changes.
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.setStatus(5, true);
                                        startNewTask(task);
                                    }
                                });
                            }
                            else {
                                JSONObject error = result.optJSONObject("error");
                                if(DBG)
                                    Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
                                if(error != null) {
                                    final String message = error.optString("message");
                                    final String code = error.optString("code");
                                    if(DBG)
                                        Log.d("SkyDrive.java", "onUploadCompleted code:" + code+" message:"+message);
                                    runInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.uploadOperation = null;
                                            if(task.isCancel() || task.isPause()){
                                                return;
                                            }
                                            // A user_forbidden error whose message mentions
                                            // missing permission on the resource is recorded as
                                            // 6009. Other codes go through transformErrorCode, and
                                            // an empty code becomes 206.
                                            if (code != null && code.length() > 0) {
                                                if(code.equals("user_forbidden")
                                                        && message != null && message.length() > 0
                                                        && message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                    Log.e("SkyDrive.java", "ganxin onUploadCompleted file name error");
                                                    task.taskInfo.setErrorCode(6009);
                                                }else{
                                                    task.taskInfo.setErrorCode(transformErrorCode(code));
                                                }
                                            } else {
                                                task.taskInfo.setErrorCode(206);
                                            }
                                            task.taskInfo.setErrorMsg(message);
                                            task.setStatus(6, true);
                                        }
                                    });
                                    // Posted after the status runnable, so the error is recorded
                                    // before the group is dropped.
                                    removeGroupOnUploadError(task, transformErrorCode(code), "onUploadCompleted");
                                } else {
                                    if (DBG)
                                        Log.d("SkyDrive.java", "onUploadCompleted error == null");
                                }
                            }
                        }

                        @Override
                        public void onUploadProgress(final int totalBytes, final int bytesRemaining, LiveOperation operation) {
                            runInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(task.isCancel() || task.isPause()){
                                        return;
                                    }
                                    // Bytes sent are totalBytes minus bytesRemaining. The same 1%
                                    // or 512 KiB throttle as in the copy step decides when to
                                    // report.
                                    curProcess = totalBytes - bytesRemaining;
                                    task.taskInfo.progress = curProcess;
                                    if (curProcess - lastProcess > (totalBytes * 0.01)
                                            || curProcess - lastProcess > (524288L)) {
                                        sendOnTaskProcess(task.taskInfo, totalBytes, curProcess);
                                        lastProcess = curProcess;
                                    }
                                }
                            });
                        }
                        @Override
                        public void onUploadFailed(final LiveOperationException exception, LiveOperation operation) {
                            if(DBG) {
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed start ------");
                                Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                                Log.e("SkyDrive.java", "  isfirst = " + task.taskInfo.isFirst());
                                if(exception !=null){
                                    Log.e("SkyDrive.java", "  LiveOperationException = " + exception.getMessage());
                                }
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed end ------");
                            }
                            // Without an operation result there is no error object to read. The
                            // task fails with 206 and its group is dropped.
                            if (operation == null || operation.getResult() == null) {
                                Log.d("SkyDrive.java", "onUploadFailed arg1 == null || arg1.getResult() == null");
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if(task.isCancel() || task.isPause()){
                                            return;
                                        }
                                        task.taskInfo.setErrorCode(206);
                                        if(exception !=null){
                                            task.taskInfo.setErrorMsg(exception.getMessage());
                                        }
                                        task.setStatus(6, true);
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                });
                                return;
                            }
                            if(DBG)
                                Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = " + operation.getResult().toString());
                            JSONObject result = operation.getResult();
                            // With an error object, handling matches onUploadCompleted's error
                            // branch. A result without one changes nothing.
                            if (result.has("error")) {
                                JSONObject error = result.optJSONObject("error");
                                if(DBG)
                                    Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                                if(error != null) {
                                    final String message = error.optString("message");
                                    final String code = error.optString("code");
                                    if(DBG)
                                        Log.d("SkyDrive.java", "onUploadFailed code:" + code+" message:"+message);
                                    runInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.uploadOperation = null;
                                            if(task.isCancel() || task.isPause()){
                                                return;
                                            }
                                            if (code != null && code.length() > 0) {
                                                if(code.equals("user_forbidden")
                                                        && message != null && message.length() > 0
                                                        && message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                    Log.e("SkyDrive.java", "ganxin file name error");
                                                    task.taskInfo.setErrorCode(6009);
                                                }else{
                                                    task.taskInfo.setErrorCode(transformErrorCode(code));
                                                }
                                            }else{
                                                task.taskInfo.setErrorCode(206);
                                            }
                                            task.taskInfo.setErrorMsg(message);
                                            task.setStatus(6, true);
                                        }
                                    });
                                    removeGroupOnUploadError(task, transformErrorCode(code), "onUploadFailed");
                                } else {
                                    if (DBG)
                                        Log.d("SkyDrive.java", "onUploadFailed error == null");
                                }
                            }
                        }
                    }, task, mIOTaskExecutor);
        }
    }

    /**
     * Advances within a group after a task finishes. The group's next task becomes mCurTask and
     * starts. When none is left, the group is dropped and the next group starts.
     */
    private void startNewTask(SkyDriveIOTask task){
        if (task.getGroup().hasNext()) {
            TaskInfo info = task.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(task.context,(SkyDriveTaskInfo)info);
            executeTask(mCurTask, true);
        } else {
            // remove the finished group
            removeGroupAndStartNewOne(task.getGroup());
        }
    }
    /**
     * Takes a group out of its queue by net type and deletes its rows on mAddTaskExecutor. It does
     * not touch mCurTask or start anything, so callers that drop the current group must choose the
     * next task themselves.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group){
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroup] start ------");
            Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid() +
                    ", group.getNetType():" + group.getNetType());
        }
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        // The group row and its task rows are deleted in one queued runnable, after any earlier
        // writes for the group.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "----- [removeGroup] end ------");
        }
    }
    /**
     * Drops a group and makes the head of a queue current. A Wi-Fi-only group hands over to the
     * next Wi-Fi group first and falls back to the normal queue; a normal group does the reverse.
     * When both queues are empty, mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group){
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("SkyDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d("SkyDrive.java", "group.currentTask().isError():" + group.currentTask().isError());
        }

        // The current task is cancelled only when it belongs to this group and the group's current
        // task is in error. This stops anything that failure left running before another task
        // replaces it.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()){
            if(DBG)
                Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }

        if (DBG)
            Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()="
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        if(group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup next_group = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(next_group.getContext(), (SkyDriveTaskInfo) next_group.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head becomes current but is not started.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                //if no only wifi task, start normal group
                if (mTaskInfoGroupsList.size() > 0) {
                    SkyDriveTaskInfoGroup next_group = mTaskInfoGroupsList.get(0);
                    mCurTask = new SkyDriveIOTask(next_group.getContext(), (SkyDriveTaskInfo) next_group.currentTask());
                    if (DBG)
                        Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                    if (DBG)
                        Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, true);
                    }
                } else {
                    mCurTask = null;
                }
            }
        }else{
            if(mTaskInfoGroupsList.size()>0){
                SkyDriveTaskInfoGroup next_group = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(next_group.getContext(), (SkyDriveTaskInfo)next_group.currentTask());
                if (DBG) Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask,true);
                }
            }else{
                //if no normal task, start only wifi group
                if(mOnlyWifiGroupsList.size()>0){
                    SkyDriveTaskInfoGroup next_group = mOnlyWifiGroupsList.get(0);
                    mCurTask = new SkyDriveIOTask(next_group.getContext(), (SkyDriveTaskInfo) next_group.currentTask());
                    if (DBG)
                        Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                    if (DBG)
                        Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, true);
                    }
                }else{
                    mCurTask=null;
                }
            }
        }
        if(DBG)
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
    }

	/**
	 * Creates the remote folder for a local directory task with a POST under its destination
	 * folder id. On a name clash it retries once with the name plus an _HHmmss suffix, so Photos
	 * created at 14:05:09 becomes Photos_140509. The new folder id then becomes dstPath for every
	 * later task in the group whose parentPath is this folder's local path.
	 */
	private void updateDictionary(final SkyDriveIOTask task, final LiveConnectClient connectClient,
			final File file) {
		task.setStatus(1, true);
		AsyncTask<Void, Void, String> newUploadTask = new AsyncTask<Void, Void, String>() {
			private String errorString;
			private int errorCode;

			@Override
			protected String doInBackground(Void... v) {
				try {
					JSONObject body = new JSONObject();
					body.put("name", file.getName());
					LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), body);
					JSONObject result = operation.getResult();
					if (DBG)
						Log.d("SkyDrive.java", "doInBackground result:" + result);
					if (result.has("error")) {
						if (DBG)
							Log.d("SkyDrive.java", "doInBackground " + operation.getResult().toString());
						JSONObject error = result.optJSONObject("error");
						if (error.optString("code").equals(
								"resource_already_exists")) {
							//if yes, make new foldername_#time# and upload again
							body = new JSONObject();
							SimpleDateFormat df;  
						    df = new SimpleDateFormat("HH:mm:ss");  
						    // The colons are stripped from the formatted time before it becomes
						    // part of the folder name.
						    String newfoldername = file.getName()+"_"+df.format(new Date()).replaceAll(":", "");
						    if (DBG)
						    	Log.d("SkyDrive.java", "newfoldername:"+newfoldername);
							body.put("name", newfoldername);
							operation = connectClient.post(task.taskInfo.getDstPath(), body);
							result = operation.getResult();
							if (DBG)
								Log.d("SkyDrive.java", "result:"+result);
							if (result.has("error")) {
								Log.e("SkyDrive.java", "doInBackground " + operation.getResult().toString());
								error = result.optJSONObject("error");
								if (error != null) {
									errorString = error.optString("message");
									String code = error.optString("code");
									Log.e("SkyDrive.java",
											"newUploadTask code:" + code
													+ " message:" + errorString);
									errorCode = transformErrorCode(code);
								} else {
									Log.e("SkyDrive.java",
											"newUploadTask error == null");
								}
								
								// A failure of the second create reports its mapped code; the
								// clash is not retried again.
								return null;
							}else{
								SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
								return skyDriveObj.getId();
							}
						} else {
							errorString = error.optString("message");
							String code = error.optString("code");
							Log.e("SkyDrive.java", "newUploadTask else code:" + code + " message:" + errorString);
							//invalid name +null name
							if (code != null && code.length() > 0 && code.equals("request_parameter_invalid") &&
									errorString != null && errorString.length() > 0 &&
									errorString.contains("A folder name must not start or end with")) {
								// A name the service rejects for its leading or trailing
								// characters is recorded as 6009, which isRemovedByErrorCode
								// treats as fatal.
								errorCode = 6009;
								return null;
							} else {
								errorCode = transformErrorCode(code);
							}	
							return null;
						}
					}else{
						SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
						return skyDriveObj.getId();
					}		
				} catch (LiveOperationException e) {
					Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());
					errorString = e.getMessage();
					try {
						// The exception message is tried as the service's JSON error; if it is not
						// JSON, the code becomes 999.
						JSONObject jsonObject = new JSONObject(e.getMessage());
						if (jsonObject.has("error")) {
							JSONObject error = jsonObject.optJSONObject("error");
							Log.e("SkyDrive.java", "newUploadTask error:" + error);
							if (error != null) {
								errorString = error.optString("message");
								String code = error.optString("code");
								Log.e("SkyDrive.java","newUploadTask code:" + code + " message:" + errorString);
								errorCode = transformErrorCode(code);	
							}else{
								Log.e("SkyDrive.java","newUploadTask error == null");
							}
						}
					} catch (Exception ex) {
						errorCode = 999;
					}
					return null;
				} catch (Exception e) {
					errorCode = 999;
					errorString = e.getMessage();
					Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (DBG) {
					Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
					Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
					Log.d("SkyDrive.java", "  errorCode = " + errorCode);
					Log.d("SkyDrive.java", "  errorString = " + errorString);
					Log.d("SkyDrive.java", "  result = " + result);
					Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
				}

				// Only cancel stops the result here, so a folder task that was paused meanwhile
				// still applies its result.
				if (task.isCancel()) {
					return;
				}
				if (result != null && result.length() > 0) {
					// success
					task.taskInfo.setFileId(result);
					task.setStatus(5, true);

					if (DBG) {
						Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");
					}
					// adjust dstPath of all child
					if (DBG) {
						Log.d("SkyDrive.java", "  task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());
					}
					// Scans only the tasks after the group's current index, so this relies on each
					// folder coming before its contents in the group.
					for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup()
							.getCount(); i++) {
						final SkyDriveTaskInfo item = (SkyDriveTaskInfo) task.getGroup().getChildAt(i);
						if (DBG) {
							Log.d("SkyDrive.java", "  " + i + "  item.getSrcPath()    = " + item.getSrcPath());
						}
						if (DBG) {
							Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() = " + item.getParentPath());
						}
						if (DBG) {
							Log.d("SkyDrive.java",
									"  " + i + "  item.getParentPath() == task.taskInfo.getSrcPath() = "
											+ item.getParentPath().equals(task.taskInfo.getSrcPath()));
						}
						// Matching on parentPath reaches only direct children. A grandchild gets
						// its destination when its own parent folder's task runs.
						if (item.getParentPath().equals(
								task.taskInfo.getSrcPath())) {
							// update dstLinkPath in db
							item.setDstPath(result);
							
							// The new destination is saved on mAddTaskExecutor, so a restored
							// group still knows the folder id.
							mAddTaskExecutor.execute(new Runnable() {
								@Override
								public void run() {
									updateTaskDstPath(item, result);
								}
							});
						}
					}

					if (DBG) {
						Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");
					}

					startNewTask(task);
				} else {
					// Results 0 and 2 drop the group. Any other error leaves the group queued with
					// the failure recorded, and folder creates are not retried automatically.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					}else if(isRemovedByErrorCode(errorCode)==2){
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					}else {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
					}
				}
			}
		};
		newUploadTask.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Folders and albums are both expanded into their children and created as local directories.
	 */
	private boolean isSkyDriveDirectory(SkyDriveFile item) {
		return "folder".equals(item.getType()) || "album".equals(item.getType());
	}

	/**
	 * Fetches the metadata of each selected item, then walks folders depth first. The result is a
	 * flat list of download tasks whose paths are relative to the target folder.
	 */
	private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, MsgObj.FileObj[] copyFileObj,
			SkyDriveTaskInfoGroup group) throws LiveOperationException, IOException,
			JSONException, IllegalArgumentException {

		ArrayList<SkyDriveTaskInfo> taskInfos = new ArrayList<SkyDriveTaskInfo>();
		ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (DBG)
				Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId()
						+ " fileObj.getFileName():" + fileObj.getFileName());
			// One blocking GET per selected item. An error stops the whole expansion and reaches
			// download's catch blocks.
			LiveOperation operation = connectClient.get(fileObj.getFileId());
			SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
			files.add(skyDriveFile);
		}
		return expandDownloadFiles(connectClient, files, taskInfos, "", group);
	}

	/**
	 * Recursive step. Each item becomes a task whose dstPath is parentPath, then "/", then its
	 * name, and it is added before its children. Folder A holding b.txt therefore yields /A and
	 * then /A/b.txt. The same list is filled at every level.
	 */
	private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(final LiveConnectClient connectClient, ArrayList<SkyDriveFile> files,
			ArrayList<SkyDriveTaskInfo> taskInfos, String parentPath, final SkyDriveTaskInfoGroup group)
			throws IOException, LiveOperationException, JSONException {
		if (files != null && files.size() > 0) {
			for (SkyDriveFile file : files) {
				final String path = parentPath + "/" + file.getName();
				SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(file.getUpdatedTime());
				newTaskInfo.setFileName(file.getName());
				newTaskInfo.setFileId(file.getId());
				newTaskInfo.setDstPath(path);
				newTaskInfo.setDirectory(isSkyDriveDirectory(file));
				// srcPath holds the file's source link, which executeDownloadFile passes to the
				// client's download call.
				newTaskInfo.setSrcPath(file.getSource());
				newTaskInfo.setSize(file.getSize());
				taskInfos.add(newTaskInfo);
				
				if (isSkyDriveDirectory(file)) {
					// recursive run
					expandDownloadFiles(connectClient, childList(connectClient, file.getId()), taskInfos, path, group);
				}
			}
		}
		return taskInfos;
	}
	
	/**
	 * Lists a folder's direct children with a GET on the folder id followed by /files. A reply
	 * without a data array gives an empty list.
	 */
	private ArrayList<SkyDriveFile> childList(final LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException{
		ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
		LiveOperation operation = connectClient.get(fileID + "/files");
		JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
		if (skyDriveObjectArray != null) {
			for (int i = 0; i < skyDriveObjectArray.length(); i++) {
				SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
				result.add(skyDriveObj);
			}
		}
		return result;
	}
		
	/**
	 * Probes whether files can be created under the download target by making a subfolder and
	 * checking canWrite. A probe folder created here is deleted again; one that already exists is
	 * left in place and only its write flag counts. Any exception gives false.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean isWritable = false;
		try {
			if (DBG)
				Log.d("SkyDrive.java", "download fullPath:"+fullPath);
			String path = fullPath+File.separator+"ganxin";		
			if (DBG)
				Log.d("SkyDrive.java", "download path:"+path);
			File file = new File(path);
			if(!file.exists()){
				// If mkdirs fails, canWrite on the missing folder returns false, so the folder is
				// reported as not writable.
				file.mkdirs();
				if(file.canWrite()){
					Log.d("SkyDrive.java", "download file.canWrite()");
					file.delete();
					isWritable = true;
				}else{
					Log.e("SkyDrive.java", "download file.canWrite():"+file.canWrite());
				}
			}else{
				if (!file.canWrite()) {
					Log.e("SkyDrive.java", "download !file.canWrite()");
				}else{
					isWritable = true;
				}
			}
		} catch (Exception e) {
			Log.e("SkyDrive.java", "download exception");
		}
		
		return isWritable;
	}

    /**
     * Validates the request, then on mAddTaskExecutor asks the service to expand the chosen items
     * into a group of download tasks, saves the group and queues it. The first transfer starts in
     * onPostExecute on the main thread.
     */
    @Override
    void download(final Context context, final Message msg) {
        Bundle b = msg.getData();
        b.setClassLoader(MsgObj.class.getClassLoader());

        final MsgObj msgObj = (MsgObj) b.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }

        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        final Object[] tokens = createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            private int errorCode;
            private String errorMessage;
            // Set on the background thread and read in onPostExecute on the main thread.
            private volatile String msgId; 
            
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {            
                msgId = msgObj.getMsgId();
                // A request cancelled through cancelTaskByMsgId before the work begins builds
                // nothing.
                if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                    Log.e("SkyDrive.java", "cancel task!!");
                    return null;
                }
                
                LiveAuthClient authClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
                authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
                authClient.getSession().setAccessToken((String)tokens[0]);
                authClient.getSession().setExpiresIn((Date)tokens[1]);
                authClient.getSession().setRefreshToken((String)tokens[2]);

                LiveConnectSession session = authClient.getSession();
                LiveConnectClient connectClient = new LiveConnectClient(session);
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                final SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if(DBG) Log.d("SkyDrive.java", "download appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()
                        +", isShowNotification:"+msgObj.isShowNotificationBar()
                        +", msgObj.getThumbnailType():"+msgObj.getThumbnailType()
                        +", msgObj.getNetType():"+msgObj.getNetType());
                newGroup.setThumbnailType(msgObj.getThumbnailType()); 
                long totalFileSize = 0l;
                // The target folder is probed before any network call, so an unwritable folder
                // fails at once with 999.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if(DBG)Log.d("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                    errorCode = 999;
                    errorMessage = "folder not writable";
                    return null;
                }
                try {
                    ArrayList<SkyDriveTaskInfo> taskInfoList = expandDownloadFiles(connectClient, copyFileObj, newGroup);
                    for (SkyDriveTaskInfo taskInfo : taskInfoList) {
                        String dstPath = taskInfo.getDstPath();
                        // The relative paths come from remote names, so each full path is resolved
                        // and must stay inside the target folder. A name whose .. leads outside it
                        // aborts the whole request with 6007.
                        if (!isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath)) {
                            throw new IllegalArgumentException("Invalid file name: " + dstPath);
                        }
                        taskInfo.setDstPath(copyDir.getFullPath() + dstPath);
                        // Time-stamped tmp name so tasks for the same remote file don't share a tmp file
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        // For example, /sdcard/Download/a.jpg created at 14:05:09 gets the temp
                        // path /sdcard/Download/a.jpg_140509.tmp, in the same directory as the
                        // final file.
                        taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

                        taskInfo.setReplyto(replyto);
                        taskInfo.setCopyDir(copyDir);
                        taskInfo.setCopyfile(copyFileObj);
                        taskInfo.setMsgId(msgId);
                        taskInfo.setMsgObj(msgObj);
                        newGroup.addTask(taskInfo);
                        totalFileSize += taskInfo.getSize();
                    }
                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    try {
                        JSONObject jObj = new JSONObject(e.getMessage());
                        if (jObj.has("error")) {
                            JSONObject jsonError = jObj.optJSONObject("error");
                            if(DBG) Log.d("SkyDrive.java", "download error:"+jsonError);

                            if (jsonError != null) {
                                errorMessage = jsonError.optString("message");
                                String code = jsonError.optString("code");
                                if(DBG) Log.d("SkyDrive.java", "download code:"+code+" message:"+errorMessage);
                                errorCode = transformErrorCode(code);
                             } else {
                                 if(DBG) Log.d("SkyDrive.java", "download error == null");
                             }
                            
                        }
                    } catch (Exception jsone) {
                        // A message that is not JSON leaves errorCode at 206.
                        errorCode = 206;
                        }
                    return null;
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (JSONException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;                    
                    errorMessage = e.getMessage();
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e("SkyDrive.java", e.toString());
                    // 6007 comes from the containment check above, or from an
                    // IllegalArgumentException raised while expanding.
                    errorCode = 6007;                    
                    errorMessage = e.getMessage();
                    return null;
		        } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;                    
                    errorMessage = e.getMessage();
                    return null;
                }

                Log.d("SkyDrive.java", "download(), newGroup.getCount() = " + newGroup.getCount());
                
                // Checked again after the network work, because a cancel can arrive while the
                // files are being expanded.
                if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                    Log.e("SkyDrive.java", "11 cancel task!!");
                    return null;
                }

                if (newGroup.getCount() > 0) {
                    // Only the first task's destination is checked for a removed SD card.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("SkyDrive.java", "download, external sdcard is Removed!");
                        errorCode = 999;
                        errorMessage = "external sdcard is removed";
                        return null;
                    }
                    
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    // Task rows go in before the group row, in the same order as upload.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }

                return null;
            }

            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                // A null result is reported with the code set in doInBackground. Either way, a
                // cancelled id is removed from canceList so the list does not keep it.
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode)==2){
                        if(DBG) Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                            if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }else{
                        if(DBG) Log.d("SkyDrive.java", "download, result is null");
                        if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                            if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }
                } else {
                    // Drop the queued group when its login account no longer exists
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        return;
                    }
                    
                    // A cancel that arrived after the group was saved deletes its rows instead of
                    // queueing the group.
                    if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                        if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                        return;
                    }

                    // Queue emptiness is captured before the new group is added. Only a group that
                    // lands in an empty queue while no transfer runs starts a transfer here; any other
                    // group is announced as queued in the final branch.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    Log.d("SkyDrive.java", "download bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                    // Wi-Fi-only groups are kept in their own queue
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                    mTaskInfoGroupsList.add(result);
                    }
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);

                        }else{
                            mCurTask.setStatus(3, true);
                        }

                    } 
                    else if(bShouldRun_onlyWifi&&
                            mOnlyWifiGroupsList.size()>0)
                    {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                               if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                            executeDownLoadTask(mCurTask);
                        }else{
                           DownloadAndUploadManager.getInstance().showToast();
                        }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                                           
                     }
                     else{
                        Log.d("SkyDrive.java", "download add new task");
                        // Status 7 is sent for a group that is queued without being started.
                        sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                        if(mCurTask!=null){
                            if ( mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask, true);
                            }else if(mCurTask.taskInfo.status==3){
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }

            }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. A separator is appended
     * to the base so that a sibling with a longer name fails: with base /data/dl, the path
     * /data/dl/x passes but /data/dl2/x does not.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Treats a group as orphaned when its account name is null or empty, when no account of the
     * type exists on the device, or when no account name matches exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String loginAccountName) {
        if (loginAccountName == null || loginAccountName.length() == 0) {
            return true;
        }

        TokenUtils tokenUtils = TokenUtils.getInstance(context);
        String[] asusAccount = tokenUtils.getAccountNamesByType("com.teltario.account.skydriver");
        if (asusAccount == null || asusAccount.length == 0) {
            if (DBG) Log.d("SkyDrive.java", "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
            return true;
        }

        if (DBG) Log.d("SkyDrive.java", "isLoginAccountRemoved asusAccount");
        String loginAccountASUSName = loginAccountName;
        for (int i = 0; i < asusAccount.length; i++) {
            if (loginAccountASUSName.equals(asusAccount[i])) {
                if (DBG) Log.d("SkyDrive.java", "accountName.equals(skydriveAccount[i].name)");
                return false;
            }
        }

        return true;
    }

    /**
     * When a connection returns, an idle current task (not cancelled, paused or running) gets a
     * fresh retry count and is started again on the main thread. Wi-Fi-only tasks still need
     * Wi-Fi, as executeTask checks.
     */
    @Override
    void onNetworkConnection() {
        //Sync UI and background process
		runInMainThread(new Runnable(){

            @Override
            public void run() {
                if (mCurTask != null&&!mCurTask.isCancel()&&
                        !mCurTask.isPause()&&!mCurTask.isRunning()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                } 
            }
            
		});

    }

    /**
     * Turns the account data into the array of access token, expiry Date and refresh token. A
     * string is parsed as JSON with three optional keys, and each missing key leaves a null slot.
     * The expiry is a string of epoch milliseconds wrapped in a Date. Any parse error, including a
     * non-numeric expiry, returns null. Input that is not a string is cast to the array as it is.
     */
    private Object[] createSkyDriveTokens(Object accountMsg) {
        Object[] tokens = null;
        if (accountMsg == null) {
            return null;
        }

        if (accountMsg instanceof String) {
            try {
                JSONObject json = new JSONObject((String) accountMsg);
                String accessToken = null;
                String refreshToken = null;
                Date expired = null;
                if (json.has("ASUS_SKYDRIVER_TOKEN")) {
                    accessToken = (String) json.get("ASUS_SKYDRIVER_TOKEN");
                }
                if (json.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
                    String expiredIn = (String) json.get("ASUS_SKYDRIVER_EXPIRES_IN");
                    expired = new Date(Long.valueOf(expiredIn));
                }
                if (json.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
                    refreshToken = (String) json.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
                }
                tokens = new Object[] { accessToken, expired, refreshToken };
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            tokens = (Object[]) accountMsg;
        }
        return tokens;
    }

    /**
     * Drops queued groups whose account no longer exists on the device and reports each group's
     * current task as cancelled (status 2). If the current task is in such a group, it is
     * cancelled, and for a download its temp file is deleted. Nothing new is started here, and any
     * exception is only logged.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils util = TokenUtils.getInstance(context);
            String[] skydriveAccount = util.getAccountNamesByType("com.teltario.account.skydriver");
            SkyDriveTaskInfoGroup curGroup;

            int size = mTaskInfoGroupsList.size();
            int onlyWifiSize = mOnlyWifiGroupsList.size();
            String accountName = null;
            // With no account of the type left on the device, every group in both queues is
            // removed.
            if (skydriveAccount == null || skydriveAccount.length == 0) {
                if (size > 0 || onlyWifiSize > 0) {

                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        if (size > 0) {
                            // The lists are walked from the end because removeGroup shrinks them;
                            // walking forward would skip the element after each removal.
                            for (int i = size - 1; i >= 0; --i) {
                                curGroup = mTaskInfoGroupsList.get(i);
                                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                                removeGroup(curGroup);

                            }
                        }
                        if (onlyWifiSize > 0) {
                            for (int i = onlyWifiSize - 1; i >= 0; --i) {
                                curGroup = mOnlyWifiGroupsList.get(i);
                                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                                removeGroup(curGroup);
                            }
                        }
                    }
            } else {
                    if (size > 0) {
                        for (int i = size - 1; i >= 0; --i) {
                            curGroup = mTaskInfoGroupsList.get(i);
                            accountName = curGroup.getAccountName();

                        // Groups whose account is still on the device are kept.
                        if (isContainsAccountName(skydriveAccount, accountName)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"
                                        + accountName);
                            }
                            continue;
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, " +
                                    "begin to remove "+accountName);
                        }

                        if (mCurTask != null) {
                            if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                        }
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup(curGroup);
                    }
                }

                if (onlyWifiSize > 0) {
                    for (int i = onlyWifiSize - 1; i >= 0; --i) {
                        curGroup = mOnlyWifiGroupsList.get(i);
                        accountName = curGroup.getAccountName();

                        if (isContainsAccountName(skydriveAccount, accountName)){
                            if (DBG) {
                                Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"
                                        + accountName);
                            }
                            continue;
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, " +
                                    "begin to remove " + accountName);
                        }

                        if (mCurTask != null) {
                            if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                        }
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup(curGroup);
                    }
                }
            }
        }catch (Exception e){
            Log.e("SkyDrive.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Exact, case-sensitive match against the account names on the device.
     */
    private boolean isContainsAccountName(String[] account, String accountName){
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i]))
                return true;
        }
        return false;
    }

    /**
     * Drops every group whose current task's local path is on a removed card: the destination for
     * downloads (type 0) and the source otherwise. isRemoveGroup decides the match. A new task is
     * started only when the current task's group was one of those dropped.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] start ------");
            Log.d("SkyDrive.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        SkyDriveTaskInfoGroup curGroup;
        String destPath = null;
        boolean isStartNewTask = false;

        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; --i) {
                curGroup = mTaskInfoGroupsList.get(i);
                destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("SkyDrive.java",
                                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                        + curGroup.getUuid());
                    }

                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                            }
                            isStartNewTask = true;
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; --i) {
                curGroup = mOnlyWifiGroupsList.get(i);
                destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("SkyDrive.java",
                                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                        +curGroup.getUuid());
                    }

                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                            }
                            isStartNewTask = true;
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (DBG) {
            Log.d("SkyDrive.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                    + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size()
                    + " isStartNewTask:" + isStartNewTask);
        }

        // start new Task
        if (mTaskInfoGroupsList.size() > 0) {
            // The normal queue is preferred; the Wi-Fi queue is used only when the normal one is
            // empty.
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup newGroup =  mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(),
                        (SkyDriveTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d("SkyDrive.java", "don't need to start new task!");
                }
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup newGroup =  mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(),
                        (SkyDriveTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d("SkyDrive.java", "don't need to start new task!");
                }
            }
        } else {
            // Both queues are empty, so no task stays current.
            mCurTask = null;
        }
        if (DBG) {
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Cancels by task id by dropping the whole group that contains it. Every task in each group is
     * searched, normal queue first. If that group is the current one, the running task is stopped,
     * a download's temp file is deleted and the next group starts. Otherwise the group is just
     * removed.
     */
    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [cancel] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        TaskInfoGroup curGroup;

        boolean bFound = false;

        if (mTaskInfoGroupsList.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                    curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():"
                                    + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java",
                                    "taskid:" + curGroup.getChildAt(j).getTaskId()
                                            + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "cancel notify cancel action");
                            }
                            // The matched task is reported as cancelled, which may not be the
                            // group's current task.
                            sendOnTaskStateChanged(
                                    curGroup.getChildAt(j),
                                    2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG) {
                            Log.d("SkyDrive.java",
                                    "  bFound == true mCurTask.getGroup().getUuid():"
                                            + mCurTask.getGroup().getUuid());
                        }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                            }

                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) {
                                Log.d("SkyDrive.java", "cancel removeGroup");
                            }
                            removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "  bFound == false");
                        }
                    }
                }
            }
        }
        // The Wi-Fi queue is searched only when the normal queue had no match.
        if (!bFound) {
            if (mOnlyWifiGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
                        curGroup = mOnlyWifiGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId
                                        + " curGroup.getCount():"
                                        + curGroup.getCount() + " curGroup.getUuid:"
                                        + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("SkyDrive.java",
                                        "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                                + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "cancel notify cancel action");
                                }
                                sendOnTaskStateChanged(curGroup.getChildAt(j),
                                        2);
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DBG) {
                                Log.d("SkyDrive.java",
                                        "  bFound == true mCurTask.getGroup().getUuid():"
                                                + mCurTask.getGroup().getUuid());
                            }

                            if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                                }

                                if (mCurTask != null) {
                                    mCurTask.cancel();
                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        File file = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = file.delete();
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                                        }
                                    }
                                }

                                removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                            } else {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "cancel removeGroup");
                                }
                                removeGroup((SkyDriveTaskInfoGroup) curGroup);
                            }
                            break;
                        } else {
                            if (DBG) {
                                Log.d("SkyDrive.java", "  bFound == false");
                            }
                        }
                    }
                }
            }
        }

        if (DBG) {
            Log.d("SkyDrive.java", "----- [cancel] end ------");
        }
    }

    /**
     * Pauses the current task in place when the id matches it; otherwise it marks the matching
     * queued group as paused.
     */
    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [pause] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
                if (DBG) {
                    Log.d("SkyDrive.java", " @@ found @@ ");
                }

                // Stops the in-flight operations and sets status 3 on the old handle, with a
                // callback.
                mCurTask.pause();

                // replace task
                SkyDriveTaskInfo taskInfo =
                        (SkyDriveTaskInfo) mCurTask.taskInfo.clone();

                taskInfo.cached = false;

                // The copy replaces the task at the group's current index and gets a new handle,
                // so callbacks still held by the old handle only see the old, paused object.
                mCurTask.taskInfo.getGroup().replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);

                mCurTask = new SkyDriveIOTask(mCurTask.context, taskInfo);

                // shutdownNow interrupts the running transfer step and drops any queued ones. A
                // fresh single-thread executor then takes all later work.
                mIOTaskExecutor.shutdownNow();
                mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else {

            TaskInfoGroup curGroup;

            boolean bFound = false;

            if (mTaskInfoGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                        curGroup = mTaskInfoGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():"
                                        + curGroup.getCount() + " curGroup.getUuid:"
                                        + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("SkyDrive.java",
                                        "taskid:" + curGroup.getChildAt(j).getTaskId()
                                                + " name:"
                                                + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DBG) {
                                Log.d("SkyDrive.java",
                                        " bFound == true mCurTask.getGroup().getUuid():"
                                                + mCurTask.getGroup().getUuid());
                            }

                            // Marks the group's current task as paused, even if a different task
                            // matched, without a callback; the status is still saved.
                            SkyDriveIOTask mTask =
                                    new SkyDriveIOTask(curGroup.getContext(),
                                            (SkyDriveTaskInfo) curGroup
                                                    .currentTask());
                            mTask.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
            if (!bFound) {
                if (mOnlyWifiGroupsList.size() > 0) {
                    if (taskId != null && taskId.length() > 0) {
                        for (int i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
                            curGroup = mOnlyWifiGroupsList.get(i);
                            for (int j = 0; j < curGroup.getCount(); j++) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId
                                            + " curGroup.getCount():"
                                            + curGroup.getCount() + " curGroup.getUuid:"
                                            + curGroup.getUuid());
                                }
                                if (DBG) {
                                    Log.d("SkyDrive.java",
                                            "taskid:" + curGroup.getChildAt(j).getTaskId()
                                                    + " name:"
                                                    + curGroup.getChildAt(j).getFileName());
                                }
                                if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound) {
                                if (DBG) {
                                    Log.d("SkyDrive.java",
                                            " bFound == true mCurTask.getGroup().getUuid():"
                                                    + mCurTask.getGroup().getUuid());
                                }

                                SkyDriveIOTask mTask =
                                        new SkyDriveIOTask(curGroup.getContext(),
                                                (SkyDriveTaskInfo) curGroup
                                                        .currentTask());
                                mTask.setStatus(3, false);
                                break;
                            } else {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                                }
                            }
                        }
                    }
                }
            }
        }
        if (DBG) {
            Log.d("SkyDrive.java", "----- [pause] end ------");
        }
    }

    /**
     * Restarts the current task when the id matches and it is neither cancelled nor running:
     * resume announces status 4 and executeTask starts it, showing a toast if a Wi-Fi-only task
     * has no Wi-Fi.
     */
    @Override
    void resume(String taskId) {

        if(DBG){
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = "+ taskId);
            if (mCurTask != null){
                Log.d("SkyDrive.java", "  mCurTask taskId = "+ mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = "+ mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = "+ mCurTask.taskInfo.getProgress());
            }else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        if(mCurTask!=null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && (!mCurTask.isCancel() && !mCurTask.isRunning())){
            if(DBG)
                Log.d("SkyDrive.java","resume 1111111");
            mCurTask.resume();
            executeTask(mCurTask, true);
        }else{
            // Otherwise the containing group's current task is marked 4 without a callback; it
            // starts only when the queue reaches its group.
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
                for(int i=0; i<mTaskInfoGroupsList.size(); ++i){
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for( int j=0; j<curGroup.getCount(); ++j){

                        if(DBG)
                            Log.d("SkyDrive.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG)
                            Log.d("SkyDrive.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+ curGroup.getChildAt(j).getFileName());
                        if( curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound){
                        if(DBG)
                            Log.d("SkyDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());

                       SkyDriveIOTask mTask = new SkyDriveIOTask(curGroup.getContext(), (SkyDriveTaskInfo) curGroup.currentTask());
                       mTask.setStatus(4, false);
                       break;
                    }

                    if(DBG)
                        Log.d("SkyDrive.java","  bFound == false "+" @@ not found @@ ");

                }

            }

            if(! bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for(int i=0; i<mOnlyWifiGroupsList.size(); ++i){
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for( int j=0; j<curGroup.getCount(); ++j){

                        if(DBG)
                            Log.d("SkyDrive.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG)
                            Log.d("SkyDrive.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+ curGroup.getChildAt(j).getFileName());

                        if( curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }

                    }

                    if(bFound){
                        if(DBG)
                            Log.d("SkyDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());

                       SkyDriveIOTask mTask = new SkyDriveIOTask(curGroup.getContext(), (SkyDriveTaskInfo) curGroup.currentTask());
                       mTask.setStatus(4, false);
                       break;
                    }

                    if(DBG)
                        Log.d("SkyDrive.java","  bFound == false "+" @@ not found @@ ");

                }
            }
        }

        if(DBG){
            Log.d("SkyDrive.java", "----- [resume] end ------");
        }
    }

    /**
     * Saves task_state in the task's row. The value stored is the task's status when this runs,
     * and newStatus only appears in the failure log. Progress is saved with status 6 or 3, so a
     * restart can continue from it.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_uuid = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if (DBG) {
                Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
            }
            int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
            // update returns the number of rows changed, so 0 means no row had this task id.
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Saves a new destination, which updateDictionary calls when it hands a folder id to a child.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo taskInfo,String dstPath)
    {
      if(mDBProvider!=null)
      {
        String selection = "(task_uuid = ?)";
        String[] selectionArgs = { taskInfo.getTaskId() };
        ContentValues values = new ContentValues();
        values.put("task_file_dst_path", dstPath);
        int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
        if (d == 0) {
            Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
        }

      }
    }

    /**
     * Saves a new source value in the task_file_scr_path column for one task.
     */
    private void updateTaskUrl(SkyDriveTaskInfo taskInfo,String url)
    {
      if(mDBProvider!=null)
      {
        String selection = "(task_uuid = ?)";
        String[] selectionArgs = { taskInfo.getTaskId() };
        ContentValues values = new ContentValues();
        values.put("task_file_scr_path", url);
        int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
        if (d == 0) {
            Log.e("SkyDrive.java", "updateTaskUrl failed, filename = " + taskInfo.fileName + " url = " + url);
        }
      }
    }

    /**
     * Inserts or updates the group row: a query by uuid decides which, so calling it again for the
     * same group updates the row instead of adding another.
     */
    private void writeGroupToDB(SkyDriveTaskInfoGroup group){
        if (DBG) {
            Log.d("SkyDrive.java", "---- writeGroupToDB() start ----");
        }
        if(mDBProvider!=null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs={group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_group_table", null, selection, selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
            }
            // The cursor is closed before writing, so no read stays open on the table during the
            // insert or update.
            if (null != cur) {
                cur.close();
                cur = null;
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getId()    =" + group.getUuid());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getAppType() =" + group.getAppType());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getNetType() =" + group.getNetType());
            }
            if (!hasExit) {
                long count = mDBProvider.insert("skydrive_task_group_table", values);
                if (count < 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }else {
                int d = mDBProvider.update("skydrive_task_group_table", values, selection, selectionArgs);
                if (d == 0){
                    Log.e("SkyDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d("SkyDrive.java", "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one row per task through a single writable database handle. The first failed insert
     * stops the loop and leaves the rows already written.
     */
    private void writeTaskToDB(SkyDriveTaskInfoGroup newGroup){
        if(mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if(db == null){
                return;
            }

            for (int i = 0; i < newGroup.getCount(); i++) {
                SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo)newGroup.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_uuid", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", taskInfo.srcPath);
                values.put("task_file_tmp_path", taskInfo.tmpPath);
                values.put("task_file_parent_path", taskInfo.parentPath);
                values.put("task_file_size", taskInfo.size);
                values.put("task_file_name", taskInfo.fileName);
                values.put("task_file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_file_dst_path", taskInfo.dstPath);

                long count = mDBProvider.insert(db, "skydrive_task_table", values);
                if (count < 0) {
                    Log.e("SkyDrive.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row _id, which still works for invalid rows whose uuid is null or empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeGroupFomeDbByID for "+id);
        }
        if(mDBProvider!=null){
            String selection = "(_id = ?)";
            String[] selectionArgs = {id+""};
            int lines = mDBProvider.delete("skydrive_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeGroupFomeDbByID lines = "+lines);
            }
        }
    }

    /**
     * Deletes the group row only; its task rows are removed by removeTaskByGroupUUId.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeGroupFomeDbByUUID for "+ groupId);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("skydrive_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Deletes all task rows that point at the group, whatever their status.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeTaskByGroupId for " + groupId);
        }
        if (mDBProvider != null) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("skydrive_task_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Rebuilds the saved groups with their tasks. Columns are read by position, so the order of
     * ConstantValue.COLS_SKYDIRVE_TASK_GROUP must match these indexes. Rows with an empty uuid or
     * token, or with no usable tasks, are collected and deleted with their task rows after the
     * cursor is closed.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context context){
        ArrayList<SkyDriveTaskInfoGroup> taskInfoGroups = new ArrayList<SkyDriveTaskInfoGroup>();
        if(mDBProvider!=null){
            Cursor cur = mDBProvider.query("skydrive_task_group_table", ConstantValue.COLS_SKYDIRVE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    // Both uuid and token are needed to run a group again, so a row missing either
                    // is treated as invalid.
                    if(uuid != null && uuid.length() != 0 && token != null && token.length() != 0) {
                        SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);

                        readTaskFromDB(newGroup);
                        if(newGroup.getCount() > 0) {
                            taskInfoGroups.add(newGroup);
                        } else {
                            //record the invalid groups
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("SkyDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }

                    } else {
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), invalid group");
                        //record the invalid groups
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }

                }
            }

            if(null != cur)
            {
                cur.close();
                cur=null;
            }

            if(DBG)
               Log.d("SkyDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            if ( invalidGroupIds.size() > 0 ) {
                for ( int i = 0; i < invalidGroupIds.size(); i++ ) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG)
                        Log.d("SkyDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);

                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0 ) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return taskInfoGroups;
    }

    /**
     * Loads a group's tasks and works out how far the group got. Each task with status 5 adds one
     * to the progress index, and each finished file also adds its size. For example, a finished
     * 100-byte file, a finished folder and a pending file give index 2 and size 100.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup group){
        if (mDBProvider != null) {
            if (group == null || group.getUuid() == null || group.getUuid().length() <= 0) {
                return;
            }
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_table", ConstantValue.COLS_SKYDIRVE_TASK, selection, selectionArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    // The indexes follow ConstantValue.COLS_SKYDIRVE_TASK; index 12 is not read.
                    int tasktype = cur.getInt(3);
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = cur.getInt(4) == 0 ? false : true;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);

                    if (DBG) {
                        Log.d("SkyDrive.java", "----- [readTaskFromDB]  start ------");
                        Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                        Log.d("SkyDrive.java", "----- [readTaskFromDB]  end ------");
                    }
                    //only display group when it is not in canceled
                    if (taskInfo.status == 2) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "group is canceled");
                        }
                        // A single cancelled task empties the whole group, so readTaskGroupFromDB
                        // deletes that group as invalid.
                        group.removeAll();
                        cur.close();
                        return;
                    } else {
                        if (taskInfo.status == 5) {
                            progressIndex++;
                            if (!taskInfo.isDirectory()) {
                                progressSize += taskInfo.getSize();
                            }
                        }
                        group.addTask(taskInfo);
                    }
                }

                // The counters are set only on a group that still has tasks.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
                }
            }
            if (null != cur) {
                cur.close();
                cur = null;
            }
        }
    }


}
