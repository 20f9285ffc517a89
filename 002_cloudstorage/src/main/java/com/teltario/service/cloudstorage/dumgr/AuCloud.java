/*
 * Runs queued uploads and downloads against a remote photo API, executing one transfer task at a
 * time. upload and download check a request, expand it into per-file task records on
 * mAddTaskExecutor, write them to aucloud_resume_table and aucloud_task_group_table, and then
 * append the group to mTaskInfoGroupsList or, for Wi-Fi-only groups, to mOnlyWifiGroupsList.
 * mCurTask is the one active AuCloudIOTask. After a task succeeds, startNewTask takes the next
 * task of its group; removing a group hands over to removeGroupAndStartNewOne, which starts the
 * head of a queue. Network and file work runs as AsyncTasks on the single-threaded
 * mIOTaskExecutor. Status changes go through setStatus, which also queues a database update, and
 * initDb restores saved groups when the service starts.
 */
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
import android.os.Handler;
import android.os.Messenger;
import android.webkit.MimeTypeMap;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import java.io.File;
import android.content.ContentValues;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One instance holds all queue state for this cloud type. The queue lists and mCurTask are changed
 * in onPostExecute callbacks, which AsyncTask runs on the main thread. None of the doInBackground
 * bodies here touch the two queue lists.
 */
public class AuCloud extends CloudBase {
    /** The photo API's address, the setting teltario.aucloud.url as for AuCloudClient. */
    private static String apiUrl() {
        // Read again on every call, so changing the system property affects the next request.
        // Every request address is this base followed by /v1/service; the built-in default is used
        // only when the property is unset.
        return System.getProperty("teltario.aucloud.url", "https://au-cloud-api.auone.jp");
    }

    
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "AuCloud.java";
    
    private final int PAGE_SIZE = 100;
    public static final String AUCLOUD_FOLDER_MIME = "application/vnd.aucloud-apps.folder";
    private static final String END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * executeUploadTask writes this same text as a literal, both in the Content-Type header and
     * between the body parts. If one copy changes and the other does not, the server cannot split
     * the body.
     */
    private static final String UPLOAD_BOUNDARY = "__boundary_au_smart_cloud_media_data__";
    /**
     * Boundary that wraps download responses. copyAuCloudFile repeats this text as a literal to
     * compute the length of the closing boundary line, which it cuts off the end of each
     * downloaded file.
     */
    private static final String DOWNLOAD_BOUNDARY = "__boundary_au_smart_cloud__";
    
