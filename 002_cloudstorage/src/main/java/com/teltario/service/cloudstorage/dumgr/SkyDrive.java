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

public class SkyDrive extends CloudBase  {
    private static final String TAG = "SkyDrive.java";
    private static final boolean DBG = MgrLog.DBG;

    private final static String HOME_FOLDER = "me/skydrive";


    private final static String ERROR_CODE_ALREADY_EXIST     = "resource_already_exists";


    private volatile ArrayList<String> canceList = new ArrayList<String>();


    /**
     * Task group that also carries a token; setToken replaces it for every task of the group,
     * since SkyDriveIOTask reads it through getGroupToken on each call.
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
     * Task record for this backend, adding parentPath and a cached flag to TaskInfo.
     */
    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {

        public SkyDriveTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, SkyDrive.this.getCloudType(), group);
        }
        private String parentPath = null;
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
         * Builds a new task on the same group and copies fields one by one; msgObj, replyto and
         * the group are shared references, not copies.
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
     * Wraps one SkyDriveTaskInfo together with the async operations that move its data, so cancel
     * and pause can stop whichever of them is live.
     */
    class SkyDriveIOTask {
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;

        }

        public SkyDriveTaskInfoGroup getGroup() {
            // The task's group must be a SkyDriveTaskInfoGroup, otherwise this cast throws
            // ClassCastException.
            return (SkyDriveTaskInfoGroup)(SkyDriveTaskInfoGroup)taskInfo.getGroup();
        }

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
         * Stores the new status, queues its persisted update and, when sendCallback is true,
         * notifies the listener; an unchanged status is reported again only when it is 3.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus end ------");
            }

            // Once a task is cancelled (status 2) its status is frozen: no later pause, resume or
            // repeated cancel changes it or sends another callback.
            if (isCancel()) {
                return;
            }

            // The new status is stored on the task before the database update is queued, so
            // isCancel() and isPause() see it at once on this thread.
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);

                // mAddTaskExecutor is single-threaded, so persisted status updates run one at a
                // time in the order they were queued, but possibly after the callback below has
                // already been sent.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(SkyDriveIOTask.this, newState);
                    }
                });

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

        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }
        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }
        boolean isRunning() {
            return taskInfo.isRunning();
        }
        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }
        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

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
                // A download task may hold up to four AsyncTasks, including
                // executeUploadOperation; each is interrupted with cancel(true) and its reference
                // cleared, so a later cancel or pause skips it.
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
                    // An upload task only holds a LiveOperation, which is cancelled without an
                    // interrupt flag.
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            // This runs even when the task was not running, so a task that has not started is
            // marked cancelled too; if it was already cancelled, setStatus returns without a
            // second callback.
            setStatus(2, true);
        }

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

            // Pause also applies when the status is 0, not only while running; in any other state
            // nothing is cancelled and no callback is sent.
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
                setStatus(3, true);
            }
        }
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
            // A cancelled task cannot be resumed; this returns before any status change or
            // callback.
            if (isCancel()) {
                return;
            }
            setStatus(4, true);


        }

        SkyDriveTaskInfo taskInfo = null;
        Context context = null;

        LiveOperation uploadOperation = null;
        AsyncTask<Void, Long, Boolean> downloadOperation = null;
        AsyncTask<Void, Long, Boolean> copyOperation = null;

        AsyncTask<Void, Long, Boolean> executeUploadOperation = null;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation = null;
    }

    private SkyDriveIOTask mCurTask;

    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;
    private ExecutorService mAddTaskExecutor;
    private ExecutorService mIOTaskExecutor;

    private DBProvider mDBProvider;

    public SkyDrive() {

        super(false, false);
        mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
        mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
        // Each single-thread executor runs its jobs one at a time in submission order; status
        // updates go through mAddTaskExecutor.
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Both inner classes pass this value to their superclass constructors, so it tags every task
     * and group created here.
     */
    @Override
    public int getCloudType() {
        return 4;
    }

    /**
     * This only records the msgId in canceList; no running task is stopped here.
     */
    @Override
    void cancelTaskByMsgId(String msgId)
    {
        Log.d(TAG, "addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

    /**
     * Returns the current task of the first group whose current task carries msgId, searching
     * mTaskInfoGroupsList before mOnlyWifiGroupsList, or null when none matches. Only each group's
     * current task is compared, and msgId must not be null.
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
     * Sends one unfinished-task response per group, for its current task and progress,
     * mTaskInfoGroupsList first and then mOnlyWifiGroupsList.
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

    @Override
    void onQueryUnfinishTask(Context context,Message msg){

        Bundle msg_data = msg.getData();
        // The class loader must be set before getParcelable, otherwise the bundle cannot rebuild
        // the MsgObj parcelable.
        msg_data.setClassLoader(MsgObj.class.getClassLoader());

        MsgObj msgObj = (MsgObj) msg_data.getParcelable("bundle_key_msgobj");
        // Without a MsgObj no reply is sent at all.
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        }
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen+onlyWifiLen;
        // With both lists empty the MsgObj is sent back without any unfinished tasks set on it.
        if(len > 0) {
            if(DBG){
                Log.d(TAG, "onQueryUnfinishTask len:" + len);
            }
            // Tasks from mTaskInfoGroupsList fill indices 0 to taskInfoLen-1 and those from
            // mOnlyWifiGroupsList follow; with 2 and 3 groups, len is 5 and the second list lands
            // at indices 2, 3 and 4.
            MsgObj.UnFinishTaskObj unFinishTasks[] = new MsgObj.UnFinishTaskObj[len];
            for(int i=0; i<mTaskInfoGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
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

        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    /**
     * Does nothing when no task is current.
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


}
