package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuCloud extends CloudBase {
    
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "AuCloud.java";
    
    private final int PAGE_SIZE = 100;
    public static final String AUCLOUD_FOLDER_MIME = "application/vnd.aucloud-apps.folder";
    /**
     * Multipart bodies end each line with CRLF and start each boundary line with two hyphens
     * followed by the boundary string.
     */
    private static final String END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Upload and download bodies use different boundary strings, so each must be matched with its
     * own direction.
     */
    private static final String UPLOAD_BOUNDARY = "__boundary_au_smart_cloud_media_data__";
    private static final String DOWNLOAD_BOUNDARY = "__boundary_au_smart_cloud__";
    
    /**
     * Groups that may run only on wifi are kept in their own list; lookups and reports walk both
     * lists, normal groups first.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private ExecutorService mAddTaskExecutor;
    private ExecutorService mIOTaskExecutor;
    private DBProvider mDBProvider;
    private AuCloudIOTask mCurTask;
    /**
     * volatile covers only swaps of the list reference, not changes made to its contents.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    
    
    /**
     * Carries the access token used by every task in the group; setToken replaces it for all of
     * them.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
        public void setToken(String token) {
            this.token = token;
        }
    }
    
    /**
     * Adds the parent path, a cached flag and an upload URL to the shared task fields; clone()
     * must copy all of them.
     */
    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private boolean cached = false;
        private String uploadUrl = null;
        
        public AuCloudTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, AuCloud.this.getCloudType(), group);
        }
        
        @Override
        public void setTaskId(String taskId) {
            // Writes the field directly instead of going through the base class setter.
            this.taskId = taskId;
        }
         
        public String getParentPath() {
            return parentPath;
        }
        public void setParentPath(String parentPath) {
             this.parentPath = parentPath;
        }
        
        @Override
        protected Object clone() {
            // Shallow copy built field by field: msgObj and replyto stay shared with the original,
            // and any field added to the class must be added here or the clone loses it.
            AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath  = srcPath;
            newTaskInfo.tmpPath  = tmpPath;
            newTaskInfo.dstPath  = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;
            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.cached = cached;
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;
            return newTaskInfo;
        }
    }

    /**
     * Holds the async operations of one task so pause and cancel can stop whichever of them are
     * active.
     */
    class AuCloudIOTask {
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AuCloudTaskInfo taskInfo;
        Context context;
        
        AuCloudIOTask(Context context, AuCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }
        
        /**
         * Assumes the task's group is an AuCloudTaskInfoGroup; any other group type throws
         * ClassCastException here and in the token and progress getters.
         */
        public AuCloudTaskInfoGroup getGroup() {
            return (AuCloudTaskInfoGroup)((AuCloudTaskInfoGroup) taskInfo.getGroup());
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
         * sendCallback false changes and stores the status without notifying listeners.
         */
        void setStatus(int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [AuCloudIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [AuCloudIOTask] setStatus end ------");
            }
            
            // Canceled (status 2) is terminal: once set, no later call can move the task to
            // another state or resend a callback, so calling cancel() twice reports only once.
            if (isCancel()) {
                //If a task state set to cancel, it will no longer be changed
                return;
            }
            
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);
                
                // The stored status is written on the single-thread executor, so callers don't
                // wait on it and writes for all tasks land in the order they were submitted.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(AuCloudIOTask.this, newState);
                    }
                });
                
                if (sendCallback) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3 && sendCallback) {
                sendOnTaskStateChanged(taskInfo, newState);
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
                Log.d(TAG, "----- [AuCloudIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [AuCloudIOTask] cancel end ------");
            }
            
            // Running operations are only aborted while the task is running, but the task is
            // always marked canceled afterwards, including queued or paused tasks.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if(getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    
                    if(downloadOperation != null) {
                        downloadOperation.cancel(true);
                        // Each reference is cleared after cancel(true) so a later pause or cancel
                        // does not touch an operation that has already been stopped.
                        downloadOperation = null;
                    }
                    
                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    
                    if(executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                    
                } else if (isUpLoadTask()) {
                    if(uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }
        
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [AuCloudIOTask] pause start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  progress = " + taskInfo.getProgress());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [AuCloudIOTask] pause end ------");
            }
            
            // Status 0 is handled like running here. For any other state pause() does nothing at
            // all and sends no callback.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if(getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    
                    if(downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    
                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    
                    if(executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if(uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d(TAG, "----- [AuCloudIOTask] resume start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [AuCloudIOTask] resume end ------");
            }
            //Can not resume canceled task 
            if (isCancel()) {
                return;
            }
            // This only records status 4 and notifies. It starts no operation itself.
            setStatus(4, true);
        }
    }

    
    public AuCloud() {
        super(false, false);
        mTaskInfoGroupsList = new ArrayList<AuCloud.AuCloudTaskInfoGroup>();
        mOnlyWifiGroupsList = new ArrayList<AuCloudTaskInfoGroup>();
        // Both executors are single-threaded, so status writes and IO work each run one at a time
        // in submission order.
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int getCloudType() {
        // Passed to every group and task this class creates as their cloud type.
        return 8;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        // Only records the id; nothing is stopped here. The same id may be added more than once.
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if(mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                // Every group is assumed to have a current task; a null one fails on the field
                // reads below.
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                // msgId must be non-null. Normal groups are searched before wifi-only groups and
                // the first match wins; only each group's current task is compared, so queued
                // tasks behind it are never found.
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }
        if(mOnlyWifiGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }
        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                // Reports one entry per group, the group's current task only, with its last known
                // progress.
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        
        if(mOnlyWifiGroupsList != null) {
            if (DBG) Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        // The Bundle needs this class loader to unmarshal the MsgObj parcelable it carries.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        }
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen + onlyWifiLen;
        // With no groups at all, msgObj goes back without an unfinished-task array set.
        if(len > 0) {
            if (DBG) Log.d(TAG, "onQueryUnfinishTask len:" + len);
            // One slot per group, normal groups first, then wifi-only groups offset by
            // taskInfoLen. With 3 normal and 2 wifi-only groups, wifi entries fill indices 3 and
            // 4.
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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
            
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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
        // A reply is sent whenever msgObj was present, even when there are no tasks.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Nothing is sent when no task is current.
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }
}