    /**
     * Queue of groups whose net type is not 1. Index 0 is the group that removeGroupAndStartNewOne
     * and initDb start next. A group leaves the list when it finishes, fails with a removing
     * error, is cancelled, or its account or storage disappears.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Queue of groups with net type 1 (Wi-Fi only), handled like mTaskInfoGroupsList. When one
     * queue empties, the scheduler falls back to the head of the other.
     */
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    /**
     * Single thread that builds new groups, runs initDb's restore and performs every database
     * write. Jobs run in submission order, so the rows of a new group are inserted before any
     * later status update for its tasks reaches the database.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * Single thread for the transfer AsyncTasks (upload, cache checksum, download, move and copy).
     * Only one of them runs at a time, and a newly posted stage waits until the running one
     * finishes.
     */
    private ExecutorService mIOTaskExecutor;
    /**
     * Created once, by the first initDb call. Every database helper here checks it for null, so
     * reads and writes made before initDb do nothing.
     */
    private DBProvider mDBProvider;
    /**
     * The task the scheduler treats as active. startNewTask, removeGroupAndStartNewOne, upload,
     * download, initDb, onSdcardRemoved and pause replace it; removeGroupAndStartNewOne and
     * onSdcardRemoved set it to null when both queues are empty.
     */
    private AuCloudIOTask mCurTask = null;
    /**
     * msgIds of download requests cancelled through cancelTaskByMsgId. The list is synchronized
     * because download's doInBackground reads it on a worker thread while other callers add to it.
     * download's onPostExecute removes an id once it has acted on it.
     */
    private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());
    
    
    /**
     * A TaskInfoGroup that also carries the bearer token sent with every request for its tasks.
     * writeGroupToDB saves the token with the group row, and readTaskGroupFromDB rebuilds the
     * group with it.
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
     * Task record with the fields this cloud adds to TaskInfo. parentPath holds the local folder
     * of an upload entry, cached marks a download served from the cache, and uploadUrl is saved
     * and restored together with the progress.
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
            this.taskId = taskId;
        }
         
        public String getParentPath() {
            return parentPath;
        }
        public void setParentPath(String parentPath) {
             this.parentPath = parentPath;
        }
        
        /**
         * Builds a new task of the same type in the same group and copies each listed field by
         * reference. msgObj, replyto, copyDir and the copyfile array are therefore shared with the
         * original. pause(String) uses this to put a fresh record in place of a paused download.
         */
        @Override
        protected Object clone() {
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
     * Binds one task record to the AsyncTasks currently working on it, so cancel and pause can
     * stop them. Each handle is set when its stage starts and is set back to null in that stage's
     * onPostExecute.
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
         * Every AuCloudTaskInfo created in this class is built with an AuCloudTaskInfoGroup, so
         * this cast holds for all tasks that come from here.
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
         * Central status change. It updates the record, queues the database write and, if
         * sendCallback is set, notifies clients. A task at status 2 never changes again. Setting
         * the same status again does nothing, except status 3 with a callback, which sends the
         * paused state once more. initDb, upload and download use that case to re-announce a
         * paused current task.
         */
        void setStatus(int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [AuCloudIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [AuCloudIOTask] setStatus end ------");
            }
            
            if (isCancel()) {
                //If a task state set to cancel, it will no longer be changed
                return;
            }
            
            // The status is stored on taskInfo before the database job is queued. When
            // updateTaskStatus runs, it reads the status from taskInfo rather than from newState,
            // so it saves whatever the record holds at that moment.
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);
                
                // Sent to the add-task thread so this write stays in order behind the insert of
                // the group's rows, which happens on the same thread.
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
        
        /**
         * Stops any attached AsyncTasks, but only while isRunning() holds; the task moves to
         * status 2 with a callback in every case. After cancel(true), AsyncTask calls onCancelled
         * instead of onPostExecute, so the handles are cleared here rather than by the callbacks.
         * Callers delete a download's temporary file themselves.
         */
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
            
            if (isRunning()) {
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
            }
            setStatus(2, true);
        }
        
        /**
         * Unlike cancel, this does nothing to a task that is neither running nor at status 0.
         * Status 0 is accepted as well, so a current task that has not started can be paused. The
         * same AsyncTask handles are stopped, and status 3 is announced.
         */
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

        /**
         * Only sets status 4 and notifies clients; the caller must start the transfer, as
         * resume(String) does through executeTask. A task at status 2 stays cancelled.
         */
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
            setStatus(4, true);
        }
    }

    
    /**
     * Both queues start empty. initDb fills them from the database, and upload and download add to
     * them. Each executor has a single thread, so work posted to either one runs in order.
     */
    public AuCloud() {
        super(false, false);
        mTaskInfoGroupsList = new ArrayList<AuCloud.AuCloudTaskInfoGroup>();
        mOnlyWifiGroupsList = new ArrayList<AuCloudTaskInfoGroup>();
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Every task and group created here is stamped with this value through the TaskInfo and
     * TaskInfoGroup constructors.
     */
    @Override
    public int getCloudType() {
        return 8;
    }

    /**
     * Only records the msgId. download checks this list before and after it expands the requested
     * files and drops the request if the id is present. No other method here reads the list.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Matches on msgId, not task id, and compares only the current task of each group. The normal
     * queue is searched first, then the Wi-Fi-only queue, and null is returned when nothing
     * matches. msgId must be non-null because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if(mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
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

    /**
     * Sends one unfinished-task response for each queued group, built from the group's current
     * task and its stored progress, normal queue first. Tasks later in a group are not reported.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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

    /**
     * Answers a query with one entry per queued group, taken from its current task. Normal groups
     * fill the slots 0 to taskInfoLen-1 and Wi-Fi-only groups fill the slots after them; two
     * normal groups and one Wi-Fi group give slots 0, 1 and 2. With no groups, the msgObj is sent
     * back without an array.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        }
        // Both sizes are read once and then used as array offsets, so the lists must not change
        // while the array is being filled.
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen + onlyWifiLen;
        if(len > 0) {
            if (DBG) Log.d(TAG, "onQueryUnfinishTask len:" + len);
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
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    /**
     * Re-sends the active task's stored progress so the notification can be redrawn. Nothing
     * happens when there is no active task.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * A repeat call only re-announces a paused current task. The first call creates the provider
     * and restores saved groups on mAddTaskExecutor. In onPostExecute, groups of accounts that no
     * longer exist are dropped before a task is chosen, and the normal queue is preferred over the
     * Wi-Fi-only queue.
     */
    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        if (null != mDBProvider) {
            if (null != mCurTask) {
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }

        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {
            @Override
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... arg0) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> result) {
                TaskInfoGroup curTaskInfoGroup = null;
                if (null != result && result.size() > 0) {
                    Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Read before the restored groups are added. A task is started here only for a
                    // queue that was empty; otherwise the existing mCurTask keeps running.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0 ? true : false);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0 ? true : false);
                    addToGroupList(result);
                    // Runs after the restored groups are listed, so groups whose account name is
                    // no longer on the device are removed from both queues and from the database
                    // before any of them can start.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A restored task with status 3 stays paused and is only announced again;
                        // any other status starts through executeTask without a toast.
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            Log.d("AuCloud.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            Log.d("AuCloud.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("AuCloud.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("AuCloud.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    // Wi-Fi-only groups (net type 1) go to their own queue
    private void addToGroupList(ArrayList<AuCloudTaskInfoGroup> result) {
        // Keeps the order of result, which is the order in which readTaskGroupFromDB read the
        // group rows.
        TaskInfoGroup curTaskInfoGroup;
        for (int i = 0; i < result.size(); i++) {
            curTaskInfoGroup = result.get(i);
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add((AuCloudTaskInfoGroup) curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add((AuCloudTaskInfoGroup) curTaskInfoGroup);
            }
        }
    }

    /**
     * Checks the request on the calling thread, replying with sendOnAddTaskError and queuing
     * nothing when a check fails. On mAddTaskExecutor it then builds one upload task per local
     * entry and saves the group, and in onPostExecute it queues the group and may start it.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d("AuCloud.java", "upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (null == msgObj) {
            Log.e("AuCloud.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        // The account object must be a JSON string with an access_token field. That token is
        // stored on the group and sent as the bearer for every request the group makes.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (null == token) {
            Log.e("AuCloud.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        if (null == msgObj.getFileObjFiles() || 0 == msgObj.getFileObjFiles().length) {
            Log.e("AuCloud.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        if (null == msgObj.getFileObjPath()) {
            Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (null == msgObj.getStorageObj().getStorageName() || 0 == msgObj.getStorageObj().getStorageName().length()) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... arg0) {
                AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("AuCloud.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                }

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();

                // Expands the requested local files and folders, unless the client marks them as
                // already expanded. The parent of the first expanded entry counts as the top
                // level: entries in that folder are uploaded into the chosen target, whose file id
                // becomes their destination.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d("AuCloud.java", "upload topFileParentPath:" + topFileParentPath);
                // Each expanded entry, folder or file, becomes a task of type 1. Folders get no
                // size, and entries below the top level keep a null destination.
                for (File file : expandFilesInfo.expandfiles) {
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) Log.d("AuCloud.java", "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());

                    if (DBG) Log.d("AuCloud.java", "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // top-level entries go straight into the chosen target folder
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }

                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) {
                        Log.d("AuCloud.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    }

                    // Uploads read straight from srcPath. tmpPath is set to the app cache
                    // directory only so that the row has a value.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }

                // An empty expansion builds no group, and the client gets the "empty group" error
                // in onPostExecute.
                if (newGroup.getCount() > 0) {
                    // Only the source path of the first task is checked for removed external
                    // storage before the group is saved.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        return null;
                    }

                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Task rows are written before the group row. readTaskGroupFromDB deletes a
                    // group row that has no task rows, so a group interrupted between the two
                    // writes is not restored half-built.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                if (null == result) {
                    Log.e("AuCloud.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // Checked on the main thread after the group has been saved. If the account
                    // has gone meanwhile, the saved rows are deleted on mAddTaskExecutor and the
                    // client gets an error instead of a queued group.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });

                        sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                        return;
                    }

                    // These are sampled before the new group is added. An empty queue, with no
                    // transfer running, means this group becomes the running one.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    Log.d("AuCloud.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The group joins the queue that matches its net type.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    // Example: both queues are empty and a Wi-Fi-only group arrives. bShouldRun is
                    // true, but the normal queue is still empty, so this branch is skipped and the
                    // next one starts the group, and only while Wi-Fi is connected.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // A group in the normal queue starts at once; a task already at status
                            // 3 is only announced again.
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                executeUploadTask(mCurTask);
                            }else{
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        // The group waits behind the active transfer, and its first task is
                        // reported with state 7. The active task is retried if isError() holds, or
                        // announced again if it is paused.
                        Log.d("AuCloud.java", "upload add new task");
                        sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }



    /**
     * Maps the text after the last dot, lowercased, through the platform MimeTypeMap; "IMG.JPG"
     * gives "jpg" and "image/jpeg". It is given the full source path, so with no dot at all the
     * result is an empty string, and an unknown extension gives null. isShouldUpload rejects both.
     */
    private String getMimeType(String fileName) {
        int p = fileName.lastIndexOf('.');
        if (p < 0)
            return "";
        String extension = fileName.substring(p + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (DBG) {
            Log.d("AuCloud.java", "getMimeType extension:" + extension + ", mimeType:" + mimeType);
        }
        return mimeType;
    }

    /**
     * Accepts only these six types. Any extension that the map turns into application/octet-stream
     * is accepted too.
     */
    private boolean isShouldUpload(String mime) {
        return "image/jpeg".equals(mime) ||
                "video/3gpp".equals(mime) ||
                "video/mp4".equals(mime) ||
                "video/webm".equals(mime) ||
                "application/octet-stream".equals(mime) ||
                "video/quicktime".equals(mime);
    }

	/**
	 * Checks run in this order: folder entry, MIME type, file present and long enough, external
	 * storage. The task is then set to running and a multipart POST is posted on mIOTaskExecutor.
	 * A failed check ends the whole group through removeGroupAndStartNewOne; a folder entry
	 * instead counts as done.
	 */
	private void executeUploadTask(final AuCloudIOTask task) {

		// The photo cloud keeps media, not folders: a folder entry finishes with status 5 and
		// the next task, its media among them, starts, as in executeDownLoadTask.
		if (task.taskInfo.isDirectory()) {
			task.setStatus(5, true);
			startNewTask(task);
			return;
		}

		// Derived from the source path rather than from fileName, so the extension of the local
		// file decides.
		String mimeType = getMimeType(task.taskInfo.getSrcPath());

		if (!isShouldUpload(mimeType)) {
			Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
			// Error 5 with status 6 ends the group, so the files after this one in the same
			// request are not tried.
			task.taskInfo.setErrorCode(5);
			task.taskInfo
					.setErrorMsg("The specified extension or file format cannot be uploaded!");
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		File file = new File(task.taskInfo.getSrcPath());
		String desPath = task.taskInfo.getDstPath();
		Log.d("AuCloud.java", "executeUploadTask desPath:"+desPath+" getSrcPath:"+task.taskInfo.getSrcPath()+",fileName:"+task.taskInfo.getFileName());
		// A file shorter than the stored progress is treated like a missing file: error 104,
		// status 6, and the group is removed.
		if ((file == null) || (!file.exists())
				|| (file.length() < task.taskInfo.progress)) {
			Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("AuCloud.java", "  status = " + task.taskInfo.getStatus());
			Log.e("AuCloud.java", "  desPath= " + desPath);
			Log.e("AuCloud.java", "  file.exists() = " + file.exists());
			Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		// Clients get state 2 directly, without setStatus, and the group is removed.
		if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
			Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		// Status 1 is set and announced before the request is built, so a pause or cancel that
		// arrives after this point finds a running task.
		task.setStatus(1, true);
		
		task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
			// Written in doInBackground on the worker thread and read in onPostExecute on the main
			// thread.
			private volatile int errorCode;
			private volatile String errorString;
			private volatile String fileId;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				InputStream input = null;
				HttpsURLConnection con = null;
				DataOutputStream ds = null;
				InputStream in = null;
				// Every operation posts to this one endpoint; the method form field written below
				// chooses upload.
				String urlstr = apiUrl() + "/v1/service";
				try {
					if (DBG)
						Log.d("AuCloud.java", "uploadOperation urlstr:" + urlstr);
					URL url = new URL(urlstr);
					
					SSLContext sc = null;
					try {
						sc = SSLContext.getInstance("SSL");
						// default trust managers, so the server certificate is verified
						sc.init(null,
								null,
								new SecureRandom());
					} catch (Exception e) {
						// Any failure to set up the SSL context is turned into an IOException, so
						// it is reported as error 206 like other I/O failures.
						throw new IOException(e);
					}
					con = (HttpsURLConnection) url
							.openConnection();
					con.setSSLSocketFactory(sc.getSocketFactory());
					
					con.setRequestProperty("Authorization", "Bearer " + task.getGroup().token);

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type","multipart/form-data;boundary=__boundary_au_smart_cloud_media_data__");
					// Chunked streaming sends the body in 1 MiB chunks, so the whole file is not
					// buffered and no Content-Length is needed in advance.
					con.setChunkedStreamingMode(1024*1024);
					con.connect();
					ds = new DataOutputStream(con.getOutputStream());
					// Parts in order: method, format set to json, media_title set to the file
					// name, then the file data. Each part is a boundary line, a
					// Content-Disposition header, a blank line, and the value followed by CRLF.
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"method\"" + "\r\n");
					ds.writeBytes("\r\n");
					ds.write("auone.photoapi.media.upload".getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"format\"" + "\r\n");
					ds.writeBytes("\r\n");
					ds.write(("json").getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"media_title\"" + "\r\n");
					ds.writeBytes("\r\n");
					ds.write(task.taskInfo.fileName.getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					// Written as UTF-8 bytes because DataOutputStream.writeBytes keeps only the
					// low byte of each char and would garble a non-ASCII file name.
					ds.write(("Content-Disposition: form-data; name=\"media_data\";filename=\""
							+ task.taskInfo.fileName
							+ "\""
							+ "\r\n"
							).getBytes("utf-8"));
					
					ds.writeBytes("\r\n");
					// Reads 8 KiB at a time. Each chunk is flushed, and progress is published as
					// bytes sent so far against the stored size.
					byte[] buffer = new byte[8192];
					long length = 0;
					int count = -1;
					input = new FileInputStream(task.taskInfo.srcPath);
					while ((count = input.read(buffer)) != -1) {
						ds.write(buffer, 0, count);
						length += count;
						ds.flush();
						if(isCancelled()) {
							if(DBG) Log.d("AuCloud.java", "upload task is cancelled!");
							input.close();
							ds.close();
						} else {
							publishProgress(length , task.taskInfo.size);
						}
					}
					
					// CRLF ends the file part, and the closing boundary carries two trailing
					// hyphens. The response is read only after the request stream is closed.
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "--" + "\r\n");
					input.close();
					ds.flush();
					ds.close();
					in= con.getInputStream();
					if (DBG) Log.d("AuCloud.java", "begin to analyze the response stream!");			
					if(in==null){
						Log.e("AuCloud.java", "in is null");
						return false;
					}
					
					// The whole response is collected into one string and parsed as JSON.
					StringBuffer out = new StringBuffer();
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) != -1;) {
						out.append(new String(b, 0, n));
					}
					String temp = out.toString();
					if (DBG) Log.d("AuCloud.java", "response: " + temp);

					JSONObject auCloudJsonObject = new JSONObject(temp);
					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
					String stat = auCloudObject.getStat();
					// A stat other than ok maps the service's error code through
					// transformUploadErrorCode; for example 201 becomes 2, and onPostExecute then
					// removes the group.
					if (!stat.equals("ok")) {
						Log.e("AuCloud.java", "stat is not ok");
						errorCode = auCloudObject.getErrorCode();
						errorString = auCloudObject.getErrorMessage();
						Log.e("AuCloud.java", "errorCode:"+errorCode+", errorString:"+errorString);
						errorCode = transformUploadErrorCode(errorCode);
						return false;
					}
					
					AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
					if (DBG) Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
					
					int totalSize =auResponse.getMediaListCount();
					Log.d("AuCloud.java", "media account: " + totalSize);
					AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
					// If the response lists several media, the id of the last one is kept and
					// stored on the task after success.
					if(mediaFiles != null && mediaFiles.length > 0) {
						for(int i=0; i<mediaFiles.length; i++) {
							String fileName = mediaFiles[i].getMediaTitle();
							fileId = mediaFiles[i].getMediaId();
							Log.d("AuCloud.java", "fileName:"+fileName+", fileId:"+fileId);
						}
					}

					in.close();
					con.disconnect();
					result = true;
				} catch (IOException ie) {
					// I/O failures give 206 and any other exception gives 999.
					// isRemovedByErrorCode returns 1 for both, so the group stays queued with this
					// task in status 6.
					Log.e("AuCloud.java", "upload IOException");
					errorCode = 206;
					errorString = ie.getMessage();
					ie.printStackTrace();
				}catch (Exception e) {
					Log.e("AuCloud.java", "upload Exception");
					errorCode = 999;
					errorString = e.getMessage();
					e.printStackTrace();
				} finally {
					try {
						con.disconnect();
					} catch (Exception e) {
					}
					
					if (ds != null) {
						try {
							ds.close();
						} catch (Exception e) {
						}
					}
					if (input != null) {
						try {
							input.close();
						} catch (Exception e) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
						
				}
				return result;
			}
			
			private long curProcess = 0;
			private long lastProcess = 0;
			// The stored progress is updated on every call, but clients hear of it only when it
			// has grown by more than 1% of the total or by more than 512 KiB since the last
			// report. With a 10,000,000-byte file, a gain of 100,001 bytes is enough.
			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}
				
				curProcess = values[0];
				task.taskInfo.progress = curProcess;
				if (curProcess - lastProcess > values[1] * 0.01
						|| curProcess - lastProcess > 512 * 1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			// Does nothing further if the task was cancelled or paused in the meantime. On success
			// it reports 100%, stores the remote id, sets status 5 and moves on in the group.
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
					Log.d("AuCloud.java", "  result:"+result);
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("AuCloud.java", "  errorCode   = " + errorCode);
					Log.d("AuCloud.java", "  errorString = " + errorString);
					Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
				}

				task.uploadOperation = null;
				
				if ((task.isCancel()) || (task.isPause())) {
					return;
				}
				
				if (result) {
					task.taskInfo.setFileId(fileId);
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
							task.taskInfo.size);
					task.setStatus(5, true);
					
					if (task.taskInfo.isDirectory()) {
						updateDirectory(task, fileId);
					}
					
					startNewTask(task);
				} else {
					// Codes for which isRemovedByErrorCode returns 0 or 2 end the group. Any other
					// code leaves the group queued with this task as the errored current task,
					// which a later upload, download or initDb call retries.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else if (isRemovedByErrorCode(errorCode) == 2) {
						task.taskInfo.setErrorCode(errorCode);				
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
					}
				}

			}
		};

		task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * Stays within the same group: its next task becomes mCurTask and starts through executeTask,
	 * which may show the Wi-Fi toast. When the group has no next task, it is removed and the
	 * queues pick the next group.
	 */
	private void startNewTask(AuCloudIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new AuCloudIOTask(task.context,
					(AuCloudTaskInfo) nextTaskInfo);
			executeTask(mCurTask , true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Takes the group out of the queue that matches its net type and deletes its rows on
	 * mAddTaskExecutor. Unlike removeGroupAndStartNewOne, it neither cancels mCurTask nor starts
	 * anything.
	 */
	private void removeGroup(final AuCloudTaskInfoGroup group) {
		if (DBG) Log.d("AuCloud.java", "----- [removeGroup] start ------");
		if (DBG) Log.d("AuCloud.java", "before mTaskInfoGroupsList.size() = " +
				mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
		if (DBG) Log.d("AuCloud.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
		
		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}
		
	    mAddTaskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
	    
		if (DBG) Log.d("AuCloud.java", "after mTaskInfoGroupsList.size() = " +
				mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
		if (DBG) Log.d("AuCloud.java", "----- [removeGroup] end ------");
	}

	/**
	 * After removal, the next task comes from the head of the queue of the same kind, falling back
	 * to the other queue. A head task at status 3 becomes mCurTask but is not started. When both
	 * queues are empty, mCurTask becomes null.
	 */
	private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
		if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] start ------");
		if (DBG) Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
		if (DBG) Log.d("AuCloud.java", "  group.getNetType() = " + group.getNetType());
		if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
		
		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}
		
	    mAddTaskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
	    
		if (DBG) Log.d("AuCloud.java", "group.currentTask().isError():"+group.currentTask().isError());
		// If the removed group is the active one and its current task is in error, mCurTask is
		// cancelled first, so the record moves to status 2 and clients are told before mCurTask is
		// replaced.
		if (mCurTask != null && 
			mCurTask.getGroup().getUuid().equals(group.getUuid()) &&
			group.currentTask().isError()) {
			if (DBG) Log.d("AuCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
			mCurTask.cancel();
		}
		if (DBG) Log.d("AuCloud.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
		if (group.getNetType() == 1) {
			if (mOnlyWifiGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else if (mTaskInfoGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else {
				mCurTask = null;
			}
		} else {		
			if (mTaskInfoGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else if (mOnlyWifiGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else {
				mCurTask = null;
			}
		}	   
		
	    if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
	}
	
	/**
	 * For the tasks after the group's current position whose parentPath equals this folder's
	 * source path, sets the destination and file id to the folder's remote id. Only direct
	 * children match. Each destination is saved on mAddTaskExecutor.
	 */
	private void updateDirectory(AuCloudIOTask task, final String fileId) {
		if (DBG)
			Log.d("AuCloud.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
					+ task.taskInfo.getSrcPath());
		for (int i = task.taskInfo.getGroup().getProgressIndex()+1; i < task.getGroup().getCount(); i++) {
			final AuCloudTaskInfo item = (AuCloudTaskInfo) task.getGroup().getChildAt(i);
			if (DBG)
				Log.d("AuCloud.java", "item.taskInfo.getParentPath():" + item.getParentPath()
						+ " getFileName:" + item.getFileName());
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				if(DBG) Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
				item.setDstPath(fileId);
				item.setFileId(fileId);
			    mAddTaskExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						updateTaskDstPath(item, fileId);
					}
				});
			}
		}
	}
	
    /**
     * Changes only file_dst_path of the row with this task_id. If no row changes, the failure is
     * logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] { item.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("aucloud_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = "
                        + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Dispatches by task type. In a Wi-Fi-only group nothing starts without Wi-Fi, and bShowToast
     * decides whether the user is told. A task type other than 0 or 1 does nothing.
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
     * Fetches media info for each requested id, collecting pages for as long as the first entry of
     * the last page reports a next page, and then expands the collected entries under parentPath.
     * Exceptions from the private overload, such as IOException from canonical path resolution,
     * reach the caller.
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
            do {
                hasNextpage = false;
                returnFiles = getFileInfo(fileObj.getFileId(), token, 100, index);
                if (returnFiles != null) {
                    for (MsgObj.FileObj obj : returnFiles) {
                        files.add(obj);
                    }
                    // getFileInfo gives every entry of one response the same next-page flag, so
                    // reading entry 0 is enough.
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
     * Works depth-first. Each entry becomes a task of type 0 whose destination is parentPath/name
     * and whose source is its remote id, and a folder's children follow it at once under the
     * folder's own path. An entry whose resolved destination leaves parentPath is skipped; with
     * parentPath "/sd/P", the name "../x.jpg" resolves to "/sd/x.jpg" and is skipped.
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

                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(file.getLastModified() + "");
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());

                // The remote id also serves as the source path; executeDownloadFile builds its
                // request from fileId.
                newTaskInfo.setSrcPath(file.getFileId());

                newTaskInfo.setSize((long) file.getFileSize());
                taskInfos.add(newTaskInfo);
                // A folder's children are fetched as the media of the album with that id, and
                // their destinations are built under the folder's path.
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
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * destination must start with the base plus a separator and be longer than that prefix. With
     * base "/sd/P", "/sd/P/a.jpg" passes, while "/sd/Pics/a.jpg" and "/sd/P" itself fail.
     */
    private static boolean isInsideFolder(String parentPath, String destPath) throws IOException {
        String base = new File(parentPath + "/").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String dest = new File(destPath).getCanonicalPath();
        return dest.startsWith(prefix) && dest.length() > prefix.length();
    }

    /**
     * Requests album pages of 100, starting at page 1, until a response reports no next page or a
     * request fails, and returns every entry collected. If the first page fails, the result is an
     * empty list.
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
     * GETs media info for one id with the bearer token. Each media entry becomes a FileObj that is
     * not a folder, has size 0, has its times parsed and carries the response's next-page flag. An
     * HTTP status other than 200, a stat other than ok, a missing list or any exception gives
     * null.
     */
    public MsgObj.FileObj[] getFileInfo(String mediaId, String accessToken, int numPerPage, int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }
        String uri = apiUrl() + "/v1/service?method=auone.photoapi.media.getInfo&format=json"
                + "&media_id=" + mediaId;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpHelper = new HttpOperation();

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
                // The formatter uses the default locale and time zone, so times are read as local
                // time. A time that is null or cannot be parsed leaves 0.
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

                // isDirectory is always false in this method, so every entry gets the "-WR"
                // permission string.
                returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, fileSize, modifyTimeInLong,
                        isDirectory ? "DWR" : "-WR", false);
                returnFiles[i].setFileId(fileId);
                returnFiles[i].setCreateTime(createTimeInLong);
                // Every entry of one response gets the same flag; a value of 1 means more pages
                // follow.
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
            // HttpOperation is shut down and the stream closed on every path, early returns
            // included.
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
     * Works like getFileInfo but lists one album page, sending per_page and page in the query and
     * setting each entry's parent id to the album id. An empty page also gives null, which makes
     * childList stop paging.
     */
    public MsgObj.FileObj[] getMediaListInAlbum(String albumId, String accessToken, int numPerPage, int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getMediaListInAlbum temp");
        }
        String uri = apiUrl() + "/v1/service?method=auone.photoapi.album.getMedia&format=json"
                + "&album_id=" + albumId + "&per_page=" + numPerPage + "&page=" + curPage;
        if (DBG) {
            Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpHelper = new HttpOperation();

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

            // The array is sized from the list actually returned, and each slot is filled in
            // order.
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
     * Probes a "sampleuser" subfolder. If it does not exist, it is created, checked and deleted
     * again when writable. An existing one is only checked. A folder that mkdirs could not create
     * reports canWrite false, and any exception also counts as not writable.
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
     * Classifies mapped codes for the onPostExecute handlers. 5, 201 and 209 give 0 and 2 gives 2;
     * both remove the group, and for 0 the download handler also deletes the temporary file. Every
     * other code gives 1, which keeps the group, and for downloads allows a retry.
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
     * Returns the access_token field of a JSON string. A null or non-string account, malformed
     * JSON or a missing field gives null; for example {"access_token":"x"} yields "x".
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
	
	// Handle Download action
	@Override
	void download(final Context context, Message msg) {
		// Uses the same checks as upload, with task type 0 in the error replies. On
		// mAddTaskExecutor it lists the requested remote media, builds one download task per entry
		// under the target folder and saves the group; onPostExecute then queues the group.
		// canceList is checked before the listing, after it and again in onPostExecute.
		Log.d("AuCloud.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		if (msgObj == null) {
			Log.e("AuCloud.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		final String token = createAuCloudTokens(msgObj.getStorageObj()
				.getAccount());
		if (token == null) {
			Log.e("AuCloud.java", "token == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}
		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("AuCloud.java",
					"msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
 
		AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
			private volatile int errorCode;
			private volatile String errorString;
			private volatile String msgId;
			@Override
			protected AuCloudTaskInfoGroup doInBackground(Void... params) {
			    // A request cancelled before work starts returns null. onPostExecute then removes
			    // the msgId from canceList and reports the error.
			    msgId = msgObj.getMsgId();
			    if (msgId != null && msgId.length() > 0) {
			        if (canceList.contains(msgId)) {
			            Log.e("AuCloud.java", "cancel task!!");
			            return null;
			        }
			    }
				if (DBG) Log.d("AuCloud.java", "download(), start at = " + System.currentTimeMillis());
				AuCloudTaskInfoGroup taskInfoGroup = new AuCloudTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), token);
				taskInfoGroup.setAppName(msgObj.getAppName());
				taskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				taskInfoGroup.setNetType(msgObj.getNetType());
				taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				taskInfoGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) Log.d("AuCloud.java", "download appName:" + msgObj.getAppName() + ", appType:" + taskInfoGroup.getAppType()
				        + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():"
				        + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
				long totalFileSize = 0;

				com.teltario.service.cloudstorage.common.MsgObj.FileObj copyDir = msgObj
						.getFileObjPath();
				com.teltario.service.cloudstorage.common.MsgObj.FileObj[] copyFileObj = msgObj
						.getFileObjFiles();
				String dstPath = null;

				// Local folder path of the target; each task's destination is built under it.
				String targetFolder = copyDir.getFullPath();

				// In case sdcard is unmounted or the output folder is not
				// writable.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("AuCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
					errorCode = 999;
					errorString = "folder not writable";
					return null;
				}

				try {
					// The listing makes network requests on this worker thread; any failure aborts
					// the whole request with no rows written.
					ArrayList<AuCloudTaskInfo> listTask = expandFiles(token, copyFileObj, targetFolder, taskInfoGroup);
					if (listTask != null) {
						for (AuCloudTaskInfo taskTmp : listTask) {
							dstPath = taskTmp.getDstPath();
							// Paths from expandFiles already start with the target folder.
							taskTmp.setDstPath(dstPath);
							// The temporary name is the destination plus "_HHmmss.tmp";
							// "/sd/P/a.jpg" at 14:05:09 becomes "/sd/P/a.jpg_140509.tmp". The
							// response is written there and copied to the destination after the
							// download.
							SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
							taskTmp.setTmpPath(taskTmp.dstPath + "_"
									+ df.format(new Date()).replaceAll(":", "") + ".tmp");

							taskTmp.setReplyto(replyto);
							taskTmp.setCopyDir(copyDir);
							taskTmp.setCopyfile(copyFileObj);
							taskTmp.setMsgId(msgId);
							taskTmp.setMsgObj(msgObj);
							taskInfoGroup.addTask(taskTmp);
							// Both listing methods report size 0, so this total stays 0 and each
							// task's real size is set from the download response.
							totalFileSize += taskTmp.getSize();
						}
					}
				} catch (IOException e) {
					// I/O errors, including canonical path failures in isInsideFolder, report 206;
					// other exceptions report 999.
					Log.e("AuCloud.java", e.toString());
					errorCode = 206;
		    		errorString = e.getMessage();
					return null;
				} catch (Exception e) {
		    		Log.e("AuCloud.java", e.toString());
		    		errorCode = 999;
		    		errorString = e.getMessage();
		    		return null;
				}

				Log.d("AuCloud.java", "download(), newGroup.getCount() = " + taskInfoGroup.getCount());
				
				// A second cancel check after the listing requests, before any rows are written.
				if (msgId != null && msgId.length() > 0) {
				    if (canceList.contains(msgId)) {
				        Log.e("AuCloud.java", "11 cancel task!!");
				        return null;
				    }
				}
				
				if (taskInfoGroup.getCount() > 0) {
				    // Only the first task's destination is checked for removed external storage.
				    if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
				        Log.e("AuCloud.java", "download, external sdcard is Removed!");
				        errorCode = 999;
				        errorString = "external sdcard is removed";
				        return null;
				    }

					taskInfoGroup.moveToFrist();
					taskInfoGroup.setTotalFileSize(totalFileSize);
			        writeTaskToDB(taskInfoGroup);
					writeGroupToDB(taskInfoGroup);
					return taskInfoGroup;
			    }
				return null;
			}

			@Override
			protected void onPostExecute(final AuCloudTaskInfoGroup result) {
				// errorCode and errorString hold whatever doInBackground set. An empty listing, or
				// a cancel before any error, leaves them at 0 and null.
				if (result == null) {
					Log.e("AuCloud.java", "download, result is null");
	                if (msgId != null && msgId.length() > 0) {
	                    if (canceList.contains(msgId)) {
	                        if (DBG)
	                            Log.d("AuCloud.java", "onPostExecute cancel msgId:" + msgId);
	                        canceList.remove(msgId);
	                    }
	                }
	                sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
	                return;
				}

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
				// A cancel that arrived during the background work deletes the rows just written
				// and reports an error instead of queuing the group.
				if (msgId != null && msgId.length() > 0) {
                    if (canceList.contains(msgId)) {
                        if (DBG)
                            Log.d("AuCloud.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        return;
                    }
				}
				
				// Queue sizes are read before the new group is added, so a group starts at once
				// only when the queue it joins was empty beforehand and no transfer runs. Otherwise
				// it waits behind the running group and is reported with state 7.
				boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
				boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
				Log.d("AuCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);				

				// net type 1: wifi only
				if (result.getNetType() == 1) {
					mOnlyWifiGroupsList.add(result);
				} else {
					mTaskInfoGroupsList.add(result);
				}

				if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
					mCurTask = new AuCloudIOTask(context,
							(AuCloudTaskInfo) result.currentTask());
					Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
				    if (!mCurTask.isPause()) {
				        // The request's msgObj is passed along here; restarts through executeTask
				        // pass null instead.
				        executeDownLoadTask(mCurTask, msgObj);
				    } else {
				        mCurTask.setStatus(3, true);
				    }
				} else if (bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0)) {
					mCurTask = new AuCloudIOTask(context,
							(AuCloudTaskInfo) result.currentTask());
					Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
				    if (!mCurTask.isPause()) {
				        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
				            executeDownLoadTask(mCurTask, msgObj);
				        } else {
				            DownloadAndUploadManager.getInstance().showToast();
				        }
				    } else {
				       mCurTask.setStatus(3, true);
				    }
				} else {
			        Log.d("AuCloud.java", "download add new task");
			        sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
				}
			}

		};
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

    /**
     * A null or empty name counts as removed, and so does having no account of this type.
     * Otherwise the name is removed only when it matches none of the device accounts of this type
     * exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        String[] aucloudAccountList = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.aucloud");
        if (aucloudAccountList == null || aucloudAccountList.length == 0) {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return true;
        }
        if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");
        for (int i = 0; i < aucloudAccountList.length; i++) {
            if (accountName.equals(aucloudAccountList[i])) {
                return false;
            }
        }
        return true;
    }
	    
	/**
	 * Checks the destination and creates its parent folder. A folder task is finished by creating
	 * the folder. For a file, the task is marked running and either the download cache is used or
	 * a fresh download starts.
	 */
	private void executeDownLoadTask(final AuCloudIOTask task,
			final MsgObj msgObj) {
		final String path = task.taskInfo.getDstPath();
		if (DBG) Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        
        // A missing destination fails with 104 and ends the group.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // Clients get state 2 directly, and the group is removed.
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        File file = new File(path);
        final String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        
        // A folder completes at once with status 5, and the group moves on to its next task.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                file.mkdir();
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) { 
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // A cancel or pause that arrived before this point stops the task here. A task already
            // at 2 stays there, because setStatus will not change it.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // Looks up the cache by file id, modification time and storage type; null means no
            // cached copy of this version.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
                    task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (cacheData == null) {
                Log.d("AuCloud.java", "cacheData == null, begin to download");
                executeDownloadFile(task, msgObj);
            } else {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // files larger than 20 MB are verified by checksum before reusing the cache
                if (task.taskInfo.size > 20971520L) {
                    // 20971520 is 20 × 1024 × 1024. Cached files up to that size are reused
                    // without a checksum as long as the cache file exists.
                    executeDownLoad(task, msgObj, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || !(new File(cacheData.cachePath)).exists()) {
                    // A cache record whose file is gone falls back to a fresh download.
                    executeDownloadFile(task, msgObj);
                } else {
                    // Marks the task as served from the cache; the clone made by pause(String)
                    // sets it back to false.
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
        
	}

	/**
	 * Hashes the cached file with SHA-512 on mIOTaskExecutor and reuses it only when the hex
	 * digest equals the stored md5 field. A mismatch, a missing file, an empty stored value or any
	 * error leads to a fresh download.
	 */
	private void executeDownLoad(final AuCloudIOTask task, final MsgObj msgObj, final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (cacheData.cachePath != null && cacheData.cachePath.length() > 0) {
					if ((new File(cacheData.cachePath)).exists()) {
		                Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
		                DigestInputStream dis = null;
						try {
							MessageDigest md = MessageDigest.getInstance("SHA-512");
							dis = new DigestInputStream(
									new FileInputStream(new File(cacheData.cachePath)), md);
							// Reads 256 KiB at a time until the end of the file or a cancel, so
							// the digest covers only the bytes actually read.
							byte[] buff = new byte[256*1024];
							while (dis.read(buff) > 0 && !isCancelled());
							md = dis.getMessageDigest();
							byte[] checkSum = md.digest();
							String md5 = byteArrayToHex(checkSum);
							if(DBG) Log.d("AuCloud.java", "md5:" + md5);
							if (cacheData.md5 != null && cacheData.md5.length() > 0) {
								if (cacheData.md5.equals(md5)) {
									return true;
								}
							}
						} catch (NoSuchAlgorithmException e) {
							Log.e("AuCloud.java", e.toString());
						} catch (IOException e) {
							Log.e("AuCloud.java", e.toString());
						} catch (Exception e) {
							Log.e("AuCloud.java", e.toString());
						}finally {
							try {
								dis.close();
							} catch (Exception e) {
							} 
						}
					}
				}
				return false;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG)
					Log.d("AuCloud.java", "executeDownLoad result:" + result);
				task.executeDownloadOperation = null;
                // A cancel or pause that arrived while hashing stops the chain here.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
				if (result) {
					executeCopyTask(task, cacheData.cachePath);
				} else {
					executeDownloadFile(task, msgObj);
				}
			}
		};
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

    /**
     * Downloads one media item into the temporary path on mIOTaskExecutor. The response body is
     * multipart. The size is taken from the second Content-Length header, free space is checked,
     * and the bytes from the payload onward are written. The trailing boundary stays in the
     * temporary file until copyAuCloudFile cuts it off.
     */
    private void executeDownloadFile(final AuCloudIOTask task, final MsgObj msgObj) {

        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {

            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... unused) {
                boolean result = false;
                long total = 0;
                int nRead = 0;

                String uri = apiUrl() + "/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.fileId;
                if (DBG) Log.d("AuCloud.java", "downloadOperation uri:" + uri);

                HashMap<String,String> headers = new HashMap<String,String>();
                headers.put("Connection" , "close");
                headers.put("Content-Type" , "text/plain");
                headers.put("Authorization", "Bearer "+ task.getGroup().token);
                HttpOperation httpHelper = new HttpOperation();

                RandomAccessFile rf = null;
                InputStream in = null;
                try {
                    HttpResponse response = httpHelper.doGet(uri, headers);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        in = response.getEntity().getContent();
                        if (null == in) {
                            Log.e("AuCloud.java", "download fail, response is null");
                        } else {
                            rf = new RandomAccessFile(constTmpFile,"rw");


                            StringBuffer out = new StringBuffer();

                            // the first chunk holds the multipart headers
                            byte[] buf = new byte[4096];
                            // Only this first read is parsed, so both Content-Length headers and
                            // the blank line after the second one must arrive within the bytes it
                            // returns.
                            nRead = in.read(buf, 0, 4096);
                            out.append(new String(buf, 0, nRead));

                            String isString = out.toString();
                            Log.d("AuCloud.java","isString: "+isString);

                            // The second search starts 15 characters after the first match, the
                            // length of "Content-Length:", so it cannot find the first header
                            // again.
                            int i1 = isString.indexOf("Content-Length");
                            int i2 = isString.indexOf("Content-Length", i1+15);
                            Log.d("AuCloud.java","i1:"+i1+", i2:"+i2);
                            String subString = isString.substring(i2);
                            int index_enter = subString.indexOf("\n");

                            // The value starts 15 characters into the header line and ends one
                            // character before the newline, dropping the CR;
                            // "Content-Length:1234\r\n" gives "1234".
                            String sizeString = subString.substring(15,index_enter-1);
                            Log.d("AuCloud.java","sizeString: "+sizeString);
                            long size = Long.parseLong(sizeString);
                            task.taskInfo.setSize(size);

                            // The size is shifted right by 10 bits before the comparison, so
                            // 5,242,880 bytes becomes 5120. Error 3 falls into
                            // isRemovedByErrorCode's default case and is retried like a network
                            // failure.
                            if (size >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                // insufficient storage
                                Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                return false;
                            }

                            // Position of the newline ending the second Content-Length line, plus
                            // 3. This skips the CRLF of the blank line and lands on the first
                            // payload byte, so the rest of the first chunk is written from there.
                            int offset = i2+index_enter+3;
                            rf.write(buf, offset, nRead - offset);
                            total+=offset;

                            byte[] b = new byte[32 * 1024];

                            while ((nRead = in.read(b, 0, 32 * 1024)) > 0) {
                                rf.write(b, 0, nRead);
                                total += nRead;

                                // Progress is published only while it does not exceed the stored
                                // size, since the closing boundary bytes would push the count past
                                // it.
                                if (total <= task.taskInfo.size) {
                                    publishProgress(total, task.taskInfo.size);
                                }
                                // Leaves the loop on cancel. AsyncTask then calls onCancelled
                                // instead of onPostExecute, so nothing is moved.
                                if (isCancelled()) {
                                    break;
                                }
                            }
                            result = true;
                        }

                    } else {
                        //error
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + statusCode);
                        // Non-200 HTTP statuses go through transformDownloadErrorCode; 404 is not
                        // in its table and becomes 999.
                        errorCode = transformDownloadErrorCode(statusCode);
                        errorString = "exception code:" + errorCode;
                    }

                } catch (IOException e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = "IOException";
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 999;
                    errorString = "Exception";
                } finally {
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e) {
                        }
                    }


                }
                return result;
            }

            private long curProcess = 0;

            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // only send process when change at least 1% or >512KB
                if (((curProcess - lastProcess) > values[1] * 0.01)
                        || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            // Runs instead of onPostExecute after cancel(true) and resets the retry counter, so a
            // later resume starts counting from zero.
            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    if (task.taskInfo == task.getGroup().getChildAt(0)) {
                        Log.d("AuCloud.java", "  isfirst = true");
                    } else {
                        Log.d("AuCloud.java", "  isfirst = false");
                    }
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    // update progress = 100%
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File file = new File(task.taskInfo.getDstPath());
                    String parentPath = file.getParent();
                    File parentFile = new File(parentPath);
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // The temporary file, trailing boundary included, is copied to the destination
                    // by executeMoveTask.
                    executeMoveTask(task, constTmpFile, file);
                } else {
                    // Result 0 deletes the temporary file and result 2 keeps it; both set status 6
                    // and end the group.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Any other code retries. The counter grows by one per failure, and while
                        // the network is up and the count is at most 100, the task goes to status
                        // 6 without a callback and restarts through resume(String) with mCurTask's
                        // id. The 101st consecutive failure, or a lost network, reports the error.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };

        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Finds a free destination name and records it on the task, copies the temporary file there
     * without its trailing boundary, and then in onPostExecute saves the file to the download
     * cache, sets status 5 and continues the group. A failed copy gives 206 and status 6, and the
     * group stays queued.
     */
    private void executeMoveTask(final AuCloudIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];

                // getNextAvailableFileName is applied to its own output until a name that does not
                // exist is found.
                if(destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // The requested FileObj with the same file id is renamed too, so readers of
                    // copyfile see the name actually used.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
                                obj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // The destination is updated before the copy, so the cache entry saved later
                // points at the final file.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean copySuccess = copyAuCloudFile(oriFile, destFile);

                if (copySuccess) return true;
                else {
                    errorCode = 206;
                    errorString = "copy error!";
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null)
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                if (task.isCancel() || task.isPause()) return;
                if (DBG) Log.d("AuCloud.java", "executeMoveTask result:" + result);
                if (result) {
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath()
                            , task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize()
                            , task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    // fileName changes only after the cache save, so the cache records the remote
                    // name and the task the local one.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies all but the last boundaryLen bytes of the source and then deletes the source.
     * boundaryLen is 27 + 2×2 + 2×2 = 35, the length of a closing line made of CRLF, two hyphens,
     * the boundary, two hyphens and CRLF. A 1,000-byte source yields 965 bytes.
     */
    private boolean copyAuCloudFile(File sourceFile, File targetFile) {
        boolean result = false;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;

        // trailing multipart boundary that is cut off the end of the file
        int boundaryLen = "__boundary_au_smart_cloud__".length() + "--".length()*2 + "\r\n".length()*2;

        try {
            long len = sourceFile.length();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + targetFile.length());
            // open src and dst file
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            // use buffer to read to read and save data from source file.
            byte[] b = new byte[8 * 1024]; // 8K buffer
            int lenght;
            long addLen = 0;
            while ((lenght = inBuff.read(b)) != -1) {
                addLen += lenght;

                // Once the running total plus boundaryLen passes the file length, only the part of
                // the chunk before the cut is written. With a length of 20,000 and full 8192-byte
                // reads, the third chunk of 3616 bytes gives a diff of 35, so 3581 bytes are
                // written.
                if((addLen+boundaryLen) > len){
                    int diff =(int) ((addLen + boundaryLen) - len) ;
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    if (lenght - diff > 0) {
                        outBuff.write(b, 0, lenght-diff);
                    }
                }else {
                    outBuff.write(b, 0, lenght);
                }

            }
            outBuff.flush();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + targetFile.length());
            // The source is deleted only after a copy without exceptions; if the copy fails, it
            // stays in place.
            boolean isSuccess = sourceFile.delete();
            if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + isSuccess);
            result = true;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception:" + e.toString());
        } finally {
            if (inBuff != null) {
                try {
                    inBuff.close();
                } catch (Exception e) {
                }
            }
            if (outBuff != null) {
                try {
                    outBuff.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Places a cached file at the destination. It checks free space, picks a free name as
     * executeMoveTask does, tries a rename and falls back to a byte copy with progress. A
     * successful rename moves the file out of its cache path.
     */
    private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {

        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... unused) {
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                long size = 0;
                if (srcFile != null) {
                    // Size in KiB for getAvailSpace; a 3,072-byte file gives 3.
                    size = srcFile.length() >> 10;
                }

                if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    //insufficient storage
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                } else {
                    if (!dstFile.exists()) {
                    }else {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                        while (dstFile.exists()) {
                            dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                        }
                        Log.d("AuCloud.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                        MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                        if (copyFileObj != null) {
                            for (MsgObj.FileObj obj : copyFileObj) {
                                if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
                                    obj.setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(copyFileObj);
                        }
                    }

                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    // Unlike executeMoveTask, the task's file name is updated before the copy.
                    task.taskInfo.setFileName(dstFile.getName());

                    boolean renameSuccess = srcFile.renameTo(dstFile);
                    if (DBG) Log.d("AuCloud.java", "executeCopyTask renameSuccess:" + renameSuccess);
                    if (renameSuccess) return true;

                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    boolean result = false;
                    try {
                        // open src and dst file
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                        // use buffer to read to read and save data from source file.
                        byte[] b = new byte[4 * 1024]; // 4K buffer
                        int lenght;
                        long process = 0;
                        long total = srcFile.length();
                        // A cancel stops the loop. After cancel(true), AsyncTask calls onCancelled
                        // instead of onPostExecute.
                        while (((lenght = inBuff.read(b)) != -1) && !isCancelled()) {
                            outBuff.write(b, 0, lenght);
                            process += lenght;
                            publishProgress(process, total);
                        }
                        outBuff.flush();
                        result = true;
                    } catch (FileNotFoundException e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (inBuff != null) {
                            try {
                                inBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (outBuff != null) {
                            try {
                                outBuff.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return result;
                }
            }

            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                if (DBG)
                    Log.d("AuCloud.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // only send process when change at least 1% or >512KB
                if (((curProcess - lastProcess) > values[1] * 0.01)
                        || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cachePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) return;
                // The file is already in the cache, so success only reports 100%, sets status 5
                // and moves on. A failure sets status 6 and leaves the group queued.
                if (result) {
                    // update progress = 100%
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Runs on the main thread, where the onPostExecute callbacks also change the queues. It
     * restarts the current task when that task is not cancelled, paused or running, and resets its
     * retry counter first.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null) {
                    if (!mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
                        // start current task
                        mCurTask.taskInfo.setTryCounter(0);
                        executeTask(mCurTask, false);
                    }
                }
            }
        });
    }

    /**
     * Drops every group whose account name is not among the device accounts of this type, or all
     * groups when there is no such account. For each dropped group, clients get state 2 for its
     * current task. The active task is cancelled and, for a download, its temporary file deleted.
     * Nothing new is started, and exceptions are logged and swallowed.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils tu = TokenUtils.getInstance(context);
            String[] account = tu.getAccountNamesByType("com.teltario.account.aucloud");
            int nBeforeListSize = mTaskInfoGroupsList.size();
            int nBeforeOnlyWifiListSize = mOnlyWifiGroupsList.size();
            if(account == null || account.length == 0){
                if(nBeforeListSize > 0 || nBeforeOnlyWifiListSize > 0){
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                        }
                    }

                    // remove all
                    if(nBeforeListSize > 0){
                        // Walks backwards so that removing a group does not shift the entries
                        // still to be visited.
                        for (int i = nBeforeListSize - 1; i >= 0; i--) {
                            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup((AuCloudTaskInfoGroup)curGroup);
                        }
                    }
                    if(nBeforeOnlyWifiListSize > 0){
                        for (int i = nBeforeOnlyWifiListSize - 1; i >= 0; i--) {
                            TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup((AuCloudTaskInfoGroup)curGroup);
                        }
                    }
                }

            }else{
                if(nBeforeListSize > 0){
                    for (int i = nBeforeListSize - 1; i >= 0; i--) {
                        AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(isContainsAccountName(account, accountName)) {
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount contains accountName:" + accountName);}
                            continue;
                        }else{
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);}
                            // Only an active task belonging to the same account is cancelled;
                            // other groups of that account are just removed.
                            if (mCurTask != null
                                    && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG)Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                                }
                            }
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup(curGroup);
                        }
                    }
                }
                if(nBeforeOnlyWifiListSize > 0){
                    for (int i = nBeforeOnlyWifiListSize - 1; i >= 0; i--) {
                        AuCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(isContainsAccountName(account, accountName)) {
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount contains accountName:" + accountName);}
                            continue;
                        }else{
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);}
                            if (mCurTask != null
                                    && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG)Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                                }
                            }
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup(curGroup);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AuCloud.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Exact, case-sensitive match; accountName must be non-null because equals is called on it.
     */
    private boolean isContainsAccountName(String[] account, String accountName){
        boolean result = false;
        for(int i = 0; i < account.length; i++){
            if(accountName.equals(account[i]))
                return true;
        }
        return result;
    }

    /**
     * For each queued group, isRemoveGroup tests the current task's local path (the destination
     * for downloads, the source for uploads) against the removed volumes, and a matching group is
     * dropped with state 2. A new task starts only if the active group was dropped, taking the
     * head of the normal queue first.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList){
        if(DBG){
            Log.d("AuCloud.java", "----- [onSdcardRemoved] start ------");
            Log.d("AuCloud.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        }
        if(DBG){
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask uuid = "+ mCurTask.getGroup().getUuid());
                Log.d("AuCloud.java", "  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }else
                Log.d("AuCloud.java", "  mCurTask = null");
        }
        boolean isStartNewTask = false;
        if(mTaskInfoGroupsList.size() > 0){
            // Walked from the end, so removing a group does not shift the ones not yet visited.
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
                AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                // Task type 0 is a download, so its local path is the destination; uploads read
                // from srcPath.
                if(curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;

                if(isRemoveGroup(mRemovedSdcardList, destPath)){
                    if(DBG){Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());}
                    if (mCurTask != null
                            && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG)Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);
                    removeGroup(curGroup);
                }else{
                    if(DBG){Log.d("AuCloud.java","onSdcardRemoved not contains destPath:" + destPath);}
                }  
            }
        }
        if(mOnlyWifiGroupsList.size() > 0){
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
                AuCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if(curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;

                if(isRemoveGroup(mRemovedSdcardList, destPath)){
                    if(DBG){Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());}
                    if (mCurTask != null
                            && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG)Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);
                    removeGroup(curGroup);
                }else{
                    if(DBG){Log.d("AuCloud.java","onSdcardRemoved not contains destPath:" + destPath);}
                }  
            }
        }
        if(DBG){Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()+ "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);}
        // If the active group survived, mCurTask is kept. If both queues are now empty, mCurTask
        // is cleared whether or not it was affected.
        if (mTaskInfoGroupsList.size() > 0) {
            if(isStartNewTask){
                AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),
                        (AuCloudTaskInfo) newGroup.currentTask());
                if(DBG){Log.d("AuCloud.java", "  task file name = "+ mCurTask.taskInfo.getFileName());}
                if(DBG){Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());}
                if(!mCurTask.isPause()){
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG){Log.d("AuCloud.java", "don't need to start new task!");}
            }
        } else if(mOnlyWifiGroupsList.size() > 0) {
            if(isStartNewTask){
                AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),
                        (AuCloudTaskInfo) newGroup.currentTask());
                if(DBG){Log.d("AuCloud.java", "  task file name = "+ mCurTask.taskInfo.getFileName());}
                if(DBG){Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());}
                if(!mCurTask.isPause()){
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG){Log.d("AuCloud.java", "don't need to start new task!");}
            }
        }else{
            mCurTask = null;
        }
        if(DBG){Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");}
    }

    /**
     * Finds the first group, normal queue first, that holds a task with this id at any position.
     * That task is reported as state 2, and the whole group is dropped, not only the matching
     * task. If it is the active group, mCurTask is cancelled, a download's temporary file deleted
     * and the next group started; otherwise the group is just removed.
     */
    @Override
    void cancel(String taskId) {
        if(DBG)Log.d("AuCloud.java", "----- [cancel] start ------");
        if(DBG){Log.d("AuCloud.java", "  taskId = " + taskId);}
        if(DBG){
            if(mCurTask != null){
                Log.d("AuCloud.java", "  mCurTask taskId = "+ mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }else
                Log.d("AuCloud.java", "  mCurTask = null");
        }
        boolean bFound = false;
        if ( mTaskInfoGroupsList.size() > 0 
                && taskId != null && taskId.length() > 0 ) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG){Log.d("AuCloud.java", "taskId=" + taskId
                            + " curGroup.getCount():" + curGroup.getCount()
                            + " curGroup.getUuid:" + curGroup.getUuid());}
                    if(DBG){Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                            + " name:" + curGroup.getChildAt(j).getFileName());}
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        if(DBG)Log.d("AuCloud.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j),
                                2);
                        break;    
                    }
                }
                if (bFound) {
                    if(DBG){Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());}

                    if (mCurTask.getGroup().getUuid()
                            .equals(curGroup.getUuid())) {

                            if(DBG)Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                                }
                            }
                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);
                    }else{
                        if(DBG)Log.d("AuCloud.java", "cancel removeGroup");
                        removeGroup((AuCloudTaskInfoGroup)curGroup);
                        
                    }
                    break;
                } else {
                    if(DBG){Log.d("AuCloud.java", "  bFound == false");}
                }

            }
        }

        if(!bFound){
            if ( mOnlyWifiGroupsList.size() > 0 
                    && taskId != null && taskId.length() > 0 ) {

                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG){Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());}
                        if(DBG){Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            if(DBG)Log.d("AuCloud.java", "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j),
                                    2);
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG){Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());}

                        if (mCurTask.getGroup().getUuid()
                                .equals(curGroup.getUuid())) {
                            if(DBG)Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG){Log.d("AuCloud.java", "isSuccess:" + isSuccess);}
                                }
                            }
                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);

                        }else{
                            if(DBG)Log.d("AuCloud.java", "cancel removeGroup");
                            removeGroup((AuCloudTaskInfoGroup)curGroup);
                        }
                        break;
                    } else {
                        if(DBG){Log.d("AuCloud.java", "  bFound == false");}
                    }

                }
            }
        }
        if(DBG)Log.d("AuCloud.java", "----- [cancel] end ------");
    }

    /**
     * If the id is the active task, that task is paused. For a download, a clone of the record
     * with cached cleared then replaces the original at the group's current position, and mCurTask
     * is rebuilt around the clone with empty operation handles. For other ids, the matching
     * group's current task, which may not be the matching one, is set to 3 without a callback, and
     * nothing is stopped.
     */
    @Override
    void pause(String taskId) {
        if(DBG)Log.d("AuCloud.java", "----- [pause] start ------");
        if(DBG){Log.d("AuCloud.java", "  taskId = " + taskId);}
        if(DBG){
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = "  + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo
                        .getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo
                        .getProgress());
            }else
                Log.d("AuCloud.java", "  mCurTask = null");
        }

        if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
				&& !mCurTask.isPause()){
            if(DBG)Log.d("AuCloud.java", " @@ found @@ ");
            mCurTask.pause();
            if(mCurTask.isDownLoadTask()) {
                // Make new IOTask to launch again - after taskInfo is replaced!
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            if ( mTaskInfoGroupsList.size() > 0 
                    && taskId != null && taskId.length() > 0 ) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);


                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG){Log.d("AuCloud.java", "taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());}
                        if(DBG){Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        // find the task and pause it
                        if(DBG){Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());}
                        AuCloudIOTask mTask = new AuCloudIOTask(
                                curGroup.getContext(), 
                                (AuCloudTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;

                    } else {
                        if(DBG){Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");}
                    }

                }
            }
            if(!bFound){
                if(mOnlyWifiGroupsList.size() > 0 
                        && taskId != null && taskId.length() > 0 ){
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);


                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if(DBG){Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId
                                    + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());}
                            if(DBG){Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());}
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound) {
                            // find the task and pause it
                            if(DBG){Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());}
                            AuCloudIOTask mTask = new AuCloudIOTask(
                                    curGroup.getContext(), 
                                    (AuCloudTaskInfo)curGroup.currentTask());
                            mTask.setStatus(3, false);
                            break;

                        } else {
                            if(DBG){Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");}
                        }

                    }
                }
            }
        }
        if(DBG)Log.d("AuCloud.java", "----- [pause] end ------");
    }
    /**
     * An active task that is neither cancelled nor running is set to 4 and restarted through
     * executeTask with the toast allowed; executeDownloadFile's retry uses this path. For other
     * ids, the matching group's current task is set to 4 without a callback, and it starts when
     * removeGroupAndStartNewOne later picks its group.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [resume] start ------");
            Log.d("AuCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("AuCloud.java", "  mCurTask = null");
            }
        }
        if (mCurTask != null &&
                mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    // find same task
                    for (int j = 0 ; j < curGroup.getCount() ; j++) {
                        if (DBG) Log.d("AuCloud.java", "taskId="+ taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG) Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    } // for curGroup.getCount()
                    if (bFound){
                        if (DBG) Log.d("AuCloud.java", " bFound == true"+ " mCurTask.getGroup().getUuid():"+(mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        AuCloudIOTask mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) Log.d("AuCloud.java", "  bFound == false  @@ "
                                + "not found @@ ");
                    }
                } // for mTaskInfoGroupsList.size()
            }
            if(!bFound) {
                // update onlywifi case
                if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
                {
                    for (int i=0 ; i<mOnlyWifiGroupsList.size() ; i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        // find same task
                        for (int j = 0 ; j < curGroup.getCount() ; j++) {
                            if (DBG) Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId="+ taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
                            if (DBG) Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        } // for curGroup.getCount()
                        if (bFound){
                            if (DBG) Log.d("AuCloud.java", " bFound == true"+ " mCurTask.getGroup().getUuid():"+(mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                            AuCloudIOTask mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
                            mTask.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) Log.d("AuCloud.java", "  bFound == false  @@ "
                                    + "not found @@ ");
                        }
                    } // for mOnlyWifiGroupsList.size()
                }
            }
        }
        if (DBG) Log.d("AuCloud.java", "----- [resume] end ------");
    }
    /**
     * Saves the status held by taskInfo when the job runs; newStatus is only logged. For statuses
     * 6 and 3, progress and uploadUrl are saved as well, so readTaskFromDB can restore a failed or
     * paused task where it stopped.
     */
    private void updateTaskStatus(AuCloudIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String where = "(task_id = ?)";
            String[] whereArgs = new String[] {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if (DBG) {
                Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.status:"+ task.taskInfo.status);
            }
            if (task.taskInfo.status == 6 ||
                    task.taskInfo.status == 3 ) {
                if (DBG) {
                    Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.progress:"+ task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }
            int changedLine = mDBProvider.update("aucloud_resume_table",
                    values, where, whereArgs);
            if (changedLine == 0) {
                Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName
                        + " newstatus = " + newStatus);
            }
        }
    }
    /**
     * Inserts or updates by group_uuid: it queries for an existing row and then writes the same
     * values either way. Saving the token lets restored groups authenticate without the original
     * request.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group) {
        if(DBG) {
            Log.d("AuCloud.java", "---- writeGroupToDB() start ----");
        }
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = new String[] {group.getUuid()};
            Cursor cur = mDBProvider.query("aucloud_task_group_table",
                    ConstantValue.COLS_AUCLOUD_TASK_GROUP, where, whereArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null ) {
               if (cur.moveToNext()) {
                   hasExit = true;
               }
               if ( null != cur) {
                   cur.close();
                   cur = null;
               }
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            if (DBG) Log.d("AuCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AuCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AuCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AuCloud.java", "  group.getNetType() =" + group.getNetType());
            if (!hasExit) {
                long insert_id = mDBProvider.insert("aucloud_task_group_table", values);
                if (insert_id < 0 ) {
                    Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int changedLine = mDBProvider.update("aucloud_task_group_table",
                        values, where, whereArgs);
                if (changedLine == 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if(DBG) {
            Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
        }
    }
    /**
     * Inserts one row per task through one writable database. The first failed insert stops the
     * loop, so the tasks after it are not saved. Rows are linked to their group through
     * task_group_uuid.
     */
    private void writeTaskToDB(AuCloudTaskInfoGroup group) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
            for (int i=0 ; i<group.getCount() ; i++) {
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo) group.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("directory", (taskInfo.isDirectory ? 1 : 0));
                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);
                values.put("file_size", taskInfo.size);
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_upload_url", taskInfo.uploadUrl);
                values.put("file_dst_path", taskInfo.dstPath);
                long rowId = mDBProvider.insert(db, "aucloud_resume_table", values);
                if (rowId < 0) {
                    Log.e("AuCloud.java", "insert db fail");
                    return;
                }
            }
        }
    }
    /**
     * readTaskGroupFromDB uses this for invalid rows, whose uuid may be empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if(DBG) {
            Log.d("AuCloud.java", "removeGroupFomeDbByID for " + id);
        }
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            String[] whereArgs = new String[] {id+""};
            int lines = mDBProvider.delete("aucloud_task_group_table", where, whereArgs);
            if(DBG) {
                Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }
    /**
     * Deletes the group row; removeTaskByGroupUUId deletes its task rows and is always called next
     * to this in this class.
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if(DBG) {
            Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + uuid);
        }
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = new String[] {uuid};
            int lines = mDBProvider.delete("aucloud_task_group_table", where, whereArgs);
            if(DBG) {
                Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }
    private void removeTaskByGroupUUId(String uuid) {
        if(DBG) {
            Log.d("AuCloud.java", "removeTaskByGroupId for " + uuid);
        }
        if (mDBProvider != null) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = new String[] {uuid};
            int lines = mDBProvider.delete("aucloud_resume_table", where, whereArgs);
            if(DBG) {
                Log.d("AuCloud.java", "removeTaskByGroupId lines = " + lines);
            }
        }
    }
    /**
     * Reads group columns by position (0 id, 1 uuid, 2 token, 3 size, 4 app name, 5 app type, 6
     * net type, 7 account name), so ConstantValue.COLS_AUCLOUD_TASK_GROUP must keep that order. A
     * row without uuid or token, or whose task list comes back empty, is collected and deleted
     * with its tasks after the cursor is closed.
     */
    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<AuCloudTaskInfoGroup> taskInfoGroups = new ArrayList<AuCloudTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("aucloud_task_group_table",
                    ConstantValue.COLS_AUCLOUD_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null ) {
               while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long fileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    // Without a token the group could not authenticate any request, so it is
                    // discarded instead of restored.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(Integer.valueOf(id));
                        invalidGroupsUUIDs.add(uuid);
                    } else {
                        AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(fileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);
                        readTaskFromDB(newGroup);
                        // An empty result covers both a group with no task rows and a group
                        // emptied because one of its tasks was at status 2.
                        if(newGroup.getCount() > 0) {
                            taskInfoGroups.add(newGroup);
                        } else {
                            invalidGroupIds.add(Integer.valueOf(id));
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
               }
            }
            if ( null != cur) {
                cur.close();
                cur = null;
            }
            if(DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            if (invalidGroupIds.size() > 0) {
                for (int i=0; i<invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id="+id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }
    /**
     * Reads task columns by index: 1 id, 2 status, 3 type, 4 folder flag, 5 source, 6 temp, 7
     * parent, 8 destination, 9 size, 10 name, 11 file id, 13 msgId, 14 progress, 15 uploadUrl.
     * Tasks at status 5 set the group's progress index and finished size; rows finished, finished
     * and pending with file sizes 10 and 20 give index 2 and size 30.
     */
    private void readTaskFromDB(AuCloudTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = new String[] {group.getUuid()};
            Cursor cur = mDBProvider.query("aucloud_resume_table",
                ConstantValue.COLS_AUCLOUD, where, whereArgs, null, null, null);
            if (cur != null ) {
                int progressIndex = 0 ;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    int tasktype = cur.getInt(3);
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = (cur.getInt(4) != 0);
                    taskInfo.srcPath =  cur.getString(5);
                    taskInfo.tmpPath =  cur.getString(6);
                    taskInfo.parentPath =  cur.getString(7);
                    taskInfo.dstPath =  cur.getString(8);
                    taskInfo.size =  cur.getLong(9);
                    taskInfo.fileName =  cur.getString(10);
                    taskInfo.fileId =   cur.getString(11);
                    taskInfo.msgId =  cur.getString(13);
                    taskInfo.progress =   cur.getLong(14);
                    taskInfo.uploadUrl = cur.getString(15);
                    if(DBG) {
                        Log.d("AuCloud.java", "----- [readTaskFromDB]  start ------");
                        Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                        Log.d("AuCloud.java", "----- [readTaskFromDB]  end ------");
                    }
                    // a canceled task drops the whole group
                    if (taskInfo.status == 2) {
                        // removeAll leaves the group empty, so readTaskGroupFromDB deletes its
                        // rows.
                        if (DBG) Log.w("AuCloud.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                // Only a non-empty group gets a progress position; finished folders count toward
                // the index but not toward the size.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
            }
            if ( null != cur) {
                cur.close();
                cur = null;
            }
        }
    }

    /** Transforms the ASUS Cloud original download error code to common error codes */
    private int transformDownloadErrorCode(int errorCode) {

        // executeDownloadFile passes an HTTP status here. Listed codes map to 5, 2 or 205: for
        // example 201 and 204 map to 2, which ends the group, and 701 maps to 205, which is
        // retried. Any other status, 404 included, maps to 999 and is retried.
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:"+errorCode);
        switch(errorCode) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1101:
                return 5;

            case 201:
            case 204:
            case 1102:
                return 2;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                return 205;

            default:
                return 999;
        }
    }

    /** Transforms the ASUS Cloud original upload error code to common error codes */
    private int transformUploadErrorCode(int errorCode) {

        // The table matches the download one, plus 1002 and 1003 mapping to 5. The input is the
        // error code from the service's JSON reply; results 5 and 2 end the group in the upload
        // handler, while 205 and 999 leave it queued in error.
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:"+errorCode);
        switch(errorCode) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1002:
            case 1003:
            case 1101:
                return 5;

            case 201:
            case 204:
            case 1102:
                return 2;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                return 205;

            default:
                return 999;
        }
    }
}
