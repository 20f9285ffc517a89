/*
 * Runs Dropbox uploads and downloads as a queue of task groups, moving one file at a time.
 * upload() and download() check a request message, then on mAddTaskExecutor turn it into a
 * DropboxTaskInfoGroup of per-file tasks, store it through DBProvider and append it to one of two
 * lists: groups allowed on any network, and groups limited to Wi-Fi. mCurTask wraps the single
 * task being driven. Each step of a transfer (metadata, cache check, transfer, move or copy) is an
 * AsyncTask on the single-threaded mIOTaskExecutor, and its onPostExecute chains to the next step;
 * startNewTask or removeGroupAndStartNewOne then picks the next task. Every status change goes
 * through DropBoxIOTask.setStatus, which mirrors it into the database so initDb can reload
 * unfinished groups later, while pause, resume, cancel, account removal and card removal edit the
 * two lists and mCurTask directly.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers called here without a definition, such as sendOnTaskStateChanged, sendOnTaskProcess,
 * isNetworkConnected, getAvailSpace, copyFile and runInMainThread, come from CloudBase or its
 * ancestors. This class adds the Dropbox transfer steps and the queue of groups.
 */
public class DropBox extends CloudBase {
    static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "DropBox.java";
    /**
     * APP_KEY and APP_SECRET are static and mutable. createDropBoxTokenPair overwrites both on
     * every call: one pair is loaded from resources for JSON-string tokens, and another is used
     * for TokenPair tokens. Every session built afterwards, in any instance, therefore uses
     * whichever pair was written last.
     */
    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Every AndroidAuthSession created in this class uses this access type. Remote paths such as
     * desPath and srcPath are passed to the API exactly as stored on the task.
     */
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    public static final String EXTRA_MESSENGER = "messenger_callback";
    public static final String EXTRA_TASKTID = "extra_tasktid";
    public static final String EXTRA_TOKENPAIR = "extra_token_pair";

    public static final int VERSION = 1;

    /** Generic */
    public static final int _206_PARTIAL_CONTENT = HttpURLConnection.HTTP_PARTIAL;
    /**
     * These constants give names to HttpURLConnection status codes so transformErrorCode can
     * switch on names. The value switched on is the error field of a DropboxServerException, which
     * holds the HTTP status the server replied with.
     */
    public static final int _302_FOUND = HttpURLConnection.HTTP_MOVED_TEMP;
    public static final int _304_NOT_MODIFIED = HttpURLConnection.HTTP_NOT_MODIFIED;
    public static final int _400_BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    public static final int _401_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int _403_FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int _404_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int _405_METHOD_NOT_ALLOWED = HttpURLConnection.HTTP_BAD_METHOD;
    public static final int _406_NOT_ACCEPTABLE = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
    public static final int _409_CONFLICT = HttpURLConnection.HTTP_CONFLICT;
    public static final int _411_LENGTH_REQUIRED = HttpURLConnection.HTTP_LENGTH_REQUIRED;
    public static final int _415_UNSUPPORTED_MEDIA = HttpURLConnection.HTTP_UNSUPPORTED_TYPE;

    public static final int _500_INTERNAL_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;
    public static final int _501_NOT_IMPLEMENTED = HttpURLConnection.HTTP_NOT_IMPLEMENTED;
    public static final int _502_BAD_GATEWAY = HttpURLConnection.HTTP_BAD_GATEWAY;
    public static final int _503_SERVICE_UNAVAILABLE = HttpURLConnection.HTTP_UNAVAILABLE;

    /**
     * HttpURLConnection has no constant for 507, so the literal is used. transformErrorCode maps
     * it to code 3, the same code executeDownloadFile and executeCopyTask set when local space
     * runs short, and isRemovedByErrorCode treats that code as final.
     */
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /**
     * Groups allowed on any network, in the order they arrived. The group at index 0 is the one
     * that initDb, onSdcardRemoved and removeGroupAndStartNewOne start next. Finished, cancelled
     * and invalid groups are taken out with ArrayList.remove.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList;

    /**
     * Groups whose net type is 1. They are kept apart so that they only start while
     * DownloadAndUploadManager reports Wi-Fi. addToGroupList, upload, download, removeGroup and
     * removeGroupAndStartNewOne all use getNetType() == 1 to choose between this list and
     * mTaskInfoGroupsList.
     */
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList;
    /**
     * Created once, by the first initDb call. Every database helper checks it for null first, so
     * before initDb runs, the reads, writes and deletes do nothing and return empty results.
     */
    private DBProvider mDBProvider;
    /**
     * A single thread that runs group expansion, the initial database load and every queued
     * database write. These therefore happen in the order they were submitted and off the caller's
     * thread; a status write queued after a group delete finds no row.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * A single thread for all transfer steps. Two queued AsyncTasks never overlap, and a step
     * queued behind a long download waits its turn.
     */
    private ExecutorService mIOTaskExecutor;
    /**
     * Set by initDb. createDropBoxTokenPair reads it to load the app key and secret from
     * resources, so tokens cannot be parsed before initDb has run.
     */
    private Context mContext;
    /**
     * Holds the msgIds of download requests cancelled before their group is queued.
     * cancelTaskByMsgId adds entries; download's doInBackground reads them on the executor thread,
     * and its onPostExecute removes them. Because the list is touched from two threads, it is
     * wrapped as a synchronized list.
     */
    private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());
    /*
     * Transmission speed in KB/s, below which an upload is expected to time out
     */
    public static final int TRANSMISSION_SPEED = 300;// KB/s

    /*
     * Files smaller than FILE_SIZE on a fast connection are uploaded from the
     * beginning instead of being resumed
     */
    public static final long FILE_SIZE = 50 * 1024 * 1024;
    /*
     * Progress threshold related to resumable uploads
     */
    public static final long FIRST_PROGRESS = 2 * 1024;

    /**
     * Holds the speed of the last finished upload in KB/s. It is written in the upload's
     * onPostExecute and read by isResumeUpload; 0 means no upload has yet finished with a duration
     * of a second or more. Example: 30 MB in 60 s gives 30720 / 60 = 512.
     */
    volatile long mHistorySpeed = 0;
    /**
     * The one task being driven. It is replaced whenever another task becomes current and set to
     * null when both lists empty. Upload and download callbacks also write its progress, and they
     * restart it through resume(mCurTask.taskInfo.taskId).
     */
    DropBoxIOTask mCurTask;

    /**
     * The lists and both executors exist from construction on, while mDBProvider and mContext only
     * appear after initDb. Both flags passed to CloudBase are false.
     */
    public DropBox() {
        super(false, false);
        mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
        mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int getCloudType() {
        return 3;
    }

    /**
     * Holds the state of one file task. It adds the local parent folder, which updateDirectory
     * uses to find a folder's children; a flag set when a download is served from the cache; and
     * the chunked upload id. Together with the inherited offset, that id lets an upload continue
     * where it stopped.
     */
    final class DropBoxTaskInfo extends TaskInfo implements
            Cloneable {

        private String parentPath = null;
        private boolean cached = false;
        /**
         * Stays null until the first slice is accepted and is saved with every pause or error.
         * executeUploadTask treats an empty string like null, starting a new session at offset 0.
         */
        String uploadId = null;

        public DropBoxTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, getCloudType(), group);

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
         * Copies the fields one by one. msgObj, replyto, copyDir and copyfile are shared with the
         * original rather than duplicated. tryCounter, errorCode and isNewTask are not copied, so
         * the copy starts with the values the constructor gives them, and taskType and storageType
         * come from the constructor call.
         */
        @Override
        protected Object clone() {
            /** Warning: must modify here if add new variable in the future. */

            DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(getTaskType(),
                    getGroup());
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
            newTaskInfo.uploadId = this.uploadId;
            newTaskInfo.offset = this.offset;
            return newTaskInfo;
        }
    }

    /**
     * Holds the tasks of one request plus the raw token string. Each transfer step builds a fresh
     * Dropbox session from this token through createDropBoxTokenPair, and writeGroupToDB stores
     * the token so that groups reloaded by initDb can still sign in.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        public DropboxTaskInfoGroup(Context context, String groupId,
                String token) {
            super(context, getCloudType(), groupId);
            this.token = token;
        }

        /**
         * This is the unparsed account value from the request. createDropBoxTokenPair must be able
         * to read it as JSON, or every step that builds a session from it fails.
         */
        private String token = null;

        public String getToken() {
            return this.token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Wraps one task together with the AsyncTasks working on it, so pause and cancel can stop
     * whichever step is in flight. Each step clears its own field in onPostExecute. A new wrapper
     * is made whenever another task becomes current, so old wrappers only stay reachable from the
     * callbacks that captured them.
     */
    class DropBoxIOTask {
        Context context;
        DropBoxTaskInfo taskInfo;

        /**
         * Each field holds at most one running AsyncTask. cancel() and pause() stop them with
         * cancel(true) and set them to null so the same handle is never cancelled twice.
         */
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

        DropBoxIOTask(Context context, DropBoxTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public DropboxTaskInfoGroup getGroup() {
            return (DropboxTaskInfoGroup) taskInfo
                    .getGroup();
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
         * All status changes go through here so memory, database and listeners agree. Once a task
         * is cancelled (status 2), it never changes again. A real change updates the task, queues
         * updateTaskStatus on mAddTaskExecutor and notifies listeners if asked. Setting the same
         * status again notifies only for status 3, which lets initDb and the queueing paths
         * re-announce a pause.
         */
        void setStatus(final int newState, final boolean sendCallback) {
            if (DBG) {
                Log.d(TAG,
                        "----- [DropBoxIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "  sendCallback = " + sendCallback);
                Log.d(TAG,
                        "----- [DropBoxIOTask] setStatus end ------");
            }
            // Once the status is 2, no later call can overwrite it, whether it is a pause or an
            // error from a late callback. cancel() therefore takes effect only the first time.
            if (isCancel()) {
                return;
            }
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);
                // The write runs later on the executor thread and stores taskInfo.status as it is
                // at that moment, not newState. If another change happens before the runnable
                // runs, the later value is what ends up in the row.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(DropBoxIOTask.this, newState);

                    }
                });
                if (sendCallback) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3) {
                // Re-sending the unchanged paused status lets a listener learn about the pause
                // again, for example after initDb reloads a paused group. Any other repeated
                // status is dropped silently.
                if (sendCallback) {
                    sendOnTaskStateChanged(taskInfo, newState);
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

        /**
         * Stops every step that may be in flight with cancel(true), which also interrupts a
         * blocked worker, and drops each handle. A download can have one of four steps running, an
         * upload only one. Status 2 is set even when nothing was running, so a queued task is
         * marked cancelled as well.
         */
        void cancel() {
            if (DBG) {
                Log.d(TAG,
                        "----- [DropBoxIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());

                Log.d(TAG,
                        "  isDownLoadTask() = " + isDownLoadTask()
                                + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG,
                        "----- [DropBoxIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            // If the task was already cancelled, setStatus returns at once, so repeated cancels
            // send no extra notification.
            setStatus(2, true);
        }

        /**
         * Does the same teardown as cancel() but ends in status 3, and only for a task that is
         * running or still at status 0. Finished, failed and cancelled tasks are left alone. When
         * the pause is written, updateTaskStatus also stores progress, uploadId and offset, so a
         * later resume continues from them.
         */
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [DropBoxIOTask] pause start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());

                Log.d(TAG,
                        "  isDownLoadTask() = " + isDownLoadTask()
                                + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [DropBoxIOTask] pause end ------");
            }
            /*
             * A task that is still pending in the executor has status 0, so
             * it is paused as well as a running one, to make sure the pause
             * status is written to db.
             */
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                // setStatus ignores this for a cancelled task, so pausing after a cancel has no
                // effect.
                setStatus(3, true);
            }
        }

        /**
         * Only sets status 4; the caller must still run executeTask, as resume(String) does right
         * after. A cancelled task is never revived by this call.
         */
        void resume() {
            if (DBG) {
                Log.d(TAG,
                        "----- [DropBoxIOTask] resume start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());

                Log.d(TAG,
                        "  isDownLoadTask() = " + isDownLoadTask()
                                + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG,
                        "----- [DropBoxIOTask] resume end ------");
            }
            // Although set the status to running, the task will be pending
            // if it's not started.
            if (isCancel()) {
                return;
            }

            // The status is written with a notification even if the task will wait on
            // mIOTaskExecutor before any step runs.
            setStatus(4, true);
        }
    }

    /**
     * Only records the msgId. download() checks the list before and after expanding the request,
     * so this can cancel a download whose group has not been queued yet. A group already in a list
     * is not affected, and upload() never reads the list.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks only at each group's current task, first in the normal list and then in the Wi-Fi
     * list, and returns the first one whose msgId matches. A msgId carried only by a later child
     * of a group is not found, and the method returns null.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        TaskInfoGroup curTaskInfoGroup;
        DropBoxTaskInfo mCurTaskInfo;
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                        .currentTask();
                if (DBG) {
                    Log.d(TAG, "getTaskId fileName:"
                            + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d(TAG, "msgId:" + mCurTaskInfo.msgId
                            + " taskId:" + mCurTaskInfo.taskId);
                }
                // The argument is the receiver of equals, so a request with a null msgId throws
                // here rather than returning null.
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():"
                        + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                        .currentTask();
                if (DBG) {
                    Log.d(TAG, "getTaskId fileName:"
                            + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d(TAG, "msgId:" + mCurTaskInfo.msgId
                            + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }

        return null;
    }

    /**
     * Sends one sendOnResponseUnFinishTask per group, not per file. Each report carries the
     * group's current task and its progress; normal groups come first, then Wi-Fi groups.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        TaskInfoGroup curTaskInfoGroup;
        DropBoxTaskInfo mCurTaskInfo;
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size());
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                        .currentTask();
                if (DBG) {
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
                            + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                // progress is in bytes: the server offset for uploads, or the count received for
                // downloads.
                sendOnResponseUnFinishTask(mCurTaskInfo,
                        mCurTaskInfo.progress);

            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():"
                        + mOnlyWifiGroupsList.size());
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                        .currentTask();
                if (DBG) {
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
                            + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo,
                        mCurTaskInfo.progress);

            }
        }
    }

    /**
     * Answers a query with one UnFinishTaskObj per group, describing its current task, and always
     * replies through msg.replyTo unless msgObj is missing. Normal groups fill indices 0 to
     * taskInfoLen - 1 and Wi-Fi groups follow them. With 2 normal groups and 1 Wi-Fi group, the
     * entries land at 0 and 1, then at 2.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        TaskInfoGroup curTaskInfoGroup;
        DropBoxTaskInfo mCurTaskInfo;
        // With no msgObj there is nothing to reply with, so the query is only logged and dropped.
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        } else {
            // Both sizes are read once so the array length and the offset of the Wi-Fi entries
            // agree even though the loops read the lists again.
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;
            if (len > 0) {
                if (DBG) {
                    Log.d(TAG, "onQueryUnfinishTask len:" + len);
                }
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                            .currentTask();
                    if (DBG) {
                        Log.d(TAG,
                                "onQueryUnfinishTask mCurTaskInfo.fileName:"
                                        + mCurTaskInfo.fileName
                                        + " curTaskInfoGroup.getUuid():"
                                        + curTaskInfoGroup.getUuid());
                    }
                    unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[i]
                            .setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[i].setNetType(mCurTaskInfo.getGroup()
                            .getNetType());
                    unFinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[i].setSize(mCurTaskInfo.size);
                    unFinishTasks[i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[i]
                            .setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }

                // Wi-Fi groups are written after the normal ones, shifted by taskInfoLen.
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup
                            .currentTask();
                    if (DBG) {
                        Log.d(TAG,
                                "onQueryUnfinishTask mCurTaskInfo.fileName:"
                                        + mCurTaskInfo.fileName
                                        + " curTaskInfoGroup.getUuid():"
                                        + curTaskInfoGroup.getUuid());
                    }
                    unFinishTasks[taskInfoLen + i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[taskInfoLen + i]
                            .setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[taskInfoLen + i].setNetType(mCurTaskInfo.getGroup()
                            .getNetType());
                    unFinishTasks[taskInfoLen + i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[taskInfoLen + i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[taskInfoLen + i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[taskInfoLen + i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[taskInfoLen + i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[taskInfoLen + i].setSize(mCurTaskInfo.size);
                    unFinishTasks[taskInfoLen + i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[taskInfoLen + i]
                            .setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[taskInfoLen + i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[taskInfoLen + i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[taskInfoLen + i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[taskInfoLen + i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }
                msgObj.setUnFinishTasks(unFinishTasks);
            }

        }
        // When both lists are empty, msgObj goes back with no array set, so the receiver sees
        // whatever it already held.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);

    }

    /**
     * Re-sends the current task's progress so the notification can be redrawn; with no current
     * task, nothing is sent.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d(TAG, "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,
                    mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates DBProvider and loads the saved groups on mAddTaskExecutor. It then
     * starts the first normal group, or else the first Wi-Fi group, as long as that list was empty
     * before the load. Later calls skip the load and only re-announce a pause of the current task.
     */
    @Override
    void initDb(final Context context, Handler replyTo) {

        mContext = context;

        // A later call, for example after the caller asked for unfinished tasks and then showed
        // them, must not load the groups twice. It only repeats the paused notification, because
        // the status may have been changed before it was stored.
        if (mDBProvider != null) {
            if (mCurTask != null
                    && mCurTask.taskInfo.status == 3) {
                // onGetUnfinishTask and then resume, but sometimes we
                // will change the status before saving the task to DB,
                // only need to set PAUSE here.
                mCurTask.setStatus(3, true);
            }
            return;
        }

        // Must exist before the AsyncTask below runs, since readTaskGroupFromDB returns an empty
        // list when mDBProvider is null.
        mDBProvider = new DBProvider(context);

        // The load runs on mAddTaskExecutor, so any upload or download expansion queued after it
        // starts only once the saved groups have been read.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {
            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(
                    Void... params) {
                ArrayList<DropboxTaskInfoGroup> result = readTaskGroupFromDB(context);
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<DropboxTaskInfoGroup> result) {
                // With no saved groups there is nothing to add or start, and the account check
                // below is skipped too.
                if (result == null || result.size() <= 0) {
                    return;
                }
                Log.d(TAG, "initDb before mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                // Measured before the saved groups are merged in. A list that already holds groups
                // from requests made during the load keeps its running task, and the saved groups
                // are appended behind them.
                final boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                final boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                addToGroupList(result);
                // Groups whose account has been signed out since they were saved are cancelled and
                // removed here, before anything starts, so they never run with a dead token.
                cancelAllTaskByLoginAccount(context);
                Log.d(TAG, "initDb after mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                Log.d(TAG, "initDb after mOnlyWifiGroupsList.size():"
                        + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(
                            context,
                            (DropBoxTaskInfo) curTaskInfoGroup.currentTask());

                    Log.d(TAG,
                            "fileName:"
                                    + mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:"
                                    + mCurTask.taskInfo.status
                                    + " mCurTask.isPause():"
                                    + mCurTask.isPause());

                    // A group saved while paused comes back paused. It is re-announced instead of
                    // started and waits for resume(taskId).
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    } else {
                        Log.d(TAG, "initDb 1111111");
                        mCurTask
                                .setStatus(3, true);
                    }
                } else if (bShouldRun_onlyWifi
                        && mOnlyWifiGroupsList.size() > 0) {
                    // Reached when the normal list is still empty after the merge or already had
                    // groups; the Wi-Fi list is tried only if it was empty before the load.
                    TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(
                            context,
                            (DropBoxTaskInfo) curTaskInfoGroup.currentTask());

                    Log.d(TAG,
                            "fileName:"
                                    + mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:"
                                    + mCurTask.taskInfo.status
                                    + " mCurTask.isPause():"
                                    + mCurTask.isPause());

                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    } else {
                        Log.d(TAG, "initDb 1111111");
                        mCurTask
                                .setStatus(3, true);
                    }
                } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                    // Neither list was empty before the load, so nothing new started. A current
                    // task left in error is retried without a toast, and a paused current task is
                    // re-announced.
                    Log.d(TAG, "initDb 22222");
                    executeTask(mCurTask, false);
                } else if (mCurTask != null
                        && mCurTask.taskInfo.status == 3) {
                    Log.d(TAG, "initDb 33333");
                    mCurTask
                            .setStatus(3, true);
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Splits the loaded groups by net type, keeping their database order within each list. Nothing
     * is started here.
     */
    private void addToGroupList(
            ArrayList<DropboxTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            DropboxTaskInfoGroup curTaskInfoGroup = result.get(i);
            // Net type 1 marks a Wi-Fi-only group; every other value goes to the normal list.
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }

    }

    /**
     * Checks the request on the calling thread and reports each rejection through
     * sendOnAddTaskError. It then builds and stores the group on mAddTaskExecutor, and
     * onPostExecute decides whether the group starts now or waits. The account must be a String
     * token that createDropBoxTokenPair can parse, and the request needs a non-empty file list, a
     * target path and an account name.
     */
    @Override
    void upload(Context context, Message msg) {
        Log.d(TAG, "upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        // Get arguments.
        final MsgObj msgObj = data
                .getParcelable("bundle_key_msgobj");
        // getcallback messenger
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid MsgObj");
            return;
        } else if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            // The account is later cast to String, so any other type is rejected here as an
            // invalid token instead of failing in the cast.
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();

        // Parsed here only to check the token; each transfer step parses the group's token again
        // when it builds its session. If initDb has not run, mContext is null, the parse fails
        // inside its own catch and returns null, and the request is refused as an invalid token.
        final String[] tokens = createDropBoxTokenPair(tokenString);

        if (tokens == null) {
            Log.e(TAG, "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        } else if (msgObj.getFileObjFiles() == null) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        } else if (msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        } else if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        } else if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        // copy task

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                // Every request gets a new group id, so sending the same files twice creates two
                // independent groups with separate database rows.
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), tokenString);

                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + 
                            ", isShowNotification:" + msgObj.isShowNotificationBar() + 
                            ", msgObj.getNetType():" + msgObj.getNetType());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();
                // FileUtility.expandFiles turns the selected files and folders into a flat list of
                // local entries along with their total size. The second argument tells it whether
                // the selection has already been expanded.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // The parent of the first expanded entry is treated as the top level. Entries
                // directly under it keep the target folder as their destination.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                // Creates one upload task (type 1) per expanded entry, in expansion order. Every
                // task starts out aimed at the target folder; entries inside expanded folders are
                // re-aimed by updateDirectory once their folder has been created on the server.
                for (File file : expandFilesInfo.expandfiles) {
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(
                            1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setDstPath(targetfile.getFullPath());
                    taskInfo.setLastModifidTime(String.valueOf(file
                            .lastModified()));
                    // Top-level entries keep the target folder; deeper entries also hold it until
                    // updateDirectory replaces it.
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(targetfile.getFullPath());
                    }
                    // Folders never get a size here, so the chunk loop and progress reports only
                    // see real file lengths.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    // For uploads the temp path is just the app cache folder, because the chunk
                    // loop reads each slice straight from the source file.
                    taskInfo.setTmpPath(context.getCacheDir()
                            .getAbsolutePath());
                    newGroup.addTask(taskInfo);

                }
                Log.d(TAG, "upload newGroup.getCount():" + newGroup.getCount());
                if (newGroup.getCount() > 0) {
                    // Only the first task's source is checked. A group whose files sit on a
                    // removed card is refused before anything is written to the database.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        // triger by removed sdcard, return null
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        return null;
                    }
                    // The group's cursor is set to its first task before the group is stored,
                    // since currentTask() is what starts and what gets reported.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Task rows are written before the group row. readTaskGroupFromDB deletes
                    // group rows that have no task rows, so a group that is only partly written is
                    // never restored.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // An empty expansion, or a source on a removed card, reaches here as null and is
                // reported as an empty group with code 999.
                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto,
                            1,
                            999, "empty group");
                    return;
                }
                
                // If the account was signed out while the group was being built, the stored rows
                // are deleted on the executor and the request fails. The group never joins a list.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // the dropbox account has been removed
                    // write db whth UI thread will cause ANR

                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });

                    sendOnAddTaskError(msgObj, replyto,
                            1,
                            999, "account is removed");
                } else {
                    // Both flags are computed before the new group is added. Example: nothing is
                    // running, both lists are empty and the new group has net type 1. It goes to
                    // the Wi-Fi list, the first test fails because the normal list is still empty,
                    // and the second test starts it if Wi-Fi is connected.
                    final boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    final boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The group joins the end of its list, so it runs after every group already
                    // queued there.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                     
                    // The new group becomes current only when its list was empty and nothing was
                    // running; it then starts straight away through executeUploadTask, bypassing
                    // executeTask.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new DropBoxIOTask(
                                context,
                                (DropBoxTaskInfo) result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() + 
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            Log.d(TAG, "1111111");
                            mCurTask
                                    .setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        mCurTask = new DropBoxIOTask(
                                context,
                                (DropBoxTaskInfo) result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() + 
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Without Wi-Fi, the group still becomes mCurTask but only a toast is
                            // shown. onNetworkConnection or resume(taskId) can start it later.
                            if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                executeUploadTask(mCurTask);                                
                            }else {
                                DownloadAndUploadManager.getInstance().showToast();
                            } 
                        } else {
                            Log.d(TAG, "1111111");
                            mCurTask
                                    .setStatus(3, true);
                        }
                    } else {
                        // run this group but do nothing
                        Log.d(TAG, "upload add new task");
                        // The group is queued behind the current one, and listeners get status 7
                        // for its first task. The current task is also restarted if it failed, or
                        // its pause re-announced.
                        sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(),
                                7);
                        // A new request gives a failed current task another try, with toasts on.
                        if (mCurTask != null
                                && mCurTask.taskInfo.isError()) {
                            Log.d(TAG, "22222");
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null
                                && mCurTask.taskInfo.status == 3) {
                            Log.d(TAG, "33333");
                            mCurTask
                                    .setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Wraps one signed PUT to the chunked upload endpoint. upload() blocks, then parses the JSON
     * reply into a ChunkedUploadResponse carrying the upload id and the offset the server now
     * holds. An abort is turned into DropboxPartialFileException so callers can tell it apart from
     * a network failure.
     */
    final protected static class ChunkedUploadRequest {

        private final HttpUriRequest request;
        private final Session session;

        /**
         * Each slice gets 180 000 ms in RESTUtility.execute; a slice that takes longer fails as a
         * DropboxIOException and goes through the retry path.
         */
        final static private int UPLOAD_SO_TIMEOUT_MS = 180 * 1000;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        /**
         * Cancels an in-progress upload.
         */
        public void abort() {
            request.abort();
        }

        /**
         * Uploads the data to the Dropbox server. This should be called on a
         * background thread. It will block until the upload is complete or
         * there's an error.
         */
        @SuppressWarnings("unchecked")
        public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException {
            // Blocks the calling thread, so it must only be called from doInBackground.
            HttpResponse hresp;
            try {
                hresp = RESTUtility.execute(this.session, request,
                        UPLOAD_SO_TIMEOUT_MS);
            } catch (DropboxIOException ex) {
                // A request stopped through abort() also surfaces as an IO exception; isAborted
                // tells the two cases apart.
                if (request.isAborted()) {
                    // Throw partial file exception that we can catch and handle
                    // as appropriate. We don't know how many bytes were
                    // transferred, so returning -1.
                    throw new DropboxPartialFileException(-1);
                } else {
                    throw ex;
                }
            }
            // Error replies are raised by RESTUtility.execute before this point, so only a
            // successful reply is parsed.
            Map<String, Object> fields = (Map<String, Object>) RESTUtility
                    .parseAsJSON(hresp);
            return new DropboxAPI.ChunkedUploadResponse(fields);

        }
    }

    /**
     * Uploads one file, or creates one folder, through a chunked upload session. Slices of up to 1
     * MB are sent in turn, each reply's offset becomes the next start, and commitChunkedUpload
     * publishes the file at desPath. uploadId and offset are saved on the task after every slice,
     * so a pause or error leaves enough to continue, and updateTaskStatus stores them.
     */
    private void executeUploadTask(final DropBoxIOTask task) {

        final File file = new File(task.taskInfo.getSrcPath());
        String path = null;
        // Joins folder and name without doubling the slash: "/" with "a.txt" gives "/a.txt", and
        // "/Docs" gives "/Docs/a.txt".
        if ("/".equals(task.taskInfo.getDstPath()))
            path = task.taskInfo.getDstPath() + task.taskInfo.fileName;
        else
            path = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
        final String desPath = path;
        if (DBG) {
            Log.d(TAG, "executeUploadTask desPath:" + desPath +
                    ", getSrcPath:" + task.taskInfo.getSrcPath() +
                    ",filename:"
                    + task.taskInfo.getFileName());
        }
        // A missing source file fails the task with code 104, drops its whole group and starts the
        // next group.
        if (desPath == null || desPath.length() == 0 || file == null
                || !(file.exists())) {

            Log.e(TAG,
                    "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG,
                    "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(TAG, "  desPath= " + desPath);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG,
                    "----- [executeUploadTask] checkerror end ------");
            // 104 is also what executeCopyTask reports when a file can't be opened, so the caller
            // sees one code for a missing file.
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // if external sdcard is removed, file path can't be accessed.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                // A source on a removed card is reported to listeners as status 2 without changing
                // the stored status, and the group is dropped along with its rows.
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }
        // Status 1 is set before the work is queued on mIOTaskExecutor, where it may wait behind
        // other steps.
        task.setStatus(1, true);

        // Because the clock starts here, time spent waiting in the executor queue counts against
        // the measured speed.
        final long startTime = System.currentTimeMillis();

        // The handle is stored on the wrapper so pause() and cancel() can stop the upload while
        // slices are going out.
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            // These session objects are built when the AsyncTask is constructed, on the calling
            // thread, from the group's stored token, so each attempt signs in afresh with the app
            // key pair set by this parse.
            private String[] tokens = createDropBoxTokenPair(task
                    .getGroupToken());
            private AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            private AccessTokenPair accessToken = new AccessTokenPair(
                    tokens[0], tokens[1]);
            private AndroidAuthSession session = new AndroidAuthSession(
                    appKeyPair, ACCESS_TYPE, accessToken);
            private DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(
                    session);
            private long curProcess = 0, lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    // A folder task only creates the remote folder. Nothing is uploaded for it,
                    // and onPostExecute then re-aims the folder's children.
                    if (task.taskInfo.isDirectory()) {
                        try {
                            // desPath is the folder's full remote path, which updateDirectory
                            // later hands to the children.
                            dropboxApi.createFolder(desPath);
                        } catch (DropboxServerException e) {
                            // 403 means the folder already exists
                            if (e.error != _403_FORBIDDEN) {
                                throw e;
                            }
                        }
                        return true;
                    }

                    // The length is read once, so a file that grows during the upload is sent only
                    // up to this size.
                    long fileLength = file.length();
                    // continue the chunked upload saved by an earlier pause or error
                    String uploadId = task.taskInfo.uploadId;
                    // An empty id read from the database counts as no session. The offset is then
                    // forced to 0 even if a stale offset was stored, so a new session never starts
                    // in the middle of the file.
                    if (uploadId != null && uploadId.length() == 0) {
                        uploadId = null;
                    }
                    // Example: a paused upload with uploadId set and offset 3 145 728 continues
                    // with its fourth 1 MB slice.
                    long offset = uploadId == null ? 0 : task.taskInfo.offset;

                    // The body runs before the test, so a zero-length file still sends one empty
                    // slice and opens a session that is then committed.
                    do {
                        // Each slice is at most 1 MB. Example: a 2.5 MB file (2 621 440 bytes)
                        // sent from offset 0 goes out as 1 048 576, 1 048 576 and 524 288 bytes.
                        long length = Math.min(fileLength - offset, 1024 * 1024);
                        ChunkedUploadRequest uploadRequest = createChunkRequest(
                                uploadId, offset, length);
                        DropboxAPI.ChunkedUploadResponse chunkedResp = uploadRequest
                                .upload();
                        // The offset in the reply, not offset + length, sets the next start, so if
                        // the server kept fewer bytes than were sent, the missing ones go out
                        // again.
                        uploadId = chunkedResp.getUploadId();
                        offset = chunkedResp.getOffset();
                        task.taskInfo.uploadId = uploadId;
                        task.taskInfo.offset = offset;
                        if (DBG) {
                            Log.d(TAG, "uploadOperation offset:" + offset
                                    + " size:" + fileLength);
                        }
                        // Publishing the offset lets onProgressUpdate store progress in bytes that
                        // match what the server holds.
                        publishProgress(offset, fileLength);
                    } while (offset < fileLength && !isCancelled());

                    // A cancelled loop skips the commit and leaves the session open. The saved
                    // uploadId and offset let a resume continue from the last slice the server
                    // accepted.
                    if (!isCancelled()) {
                        // The final false argument is passed through to the API for the commit.
                        dropboxApi.commitChunkedUpload(desPath, uploadId, false);
                        result = true;
                    }
                } catch (DropboxServerException e) {
                    // Each exception becomes a service error code for onPostExecute: server errors
                    // go through transformErrorCode, an unlinked session becomes 208, network
                    // failures 206, and anything else, including a failed local read, 999.
                    Log.e(TAG, e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e(TAG, "DropboxServerException e.error:" + e.error
                            + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch (DropboxUnlinkedException e) {
                    Log.e(TAG, e.toString());
                    // isRemovedByErrorCode returns 1 for 208, so an unlinked session is retried
                    // like a network error.
                    errorCode = 208;
                    errorString = e.getMessage();
                } catch (DropboxIOException e) {
                    Log.e(TAG, e.toString());
                    // Network failures are retried while isNetworkConnected holds, up to 100
                    // times.
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // Anything not caught above, including EOFException from reading a file that
                    // shrank, ends up as 999 and is retried.
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return result;
            }

            /**
             * Builds the request that sends |length| bytes of the file,
             * starting at |offset|, to the chunked upload session.
             */
            private ChunkedUploadRequest createChunkRequest(String uploadId,
                    long offset, long length) throws IOException {
                // Reads one slice of the file and wraps it in a signed PUT; it does not send
                // anything.
                String[] args;
                // The first slice carries no arguments, which starts a new session. Later slices
                // name the session and the offset they begin at.
                if (uploadId == null) {
                    args = new String[0];
                } else {
                    args = new String[] {"upload_id", uploadId, "offset", String.valueOf(offset)};
                }
                // The content server host and API version 1 are used, the same as getFileStream.
                String url = RESTUtility.buildURL(session.getContentServer(), 1,
                        "/chunked_upload", args);
                // Because the max size is 1MB, casting to int is safe.
                byte[] chunk = new byte[(int) length];
                // A fresh RandomAccessFile is opened for each slice and seeked to offset.
                // readFully throws if the file is now shorter than expected, and the finally block
                // closes the file either way.
                RandomAccessFile rf = new RandomAccessFile(file, "r");
                try {
                    rf.seek(offset);
                    rf.readFully(chunk);
                } finally {
                    rf.close();
                }
                HttpPut req = new HttpPut(url);
                // Signing adds the session's authorization to the request before the body is
                // attached.
                session.sign(req);
                req.setEntity(new ByteArrayEntity(chunk));
                return new ChunkedUploadRequest(req, session);
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "uploadOperation onCancelled");
                // Cancelling resets the retry count, so the attempt that follows a resume gets the
                // full 100 retries again.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress from an upload that was paused or cancelled is dropped so it can't
                // overwrite saved state or send a notification.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // mCurTask.taskInfo is normally the same object; writing both keeps
                // onUpdateNotificationBar current even if they differ.
                mCurTask.taskInfo.progress = curProcess;
                // A notification goes out when progress has grown by more than 1% of the file or
                // by more than 512 KB since the last one. Since slices are 1 MB, every full slice
                // passes the 512 KB test.
                if (curProcess - lastProcess > 0.01 * values[1]
                        || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG,
                            "----- [executeUploadTask] onUploadComplete start ------");
                    Log.d(TAG, "  fileName = "
                            + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  result = " + result);
                    Log.d(TAG, "  counter = " + task.taskInfo.tryCounter);
                    Log.d(TAG,
                            "----- [executeUploadTask] onUploadComplete end ------");
                }

                // The handle is cleared first, so a pause or cancel that arrives now has nothing
                // left to stop.
                task.uploadOperation = null;
                // A paused or cancelled task keeps its status, and the late result is ignored.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    task.taskInfo.setTryCounter(0);
                    // Speed in KB/s: size in KB divided by whole seconds, using integer division.
                    // Example: a 4 MB file in 10 s gives 4096 / 10 = 409. An upload that finishes
                    // in under a second leaves the previous value in place.
                    long useTime = (System.currentTimeMillis() - startTime) / 1000;
                    if (useTime > 0) {
                        mHistorySpeed = (task.taskInfo.size / 1024) / useTime;
                    }
                    if (DBG) {
                        Log.d(TAG, "uploadOperation fileSize:" + task.taskInfo.size
                                + " useTime:" + useTime + " historySpeed:" + mHistorySpeed);
                    }

                    // Must run before startNewTask so the tasks that follow, which may include the
                    // folder's own children, already carry the new remote path.
                    if (task.taskInfo.isDirectory()) {
                        // the files of this directory are uploaded into the created folder
                        updateDirectory(task, desPath);
                    }
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);
                    // The done status is stored before the next task starts; startNewTask then
                    // either moves within the group or drops the finished group.
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // isRemovedByErrorCode sorts failures: 0 and 2 give up at once and drop the
                    // group, and 1 is retried. Both give-up branches act the same here; code 2,
                    // from a 401, is kept apart because the caller has to refresh the token.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Retry path: the counter grows on each failure and is reset only by
                        // success, cancel, giving up, or onNetworkConnection.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) {
                            Log.d(TAG,
                                    "uploadOperation tryCounter:"
                                            + task.taskInfo.tryCounter
                                            + " mCurTask.taskInfo.taskId:"
                                            + mCurTask.taskInfo.taskId);
                        }
                        // The task is retried while the device has a network and at most 100
                        // failures have happened; the 101st failure, or being offline, reports the
                        // error instead.
                        if (isNetworkConnected(task.context)
                                && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            // Status 6 is stored without a notification, then resume(String)
                            // restarts the task as long as it is current and not seen as running.
                            // The upload then continues from the saved uploadId and offset.
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            // When giving up, the task stays current in status 6 and its group
                            // stays queued, so onNetworkConnection or a user resume can try it
                            // again.
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };
        // All upload work runs on mIOTaskExecutor, behind any download or copy step already queued
        // there.
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor, new Void[] {});

    }

    /**
     * Returns false, meaning start the file from the beginning, only for a new task under
     * FILE_SIZE (50 MB) that is expected to upload fast. With no speed history that needs Wi-Fi
     * connected; otherwise the last speed must be above 300 KB/s. Example: a new 10 MB task with
     * history 400 returns false, and with history 200 it returns true.
     */
    final boolean isResumeUpload(final DropBoxIOTask task, long historySpeed) {
        // if fileSize is bigger than FILE_SIZE, and we will show
        // notification that we must upload file at the beginning, to make
        // sure that we will not take this risk
        if (DBG) {
            Log.d(TAG,
                    "isResumeUpload fileSize:" + task.taskInfo.size
                            + " historySpeed:" + historySpeed
                            + " isNewTask" + task.taskInfo.isNewTask);
        }
        boolean result = true;
        ConnectivityManager connManager = null;
        // Without a context there is no ConnectivityManager, and the method returns true.
        if (task.context != null) {
            connManager = (ConnectivityManager) task.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connManager != null) {
            NetworkInfo.State wifiState = connManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            // A history of 0 means no measured upload yet, so the Wi-Fi state stands in for speed.
            if (historySpeed == 0) {
                if (NetworkInfo.State.CONNECTED == wifiState
                        && task.taskInfo.size < FILE_SIZE
                        && task.taskInfo.isNewTask) {
                    result = false;
                }
            } else if (historySpeed > TRANSMISSION_SPEED
                    && task.taskInfo.size < FILE_SIZE
                    && task.taskInfo.isNewTask) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Called after a task finishes. It moves to the group's next task and makes it mCurTask, or,
     * when this was the last task, removes the group and starts the next one. Chained tasks run
     * with toasts on.
     */
    final void startNewTask(final DropBoxIOTask task) {
        if (task.getGroup().hasNext()) {
            if (DBG) {
                Log.d(TAG, "startNewTask executeTask(mCurTask)");
            }
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new DropBoxIOTask(
                    task.context,
                    (DropBoxTaskInfo) nextTaskInfo);
            executeTask(mCurTask, true);
        } else {
            if (DBG) {
                Log.d(TAG,
                        "startNewTask removeGroupAndStartNewOne task.getGroup():"
                                + task.getGroup());
            }
            removeGroupAndStartNewOne(task.getGroup());
        }

    }

    /**
     * Takes a group out of its list and queues deletion of its rows. It neither touches mCurTask
     * nor starts anything, so callers that remove the current group must handle that themselves.
     */
    private void removeGroup(final DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() 
                    + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }
        // The list is chosen by net type, matching where upload, download and addToGroupList put
        // the group.
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        
        // Deletion is queued behind any earlier writes on mAddTaskExecutor; a status update queued
        // later finds no row and is only logged.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        
        if (DBG) {
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                    + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }

    }

    /**
     * Ends a group that finished, failed or was cancelled, then starts the next group, trying the
     * same net-type list first and then the other. Example: a Wi-Fi group ends while the Wi-Fi
     * list holds g2 and the normal list holds g3, so g2 becomes current. A paused head group
     * becomes mCurTask but is not run, and with both lists empty mCurTask becomes null.
     */
    final void removeGroupAndStartNewOne(final DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
            Log.d(TAG, "  group.getNetType() = " + group.getNetType());
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }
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
        if (DBG) {
            Log.d(TAG,
                    "group.currentTask().isError():"
                            + group.currentTask().isError());
        }
        if (mCurTask != null) {

            // When the removed group is the current one and its task failed, the task is
            // cancelled. This moves it from status 6 to 2 and notifies listeners of the cancel
            // before the task is replaced.
            if (mCurTask.getGroup().getUuid().equals(group.getUuid())) {
                if (group.currentTask().isError()) {
                    if (DBG) {
                        Log.d(TAG,
                                "removeGroupAndStartNewOne cancel mCurtask");
                    }
                    // cancel() stops nothing that is still running when the failed task has no
                    // live steps; it only changes the status.
                    mCurTask.cancel();
                }
            }
        }
        if (DBG) {
            Log.d(TAG,
                    "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        // The same-type list is preferred so a Wi-Fi group is followed by another Wi-Fi group when
        // one is waiting.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = "
                            + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                // A paused group becomes current but stays idle until resume(taskId) is called.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0){
                // Falls back to the normal list only when no Wi-Fi group is waiting.
                DropboxTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
                
            } else {
                // Nothing is left in either list, so no task is current.
                mCurTask = null;
            }
        } else {
            // A normal group is followed by the next normal group first, and only then by a Wi-Fi
            // group.
            if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0){
                DropboxTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = "
                            + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
                
            } else {
                mCurTask = null;
            }
        }    
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * After a folder is created on the server, re-aims the tasks whose local parent is that
     * folder. Example: uploading local /x/Pics, which holds /x/Pics/a.jpg, to /Backup creates
     * /Backup/Pics; a.jpg's parent /x/Pics matches, so its destination becomes /Backup/Pics and it
     * uploads to /Backup/Pics/a.jpg. Only tasks after the folder are scanned.
     */
    final void updateDirectory(final DropBoxIOTask task, final String fileId) {
        // update the following tasks whose parent is this directory
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task
                .getGroup().getCount(); i++) {
            final DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(i);
            // Only direct children match; deeper entries are re-aimed when their own folder task
            // finishes.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The new destination is also stored, so a group reloaded after a restart still
                // uploads into the created folder.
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
     * Updates the stored destination of one task, looked up by task_id in dropbox_resume_table; if
     * no row changes, that is only logged.
     */
    private void updateTaskDstPath(final DropBoxTaskInfo item, final String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = { item.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("dropbox_resume_table", values, selection,
                    selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = "
                        + item.fileName + " dstPath = " + dstPath);
            }
        }

    }

    /**
     * Dispatches on task type (1 upload, 0 download) and net type. A Wi-Fi-only task without Wi-Fi
     * is not started and keeps its status. The toast appears only when isShowToast is set, which
     * user actions and chained tasks pass and automatic restarts don't.
     */
    private void executeTask(final DropBoxIOTask task, final boolean isShowToast) {

        if (DBG) {
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
            Log.d(TAG, "  netType = " + task.getGroup().getNetType());
            Log.d(TAG, "----- [executeTask] end ------");
        }
        // Any exception thrown while starting is swallowed, so the task keeps whatever status it
        // had.
        try {
            // Any other task type is ignored.
            if (task.taskInfo.getTaskType() == 1) {
                // upload task
                if (task.getGroup().getNetType() == 1) {
                    // Wi-Fi is checked at start time only; losing Wi-Fi mid-transfer doesn't stop
                    // the step.
                    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                        executeUploadTask(task);                                
                    }else if (isShowToast) {  //only show toast while task is from user operation
                        DownloadAndUploadManager.getInstance().showToast();
                    } 
                }else{
                    executeUploadTask(task);

                }
            } else if (task.taskInfo.getTaskType() == 0) {
                // download task
                if (task.getGroup().getNetType() == 1) {
                    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                        executeDownLoadTask(task);                                
                    }else if(isShowToast){
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }else{
                    executeDownLoadTask(task);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Fetches metadata for each selected remote path and passes the entries to the recursive
     * overload. srcDst, the parent folder of the first selection, is the prefix cut from every
     * remote path to find its place under the target folder, so all selections are taken to share
     * that parent.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(
            DropboxAPI<AndroidAuthSession> mApi,
            MsgObj.FileObj[] copyFileObj,
            String targetFolder,
            DropboxTaskInfoGroup group)
            throws DropboxServerException, DropboxUnlinkedException,
            DropboxIOException, Exception {

        ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<DropBoxTaskInfo>();

        List<DropboxAPI.Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();
        // Taken from the first FileObj only, so a selection spanning folders gets paths cut at the
        // wrong length.
        String srcDst = copyFileObj[0].getFileParentPath();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) {
                Log.d(TAG, "fileObj path : " + fileObj.getFullPath());
            }
            // One server request per selection. A path that doesn't exist raises
            // DropboxServerException, which ends the whole expansion, and download() then reports
            // its mapped code.
            DropboxAPI.Entry fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null,
                    true, null);
            filesEntry.add(fileEntry);
        }
        return expandFiles(mApi, filesEntry, taskInfos, targetFolder,
                srcDst, group);
    }

    /**
     * Appends one download task (type 0) per entry and recurses into folders depth-first, so every
     * folder task comes before its contents. All levels append to the same taskInfos list, which
     * is returned. Each task's dstPath is parentPath plus "/" plus the part of the remote path
     * after srcDst; download() later puts the local target folder in front.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(
            DropboxAPI<AndroidAuthSession> mApi,
            List<DropboxAPI.Entry> filesEntry, ArrayList<DropBoxTaskInfo> taskInfos,
            String parentPath, String srcDst, DropboxTaskInfoGroup group)
            throws DropboxServerException, DropboxUnlinkedException,
            DropboxIOException, Exception {
        if (DBG) {
            Log.d(TAG, "expandFiles 2");
        }
        // A null or empty child list ends this branch of the recursion.
        if (filesEntry == null || filesEntry.size() <= 0) {
            return taskInfos;
        } else {
            if (DBG) {
                Log.d(TAG,
                        "expandFiles filesEntry.size():" + filesEntry.size());
            }
            for (DropboxAPI.Entry entry : filesEntry) {
                // parentPath stays the same at every level, since the cut against srcDst already
                // keeps the folder part of the path.
                String path = parentPath + "/"
                        + entry.path.substring(srcDst.length());
                DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(
                        0, group);
                newTaskInfo
                        .setLastModifidTime(entry.modified);
                newTaskInfo.setFileName(entry.fileName());
                // The file id is cleared; the remote path kept in srcPath is what every later step
                // uses.
                newTaskInfo.setFileId("");
                newTaskInfo.setDstPath(path);
                newTaskInfo.setDirectory(entry.isDir);
                newTaskInfo.setSrcPath(entry.path);
                // Folders get no size, so download's totalFileSize only adds up files.
                if (!entry.isDir) {
                    newTaskInfo.setSize(entry.bytes);
                }
                taskInfos.add(newTaskInfo);
                if (DBG) {
                    Log.d(TAG, "entry.fileName():" + entry.fileName()
                            + " path:" + path + " entry.isDir:" + entry.isDir);
                }
                // Each folder costs one more metadata request for its children before the next
                // sibling is handled.
                if (entry.isDir) {
                    expandFiles(mApi, childList(mApi, entry.path),
                            taskInfos, parentPath, srcDst, group);
                }

            }
            return taskInfos;
        }

    }

    /**
     * Returns the contents of a folder's metadata; for a file this is whatever the API puts in
     * contents.
     */
    private List<DropboxAPI.Entry> childList(DropboxAPI<AndroidAuthSession> mApi,
            String filePath) throws DropboxServerException,
            DropboxUnlinkedException, DropboxIOException, Exception {
        DropboxAPI.Entry fileEntry = mApi.metadata(filePath, 0, null, true, null);
        List<DropboxAPI.Entry> fileList = fileEntry.contents;
        return fileList;
    }

    /**
     * Checks the download folder by creating a probe subfolder in it; mkdirs also creates the
     * target folder when it is missing. The method then checks canWrite and deletes the probe. If
     * the probe is already there, it is only checked, not removed, and any exception counts as not
     * writable.
     */
    private boolean isFolderWritable(String fullPath) {
        // Create a temp folder to test folder is enable to write or not.
        try {
            if (DBG) {
                Log.d(TAG, "download fullPath:" + fullPath);
            }
            // The probe name is fixed, so a user folder with that name in the target is tested
            // instead of a new one.
            String path = fullPath + File.separator + "jdoe";
            if (DBG) {
                Log.d(TAG, "download path:" + path);
            }
            File file = new File(path);
            // A probe that mkdirs failed to create also fails canWrite, so the method returns
            // false without a separate check.
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e(TAG, "download file.canWrite():" + file.canWrite());
                    return false;
                }
                if (DBG) {
                    Log.d(TAG, "download file.canWrite()");
                }
                file.delete();
                return true;
            } else if (file.canWrite()) {
                // An existing probe folder is left in place.
                return true;
            } else {
                Log.e(TAG, "download !file.canWrite()");
                return false;
            }
        } catch (Exception e) {
            // Exceptions such as a SecurityException count as not writable.
            Log.e(TAG, "download exception");
            return false;
        }
    }

    /**
     * Works like upload() but for the other direction. The request is checked on the calling
     * thread; then, on mAddTaskExecutor, the remote selection is expanded into tasks with metadata
     * calls, stored, and queued in onPostExecute. Unlike upload it honours canceList, checking it
     * before and after the network expansion, and reports the exact error code of a failed
     * expansion.
     */
    @Override
    void download(Context context, Message msg) {
        Log.d(TAG, "download");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        // Get arguments.
        final MsgObj msgObj = data
                .getParcelable("bundle_key_msgobj");
        // getcallback messenger
        final Messenger replyto = msg.replyTo;
        // Each rejection reports task type 0, telling the caller which kind of request failed.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid MsgObj");
            return;
        } else if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();

        // Convert raw token to [0]key [1]secret.
        String[] tokens = createDropBoxTokenPair(tokenString);

        if (tokens == null) {
            Log.e(TAG, "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid token");
            return;
        } else if (msgObj.getFileObjFiles() == null) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid fileObj");
            return;
        } else if (msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid fileObj");
            return;
        } else if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        } else if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        // Copied into a final variable so the AsyncTask can use the pair parsed on the calling
        // thread.
        final String[] tokens_inner = tokens;
        // copy task

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            // Kept in a field so onPostExecute can remove the same entry from canceList; volatile
            // because it is written on the executor thread and read on the callback thread.
            private volatile String msgId;
            private int errorCode;
            private String errorString;

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                // A cancel recorded before the work starts skips all network calls.
                msgId = msgObj.getMsgId();
                // An empty or null msgId can never be cancelled this way.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.d(TAG, "cancel task!!");
                    return null;
                }
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), tokenString);

                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d(TAG, "download appName:" + msgObj.getAppName() + 
                            ", appType:" + newGroup.getAppType() + 
                            ", isShowNotification:" + msgObj.isShowNotificationBar() + 
                            ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + 
                            ", msgObj.getNetType():" + msgObj.getNetType());
                }
                // The tokens parsed on the calling thread are reused, and APP_KEY was set by that
                // same parse.
                String[] tokens = tokens_inner;
                AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                AccessTokenPair accessToken = new AccessTokenPair(
                        tokens[0], tokens[1]);
                AndroidAuthSession session = new AndroidAuthSession(
                        appKeyPair, ACCESS_TYPE, accessToken);
                DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(
                        session);
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                String targetFolder = copyDir.getFullPath();
                long totalFileSize = 0;
                // A target folder that can't be written fails the whole request before any network
                // call, with code 999.
                if (isFolderWritable(copyDir.getFullPath())) {
                    try {
                        // An empty parentPath makes each dstPath a relative path starting with
                        // "/", so prepending targetFolder below gives a full local path.
                        ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(
                                dropboxApi, copyFileObj, "", newGroup);
                        if (DBG) {
                            Log.d(TAG,
                                    "download taskInfoList.size():"
                                            + taskInfoList.size());
                        }
                        for (DropBoxTaskInfo taskInfo : taskInfoList) {
                            // Example: target "/storage/x/Download" and relative "/Photos/a.jpg"
                            // give "/storage/x/Download/Photos/a.jpg".
                            String dstPath = taskInfo.getDstPath();
                            taskInfo.setDstPath(targetFolder + dstPath);
                            // Example: "/storage/x/a.jpg" at 14:05:09 gets the temp path
                            // "/storage/x/a.jpg_140509.tmp". The time is taken per task, so tasks
                            // of one group can get different suffixes, and each temp file sits
                            // beside its final file.
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            taskInfo.setTmpPath(taskInfo.dstPath
                                    + "_"
                                    + df.format(new Date()).replaceAll(":",
                                            "")
                                    + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            newGroup.addTask(taskInfo);
                            // Folders add nothing, since their size is never set during expansion.
                            totalFileSize += taskInfo.getSize();
                        }
                    } catch (DropboxServerException e) {
                        Log.e(TAG, e.toString());
                        // A 401 becomes 2 here, which onPostExecute passes on so the caller can
                        // refresh the token.
                        errorCode = transformErrorCode(e.error);
                        Log.e(TAG, "DropboxServerException e.error:" + e.error
                                + " errorCode:" + errorCode);
                        errorString = e.getMessage();
                        return null;
                    } catch (DropboxUnlinkedException e) {
                        Log.e(TAG, e.toString());
                        errorCode = 208;
                        errorString = e.getMessage();
                        return null;
                    } catch (DropboxIOException e) {
                        Log.e(TAG, e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }
                } else {
                    Log.e(TAG,
                            "download !isFolderWritable(copyDir.getFullPath())");
                    // The caller gets 999 with this message, since there is no HTTP status to map.
                    errorCode = 999;
                    errorString = "folder not writable";
                    return null;
                }
                Log.d(TAG, "download(), newGroup.getCount() = "
                        + newGroup.getCount());
                // Checked again because the expansion can take a while; a cancel that arrived
                // meanwhile drops the group before anything is stored.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e(TAG, "11 cancel task!!");
                    return null;
                }
                if (newGroup.getCount() > 0) {
                    // Only the first task's destination is checked for a removed card.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        // triger by removed sdcard, return null
                        Log.e(TAG, "download, external sdcard is Removed!");
                        errorCode = 999;
                        errorString = "external sdcard is removed";
                        return null;
                    }
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // A null result means the request was cancelled, failed or expanded to nothing.
                // Both branches send the same error and clear the msgId from canceList; the code-2
                // case, from a 401, differs only in its log, and code 2 reaches the caller so it
                // can refresh the token.
                if (result == null) {
                    // A request cancelled before expansion arrives with errorCode 0, which
                    // isRemovedByErrorCode maps to 1, so it takes the second branch.
                    if (isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d(TAG, "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        // need to trigger CloudManager to update token
                        sendOnAddTaskError(msgObj, replyto, 0,
                                errorCode, errorString);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "download, result is null");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0,
                                errorCode, errorString);
                    }
                } else {
                    // The account was signed out while the group was being built, so its stored
                    // rows are deleted on the executor and the group never joins a list.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        // the dropbox account has been removed
                        // write db whth UI thread will cause ANR
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });

                        sendOnAddTaskError(msgObj, replyto,
                                0,
                                999, "account is removed");
                    } else {
                        // A cancel that arrived after the group was stored: the rows are deleted
                        // and the request is reported as failed. errorCode is still 0 and
                        // errorString null here, since no error was recorded.
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d(TAG, "onPostExecute cancel task!!");
                            }
                            canceList.remove(msgId);
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto,
                                    0, errorCode,
                                    errorString);
                            return;
                        }
                        // Same start rule as upload: a list empty before the add, with nothing
                        // running, lets the new group start at once.
                        final boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                        final boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                        Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        if (result.getNetType() == 1) {
                            mOnlyWifiGroupsList.add(result);
                        } else {
                            mTaskInfoGroupsList.add(result);
                        }
                        if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                            mCurTask = new DropBoxIOTask(
                                    context,
                                    (DropBoxTaskInfo) result.currentTask());
                            Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause() + 
                                    " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                            if (!mCurTask.isPause()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                mCurTask
                                        .setStatus(3, true);
                            }
                        } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                            mCurTask = new DropBoxIOTask(
                                    context,
                                    (DropBoxTaskInfo) result.currentTask());
                            Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause() + 
                                    " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                            if (!mCurTask.isPause()) {
                                if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                    executeDownLoadTask(mCurTask);                                
                                }else {
                                    DownloadAndUploadManager.getInstance().showToast();
                                } 
                            } else {
                                mCurTask
                                        .setStatus(3, true);
                            }
                        } else {
                            // run this group but do nothing
                            Log.d(TAG, "download add new task");
                            // The new group waits behind the current one. Listeners get status 7
                            // for its first task, and a failed current task is retried.
                            sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(),
                                    7);
                            if (mCurTask != null
                                    && mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask, true);
                            } else if (mCurTask != null
                                    && mCurTask.taskInfo.status == 3) {
                                mCurTask
                                        .setStatus(3, true);
                            }
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Returns true when accountName is empty, when no Dropbox account is signed in through
     * TokenUtils, or when none of the signed-in names matches exactly. It returns false only on an
     * exact match.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {

        // An empty or null name counts as removed, so groups without an account name are never
        // kept.
        if (accountName == null || accountName.length() == 0) {
            return true;
        }

        // Accounts are looked up by the Dropbox account type on each call, so the answer reflects
        // sign-outs since the group was built.
        TokenUtils util = TokenUtils.getInstance(context);
        String[] dropboxAccount = util
                .getAccountNamesByType("com.dropbox.android.account");

        if (dropboxAccount == null || dropboxAccount.length == 0) {
            if (DBG) {
                Log.d(TAG,
                        "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
            }
            return true;
        }

        if (DBG) {
            Log.d(TAG, "isLoginAccountRemoved dropboxAccount");
        }

        // Comparison is exact and case-sensitive.
        for (int i = 0; i < dropboxAccount.length; i++) {
            if (accountName.equals(dropboxAccount[i])) {
                if (DBG) {
                    Log.d(TAG,
                            "accountName.equals(dropboxAccount[i].name)");
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * First step of a download. Folders are created locally and marked done at once. For a file,
     * the remote modified time is read and the file is looked up in DownloadAndUploadCache by
     * remote path, that time and storage type. A hit is copied, after a hash check when the file
     * is over 20 MB, and a miss is downloaded.
     */
    private void executeDownLoadTask(final DropBoxIOTask task) {
        String path = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d(TAG, "executeDownLoadTask copy path : " + path);
        }

        // An empty destination fails with code 104 and drops the group, the same as a missing
        // upload source.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // if external sdcard is removed, dst path can't be accessed.
            if (isExternalSdcardRemoved(task.context, path)) {
                Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }

        // Parent folders are created first so both the temp file and the final file have somewhere
        // to go.
        final File file = new File(path);
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        // The result of mkdirs is not checked; a failure shows up later when the temp file is
        // opened.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        // A folder task has nothing to transfer. It is marked done and the next task starts at
        // once, on the calling thread.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                Log.d(TAG, "  file.exists() = " + file.exists());
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                // A failed mkdirs is only logged; the task is still marked done.
                boolean isSuccess = file.mkdirs();
                if (DBG) {
                    Log.d(TAG, "executeDownLoadTask isSuccess:"
                        + isSuccess);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "executeDownLoadTask file.exists()");
                }
            }
            
            // Files inside this folder follow it in the group, since expansion lists every folder
            // before its contents.
            task.setStatus(5, true);
            startNewTask(task);
        } else {

            if (DBG) {
                Log.d(TAG,
                        "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d(TAG,
                        "  fileName = " + task.taskInfo.getFileName());
                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                Log.d(TAG,
                        "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // Set before the metadata step is queued, so listeners see the task as started while
            // it waits on mIOTaskExecutor.
            task.setStatus(1, true);

            // This step only refreshes the modified time; the transfer or copy is chained from its
            // onPostExecute.
            task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                private int errorCode;
                private String errorString;
                private String[] tokens = createDropBoxTokenPair(task
                        .getGroupToken());
                private AppKeyPair appKeyPair = new AppKeyPair(APP_KEY,
                        APP_SECRET);
                private AccessTokenPair accessToken = new AccessTokenPair(
                        tokens[0], tokens[1]);
                private AndroidAuthSession session = new AndroidAuthSession(
                        appKeyPair, ACCESS_TYPE, accessToken);
                private DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(
                        session);

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    if (DBG) {
                        Log.d("jdoetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                    }
                    // Only retries, where tryCounter is above 0, wait 2 s first, so 100 retries
                    // span at least 200 s plus request time. An interrupt during the wait, such as
                    // from cancel(true), ends the step with 999.
                    if (task.taskInfo.getTryCounter() != 0) { // do not sleep 2s in first try
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "getModifiedTimeOperation error:" + e.toString());
                            errorCode = 999;
                            return result;
                        } catch (Exception e) {
                            Log.e(TAG, "getModifiedTimeOperation Exception error:" + e.toString());
                            errorCode = 999;
                            return result;
                        }
                    }
                    
                    try {
                        String srcPath = task.taskInfo.getSrcPath();
                        if (DBG) {
                            Log.d(TAG, "getModifiedTimeOperation srcPath:"
                                    + srcPath);
                        }

                        // Only the file's own metadata is requested, since list is false. Its
                        // modified date, parsed to milliseconds since the epoch, becomes part of
                        // the cache key.
                        DropboxAPI.Entry fileEntry = dropboxApi.metadata(srcPath, 1,
                                null, false, null);

                        if (DBG) {
                            Log.d(TAG, "getModifiedTimeOperation 3");
                        }
                        // With no entry, the modified time set at expansion stays in use.
                        if (fileEntry != null) {
                            task.taskInfo
                                    .setLastModifidTime(RESTUtility
                                            .parseDate(fileEntry.modified)
                                            .getTime() + "");
                        }
                        // Success here means the metadata call returned; the file content is
                        // handled by the next step.
                        result = true;
                    } catch (DropboxServerException e) {
                        Log.e(TAG, e.toString());
                        errorCode = transformErrorCode(e.error);
                        Log.e(TAG, "DropboxServerException e.error:" + e.error
                                + " errorCode:" + errorCode);
                        errorString = e.getMessage();
                    } catch (DropboxUnlinkedException e) {
                        Log.e(TAG, e.toString());
                        errorCode = 208;
                        errorString = e.getMessage();
                    } catch (DropboxIOException e) {
                        Log.e(TAG, e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    }
                    return result;
                }
                @Override
                protected void onCancelled() {
                    Log.d(TAG, "getModifiedTimeOperation onCancelled");
                    // A cancelled step resets the retry count, like the other steps do.
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The handle is cleared before the checks so pause() doesn't cancel a finished
                    // step.
                    task.getModifiedTimeOperation = null;
                    // A paused or cancelled task ignores the result; resume starts again from this
                    // first step.
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        // The cache is keyed by remote path, modified time and storage type, so a
                        // file changed on the server since it was cached misses and downloads
                        // again.
                        CacheData cacheData = DownloadAndUploadCache
                                .getCacheInstance().getCacheFilePath(
                                        task.taskInfo.getSrcPath(),
                                        task.taskInfo.getLastModifidTime(),
                                        task.taskInfo.getStorageType());
                        // With no cache entry, the file is downloaded from the server.
                        if (cacheData == null) {
                            Log.d(TAG, "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d(TAG,
                                        "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                                Log.d(TAG, "  cachePath = " + cacheData.cachePath);
                                Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
                                if (cacheData.cachePath != null) {
                                    Log.d(TAG, "  File exist =" + 
                                            (new File(cacheData.cachePath)).exists());
                                }
                                Log.d(TAG,
                                        "----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }
                            // large cached files are verified by their hash first
                            if (task.taskInfo.size > 20 * 1024 * 1024) {
                                // The threshold is 20 × 1024 × 1024 = 20 971 520 bytes. Larger
                                // hits are hashed by executeDownLoad before reuse; smaller ones
                                // are trusted if the cached file exists.
                                executeDownLoad(task, cacheData);
                            } else {
                                // A cache entry whose file was deleted falls back to a full
                                // download.
                                if (cacheData.cachePath != null
                                        && cacheData.cachePath.length() > 0
                                        && (new File(cacheData.cachePath)).exists()) {
                                    // Marks that the task was served from the cache; pause()
                                    // clears this flag on the copy it makes.
                                    task.taskInfo.cached = true;
                                    executeCopyTask(task, cacheData.cachePath);
                                } else {
                                    executeDownloadFile(task);
                                }
                            }
                        }
                    } else {
                        // The outcome is handled the same way as in the upload step: codes 0 and 2
                        // give up and drop the group, and the rest are retried up to 100 times
                        // while a network is present.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                            // need trigger call login token update
                        } else {
                            // A retry of this step waits 2 s at the start of the next attempt.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                            if (DBG) {
                                Log.d(TAG, "getModifiedTimeOperation tryCounter:"
                                        + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            }
                            // resume(String) restarts the current task from executeDownLoadTask,
                            // so the metadata is fetched again.
                            if (isNetworkConnected(task.context)
                                    && task.taskInfo.tryCounter <= 100) {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            };
            // Queued on mIOTaskExecutor like every other transfer step.
            task.getModifiedTimeOperation.executeOnExecutor(mIOTaskExecutor , new Void[] {});
        }
    }
    
    /**
     * Opens a GET on the content server for /files/<access type>/<path> with a Range header asking
     * for everything from offset to the end, so a partial temp file can be continued. Example:
     * offset 307 200 sends "bytes=307200-". The returned stream holds the request and its
     * response.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> dropboxApi, String path, String rev, long offset)
            throws DropboxException {
        // The API path needs a leading slash; a path stored without one gets it here.
        if (!path.startsWith("/")) path = "/" + path;
        if (DBG) {
            Log.d(TAG, "getFileStream path:" + path + " offset:" + offset);
        }
        
        AndroidAuthSession session = (AndroidAuthSession) dropboxApi.getSession();
        // The access type is written into the URL through toString, so the path matches the
        // session's scope.
        String url = "/files/" + session.getAccessType() + path;
        String[] args = {"rev", rev, "locale", session.getLocale().toString()};
        String target = RESTUtility.buildURL(session.getContentServer(), 1, url, args);
        if (DBG) {
            Log.d(TAG, "getFileStream target:" + target);
        }
        HttpGet req = new HttpGet(target);
        
        // Offset 0 sends "bytes=0-", asking for the whole file.
        req.setHeader("Range", "bytes=" + offset + "-");
        // Signing happens after the Range header is set, on the finished request.
        session.sign(req);
        
        // Error statuses are raised here as DropboxServerException, which the caller maps to
        // service codes.
        HttpResponse response = RESTUtility.execute(session, req);
        
        // Closing the returned stream releases the connection, which is why the caller closes it
        // in every path.
        return new DropboxAPI.DropboxInputStream(req, response);
    }

    /**
     * Checks a large cached file before reuse. The file is hashed with SHA-512, the digest turned
     * into hex by byteArrayToHex, and the result compared with cacheData.md5. A match copies from
     * the cache; anything else, whether a missing file, no stored hash, a read error or a
     * mismatch, downloads the file again.
     */
    private void executeDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // hash the cached file and compare it with the stored hash
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0  
                        && (new File(cacheData.cachePath)).exists()) {
                    Log.d(TAG, "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    DigestInputStream dis = null;
                    MessageDigest md;
                    String md5 = null;
                    try {
                        // The algorithm must match the one used when the stored hash was computed,
                        // or every large cached file fails the check.
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        // 256 KB reads keep the number of calls low for files over 20 MB.
                        byte[] buff = new byte[256 * 1024];
                        //update the data to digest
                        while (dis.read(buff) > 0 && !isCancelled()) {
                            
                        }
                        // The stream's digest has seen every byte read so far; a read cut short by
                        // a cancel gives a different hash.
                        md = dis.getMessageDigest() ;
                        //the contents of the digest
                        byte[] checksum = md.digest();
                        // Example: a 64-byte SHA-512 digest becomes a 128-character hex string.
                        md5 = byteArrayToHex(checksum);
                        if (DBG) {
                            Log.d(TAG, "md5:" + md5);
                        }
                    } catch (NoSuchAlgorithmException e){
                        Log.e(TAG, e.toString());

                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        // If opening the file failed, the reference is still null; the exception
                        // from closing it is swallowed.
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    // the hash is only compared locally to check the cached file is unchanged
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) 
                    {
                        return true;
                    }
                }

                // A mismatch or missing file leads to a fresh download rather than an error.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // On a match, executeCopyTask moves or copies the cached file into place.
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor , new Void[] {});
    }

    /**
     * Downloads into the temp file, appending to whatever an earlier attempt left, then moves the
     * temp file into place through executeMoveTask. The temp file's length, not the stored
     * progress, decides where to continue.
     */
    private void executeDownloadFile(final DropBoxIOTask task) {
        // The temp path is fixed when the group is built, so every retry and resume appends to the
        // same file.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d(TAG,
                    "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  progress = " + task.taskInfo.getProgress());
            Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d(TAG,
                    "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            // As in the upload step, the session is rebuilt from the group's token each time this
            // step is queued.
            private String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            private AppKeyPair appKeyPair = new AppKeyPair(APP_KEY,
                    APP_SECRET);
            private AccessTokenPair accessToken = new AccessTokenPair(
                    tokens[0], tokens[1]);
            private AndroidAuthSession session = new AndroidAuthSession(
                    appKeyPair, ACCESS_TYPE, accessToken);
            private DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(
                    session);

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                // size of the part still to download, in KB
                long size;
                long total = 0;

                // Both handles start null so the finally block only closes what was opened.
                RandomAccessFile rf = null;
                DropboxAPI.DropboxInputStream in = null;
                try {

                    // the temp file keeps the part downloaded so far
                    rf = new RandomAccessFile(constTmpFile, "rw");
                    // Example: a 1 000 000-byte file with 300 000 bytes already in the temp file
                    // asks for the rest from byte 300 000 and counts progress from there.
                    long progress = rf.length();
                    rf.seek(progress);
                    if (DBG) {
                        Log.d(TAG, "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                    }
                    // The remaining bytes shifted right by 10 give whole KB: 700 000 remaining
                    // bytes give 683. This is compared with what getAvailSpace reports for the
                    // destination.
                    size = (task.taskInfo.size - progress) >> 10;

                    // Too little space fails with code 3, which isRemovedByErrorCode treats as
                    // final, so the group is dropped and its temp file deleted.
                    if (size > getAvailSpace(task.context,
                            task.taskInfo.dstPath)) {
                        Log.e(TAG, "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return false;
                    } else {
                        // Get the file and write it to a temp file

                        in = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, progress);
                        // A null stream leaves result false with errorCode 0, which
                        // isRemovedByErrorCode maps to 1, so it is retried.
                        if (in != null) {

                            // continue counting from the part already downloaded
                            if (progress != 0) {
                                // Counting starts from the bytes already on disk, so progress
                                // reports cover the whole file.
                                total = progress;
                            }

                            // 20 KB per read.
                            byte[] buffer = new byte[20 * 1024];

                            int nRead = 0;

                            // Each read is written, counted and published, and cancel is checked
                            // after every write, so a pause stops within one buffer.
                            while ((nRead = in.read(buffer, 0, buffer.length)) != -1) {
                                rf.write(buffer, 0, nRead);
                                total += nRead;
                                publishProgress(total, task.taskInfo.size);
                                // Both files are closed here and again in finally; the second
                                // close of each is harmless.
                                if (isCancelled()) {
                                    in.close();
                                    rf.close();
                                    return false;
                                }
                            }
                            if (DBG) {
                                Log.d(TAG, "nRead:" + nRead + " total:"
                                        + total + " task.taskInfo.size:"
                                        + task.taskInfo.size);
                            }
                            // Returning false with errorCode still 0 sends this to the retry path,
                            // since isRemovedByErrorCode(0) returns 1.
                            if (nRead == -1 && total < task.taskInfo.size) {
                                // the stream ended before the whole file was received
                                in.close();
                                rf.close();
                                return false;
                            }
                            // Reaching the end with total at least the expected size counts as
                            // done.
                            result = true;
                        } else if (DBG) {
                            Log.d(TAG, "downloadOperation - inputStream is null");
                        }
                    }

                } catch (DropboxServerException e) {

                    Log.e(TAG, e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e(TAG, "DropboxServerException e.error:" + e.error
                            + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch (DropboxUnlinkedException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                } catch (DropboxIOException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    // Closing the stream releases the connection even when an exception ended the
                    // copy.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return result;
            }

            // These hold byte counts across callbacks of this one step; a new step starts again at
            // 0.
            private long curProcess = 0, lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                // task.taskInfo and mCurTask.taskInfo normally point to the same object; both are
                // written so the notification bar sees the value either way.
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // Example for a 10 MB (10 485 760-byte) file: 1% is 104 858 bytes, so a
                // notification goes out about every sixth 20 KB buffer. For a 200 MB file, the 512
                // KB rule triggers first, about every 26 buffers.
                if (curProcess - lastProcess > 0.01 * values[1]
                        || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "downloadOperation  onCancelled");
                // Resets the retry count, like the other steps.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG,
                            "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d(TAG, "  result = " + result);
                    Log.d(TAG,
                            "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG,
                            "  isfirst = "
                                    + (task.taskInfo == task.getGroup()
                                            .getChildAt(0)));
                    Log.d(TAG,
                            "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // The handle is cleared before the checks, so pause() won't cancel a finished
                // step.
                task.downloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                  // A full progress report is sent before the move, so listeners see 100% even
                  // while the rename or copy runs.
                  task.taskInfo.setTryCounter(0);
                  // Put this temp file to final destination path
                  sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                          task.taskInfo.size);
                  File file = new File(task.taskInfo.getDstPath());
                  String parentPath = file.getParent();
                  // The parent is created again in case it was removed during the download.
                  File parentFile = new File(parentPath);
                  if (!parentFile.exists()) {
                      parentFile.mkdirs();
                  }
                  // The temp file is moved to its final name, or to the next free one.
                  executeMoveTask(task, constTmpFile, file);
                } else {
                    // A final failure deletes the temp file, since the group will not be retried.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        // the task can't be finished, so delete its tmp file.
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) {
                            Log.d(TAG, "isSuccess:"
                                    + isSuccess);
                        }
                        // The group is dropped and the next group starts.
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                        // need trigger call login token update
                    } else {
                        // On a retry the temp file is kept, so the next attempt continues from its
                        // length.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                        Log.d(TAG, "downloadOperation tryCounter:"
                                + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        // Same limits as the other steps: a network is needed and at most 100
                        // failures are allowed.
                        if (isNetworkConnected(task.context)
                                && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor, new Void[] {});
    }

    /**
     * Sorts a service error code. Code 2, from a 401, returns 2. Codes that mark a permanent
     * failure return 0: 3 (507 or low local space), 5 (400, 411), 201 (404, 302), 202 (405), 203
     * (409, 406) and 209 (403). Everything else, including 205, 206, 208, 999 and 0, returns 1,
     * which callers retry while the network is up.
     */
    final int isRemovedByErrorCode(int errorCode) {
        Log.d(TAG, "isRemovedByErrorCode errorCode:" + errorCode);
        // The callers treat 0 and 2 the same; 2 is kept separate so a token refresh can be told
        // apart from other final errors.
        switch (errorCode) {

            case 2:
                return 2;

            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                return 0;

            // 205 comes from server 5xx errors, which are retried.
            case 205:
                return 1;

            default:
                return 1;
        }
    }

    /**
     * Maps an HTTP status from DropboxServerException to a service error code: 401 → 2, 500 to 503
     * → 205, 404 and 302 → 201, 405 → 202, 409 and 406 → 203, 400 and 411 → 5, 507 → 3, 403 → 209,
     * 206 → 0, anything else → 999. Combined with isRemovedByErrorCode, a 404 fails at once while
     * a 503 is retried.
     */
    final int transformErrorCode(int errorCode) {
        Log.d(TAG, "transformErrorCode errorCode:" + errorCode);
        switch (errorCode) {

        case _401_UNAUTHORIZED:
            return 2;

        case _500_INTERNAL_SERVER_ERROR:
        case _501_NOT_IMPLEMENTED:
        case _502_BAD_GATEWAY:
        case _503_SERVICE_UNAVAILABLE:
            return 205;

        case _404_NOT_FOUND:
            return 201;
        case _405_METHOD_NOT_ALLOWED:
            return 202;
        case _409_CONFLICT:
            return 203;
        case _406_NOT_ACCEPTABLE:
            return 203;
            
        case _302_FOUND:
            return 201;
        case _400_BAD_REQUEST:
        case _411_LENGTH_REQUIRED:
            return 5;

        case _507_INSUFFICIENT_STORAGE:
            return 3;

        // 206 maps to 0, which isRemovedByErrorCode then treats as retryable.
        case _206_PARTIAL_CONTENT:
            return 0;
        case _403_FORBIDDEN:
            return 209;
        default:
            return 999;
        }
    }

    /**
     * Moves the finished temp file to its destination. If the name is taken,
     * FileUtility.getNextAvailableFileName is applied until a free name appears, and the matching
     * entry of the request's file list is renamed so the caller sees the name actually used.
     * renameTo is tried first and copyFile used when it fails; on success the file is cached and
     * the task marked done.
     */
    private void executeMoveTask(final DropBoxIOTask task, final File oriFile,
            final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private int errorCode;
            private String errorString;
            private File destFile;

            /**
             * The dstFile may be changed, we need to check the dstFile not
             * only exists in db but also in physical storage.
             */
            @Override
            protected Boolean doInBackground(File... params) {
                // The destination is passed in through execute's arguments rather than captured,
                // and is kept in a field for the log in onPostExecute.
                destFile = params[0];
                if (destFile.exists()) {
                    // The first candidate is derived from the taken name; the loop below keeps
                    // going until a name is unused.
                    destFile = new File(FileUtility
                            .getNextAvailableFileName(destFile.getAbsolutePath()));
                    // Each candidate is built from the previous one, so every pass moves one name
                    // further until a free one turns up.
                    while (destFile.exists()) {
                        destFile = new File(
                                FileUtility.getNextAvailableFileName(destFile
                                        .getAbsolutePath()));
                    }
                    Log.d(TAG,
                            "executeMoveTask destFile.getName():"
                                    + destFile.getName());
                    if (DBG) {
                        Log.d(TAG,
                                "executeMoveTask task.taskInfo.getSrcPath():"
                                        + task.taskInfo.getSrcPath());
                    }
                    // The array is the request's own list, shared with every task of the group, so
                    // a rename here is visible to all of them.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj fileObj : copyFileObj) {
                            if (DBG) {
                                Log.d(TAG, "executeMoveTask fileObj.getFileId():"
                                        + fileObj.getFileId());
                            }
                            // A FileObj is matched by fileId when it has one, otherwise by full
                            // path, against the task's remote source path.
                            if (fileObj.getFileId() != null
                                    && fileObj.getFileId().length() != 0) {
                                // equal fileId
                                if (fileObj.getFileId().equals(
                                        task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d(TAG, "executeMoveTask fileId equals");
                                    }
                                    fileObj.setFileName(destFile.getName());
                                }

                            } else {
                                // equal full path
                                if (fileObj.getFullPath().equals(
                                        task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d(TAG, "executeMoveTask fullPath equals");
                                    }
                                    fileObj.setFileName(destFile.getName());
                                }
                            }
                        }
                        // The same array is set back, keeping the reference the task already held.
                        task.taskInfo.setCopyfile(copyFileObj);
                    }

                }

                // dstPath is updated before the move, so the cache entry and later reports use the
                // final name; a failed move still leaves this path set.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // renameTo fails across filesystems, such as internal storage to a removable card,
                // and then copyFile takes over.
                boolean renameSuccess = oriFile.renameTo(destFile);
                if (DBG) {
                    Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
                }

                if (!renameSuccess) {
                    // The copy's outcome decides success; the temp file is left for copyFile to
                    // handle.
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess) {
                        return true;
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG,
                            "----- [executeMoveTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d(TAG,
                                "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d(TAG, "  errorCode   = " + errorCode);
                    Log.d(TAG, "  errorString = " + errorString);
                    Log.d(TAG, "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d(TAG,
                            "----- [executeMoveTask] onPostExecute end ------");
                }
                // A task paused or cancelled during the move keeps its status, even though the
                // file may already be in place.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (DBG) {
                    Log.d(TAG, " executeMoveTask, result:" + result);
                }
                if (result) {
                    // The cache entry records the final local path with the remote path, size,
                    // modified time and storage type, the same key executeDownLoadTask looks up
                    // later. The file name passed is the requested one, and the task's name
                    // switches to the final one right after.
                    DownloadAndUploadCache
                            .getCacheInstance()
                            .saveFileToCache(task.taskInfo.getDstPath(),
                                    task.taskInfo.getTaskId(),
                                    task.taskInfo.getSrcPath(),
                                    task.taskInfo.getSize(),
                                    task.taskInfo.getLastModifidTime(),
                                    task.taskInfo.getStorageType(),
                                    task.taskInfo.getFileName());
                    // Listeners receiving the done status see the name actually written.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A failed move marks the task failed without dropping its group or starting
                    // another; the task stays current.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor,
                new File[] { dstFile });
    }
    

    /**
     * Serves a download from the cache. After a space check, the cached file is renamed into
     * place, or copied in 4 KB blocks when renaming fails, using the same free-name search as
     * executeMoveTask. Success marks the task done and moves on; failure leaves the task current
     * in status 6.
     */
    private void executeCopyTask(final DropBoxIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... params) {
                // The whole file size in KB, compared with what getAvailSpace reports for the
                // destination; too little space fails with code 3.
                long size = task.taskInfo.size >> 10;
                if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    Log.e(TAG, "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // An existing file of the same name is never overwritten; the next free name is
                // used instead.
                if (dstFile.exists()) {
                    dstFile = new File(
                            FileUtility.getNextAvailableFileName(dstFile
                                    .getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(
                                FileUtility.getNextAvailableFileName(dstFile
                                        .getAbsolutePath()));
                    }
                    Log.d(TAG, "executeCopyTask dstFile.getName():"
                            + dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj fileObj : copyFileObj) {
                            if (fileObj.getFileId() != null
                                    && fileObj.getFileId().length() != 0) {
                                // equal fileId
                                if (fileObj.getFileId().equals(
                                        task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d(TAG, "executeCopyTask fileId equals");
                                    }
                                    fileObj.setFileName(dstFile.getName());
                                }

                            } else {
                                // equal full path
                                if (fileObj.getFullPath().equals(
                                        task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d(TAG, "executeCopyTask fullPath equals");
                                    }
                                    fileObj.setFileName(dstFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }

                }

                // Unlike executeMoveTask, both the path and the file name change before the file
                // is in place.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                // The name is set here, so listeners see the final name even if the copy then
                // fails.
                task.taskInfo.setFileName(dstFile.getName());
                // A successful rename moves the cached file itself to the destination.
                boolean renameSuccess = srcFile.renameTo(dstFile);
                if (DBG) {
                    Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess);
                }
                if (renameSuccess) {
                    return true;
                }
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                int len = 0;
                boolean result = false;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));

                    outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    // 4 KB blocks; progress is published after each one.
                    byte[] b = new byte[4096];
                    long process = 0, total = srcFile.length();
                    // Progress counts bytes copied against the cached file's length; a cancel
                    // stops the loop early.
                    while ((len = inBuff.read(b)) != -1 && !isCancelled()) {
                        outBuff.write(b, 0, len);
                        process += len;
                        publishProgress(process, total);
                    }
                    // Flushing before result is set means write errors raise here as IOException,
                    // code 206.
                    outBuff.flush();
                    result = true;
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                    // A cache file deleted between the check and the open fails with 104, the same
                    // code used for a missing upload source.
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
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

            private long curProcess = 0, lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if (DBG) {
                    Log.d(TAG, "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                // Only task.taskInfo is updated here, not mCurTask.taskInfo.
                task.taskInfo.progress = curProcess;
                if (curProcess - lastProcess > 0.01 * values[1]
                        || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG,
                            "----- [executeCopyTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  cachePath = " + cachePath);
                    Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(TAG,
                            "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // A full progress report, then done, then the next task or group.
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A failed copy leaves the task current in status 6 without dropping the
                    // group.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };

        task.copyOperation.executeOnExecutor(mIOTaskExecutor, new Void[] {});
    }

    /**
     * Turns a stored token into {key, secret}. A String is parsed as JSON with two fixed field
     * names, and a missing field gives a null entry rather than a failure. As a side effect it
     * loads APP_KEY and APP_SECRET from resources through mContext. Any other non-null object is
     * cast to TokenPair and selects the other key pair.
     */
    final String[] createDropBoxTokenPair(Object accountMsg) {

        // A null account gives null, which callers report as an invalid token.
        if (null == accountMsg) {
            return null;
        }
        if (accountMsg instanceof String) {
            try {
                // Text that isn't JSON throws JSONException and gives null.
                JSONObject tokenJson = new JSONObject((String) accountMsg);
                String key = null, secret = null;
                // Each field is read only if present; a field whose value is not a string throws
                // ClassCastException, which the generic catch turns into null.
                if (tokenJson.has("ASUS_DROPBOX_TOKEN_KEY")) {
                    key = (String) tokenJson.get("ASUS_DROPBOX_TOKEN_KEY");
                }
                if (tokenJson.has("ASUS_DROPBOX_TOKEN_SECRET")) {
                    secret = (String) tokenJson
                            .get("ASUS_DROPBOX_TOKEN_SECRET");
                }
                if (DBG) {
                    Log.d(TAG, "key present: " + (key != null) + "; secret present: " + (secret != null));
                }

                // Needs mContext from initDb; before that this line throws, the catch below
                // returns null, and the request is refused.
                APP_KEY = mContext.getString(R.string.dropbox_app_key);
                APP_SECRET = mContext.getString(R.string.dropbox_app_secret);

                // Entries may be null; AccessTokenPair is then built with nulls and the first
                // server call fails.
                return new String[] { key, secret };
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "JSONException key null");
                // Any failure, including a null mContext, is reported as null.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception key null");
                return null;
            }
        } else {
            // A non-string account is taken to be a TokenPair; other types throw
            // ClassCastException to the caller.
            TokenPair tokens = (TokenPair) accountMsg;
            // The TokenPair path switches to a second key pair, and it also changes the pair for
            // every other instance.
            APP_KEY = "YOUR_LEGACY_DROPBOX_APP_KEY";
            APP_SECRET = "YOUR_LEGACY_DROPBOX_APP_SECRET";
            return new String[] { tokens.key, tokens.secret };
        }
    }

    /**
     * When the network comes back, restarts the current task if it is not cancelled, paused or
     * already running, with a fresh retry budget and no toast.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // A task that gave up after 100 retries stays current in status 6, so it is picked
                // up here.
                if ((mCurTask != null) && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    /**
     * Drops every group whose account is no longer signed in. With no Dropbox account at all, the
     * current task is cancelled, a download's temp file deleted, and every group in both lists
     * reported cancelled and removed. Otherwise only groups whose account name is missing are
     * handled that way. No new task is started, and any exception is logged.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils util = TokenUtils.getInstance(context);
            String[] dropboxAccount = util.getAccountNamesByType("com.dropbox.android.account");
            TaskInfoGroup curTaskInfoGroup;
            String accountName;
            int size = mTaskInfoGroupsList.size();
            int onlyWifiSize = mOnlyWifiGroupsList.size();
            // Sizes are read before any removal, and the loops run backwards, so indices stay
            // valid as removeGroup shrinks the list.
            if (dropboxAccount == null || dropboxAccount.length == 0) {
                if (size > 0 || onlyWifiSize > 0) {
                    // The current task is cancelled before its group is removed so its running
                    // step stops and its status becomes 2.
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        // Only downloads have a temp file to delete; an open upload session is
                        // left on the server.
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // while logout triggered, we will cancel download task and delete its tmp file.
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d(TAG, "isSuccess:"
                                        + isSuccess);
                            }
                        }
                    }
                    // walk backwards because removeGroup() shrinks the list
                    if (size > 0) {
                        // Every group is reported with status 2 for its current task before
                        // removal.
                        for (int i = size - 1; i >= 0; i--) {
                            curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(curTaskInfoGroup.currentTask(), 2);
                            removeGroup((DropboxTaskInfoGroup) curTaskInfoGroup);
                        }
                    }
                    if (onlyWifiSize > 0) {
                        for (int i = onlyWifiSize - 1; i >= 0; i--) {
                            curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curTaskInfoGroup.currentTask(), 2);
                            removeGroup((DropboxTaskInfoGroup) curTaskInfoGroup);
                        }
                    }
                }
            } else {
                // Only groups whose account name is not among the signed-in names are removed.
                if (size > 0) {
                    for (int i = size - 1; i >= 0; i--) {
                        curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                        accountName = ((DropboxTaskInfoGroup)curTaskInfoGroup).getAccountName();
                        // Groups of accounts that are still signed in keep running.
                        if (isContainsAccountName(dropboxAccount, accountName)) {
                            if (DBG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if (mCurTask != null) {
                                // The current task is cancelled only when it belongs to the
                                // removed account; mCurTask still points to it afterwards.
                                if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    if (DBG) {
                                        Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                    }
                                    mCurTask.cancel();
                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        // while logout triggered, we will cancel download task and delete its tmp file.
                                        File file = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = file.delete();
                                        if (DBG) {
                                            Log.d(TAG, "isSuccess:"
                                                    + isSuccess);
                                        }
                                    }
                                }
                            }
                            sendOnTaskStateChanged(curTaskInfoGroup.currentTask(), 2);
                            removeGroup((DropboxTaskInfoGroup) curTaskInfoGroup);
                        }
                    }
                }

                // Wi-Fi groups get the same check, after the normal groups.
                if (onlyWifiSize > 0) {
                    for (int i = onlyWifiSize - 1; i >= 0; i--) {
                        curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                        accountName = ((DropboxTaskInfoGroup)curTaskInfoGroup).getAccountName();
                        if (isContainsAccountName(dropboxAccount, accountName)) {
                            if (DBG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if (mCurTask != null) {
                                if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    if (DBG) {
                                        Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                    }
                                    mCurTask.cancel();
                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        // while logout triggered, we will cancel download task and delete its tmp file.
                                        File file = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = file.delete();
                                        if (DBG) {
                                            Log.d(TAG, "isSuccess:"
                                                    + isSuccess);
                                        }
                                    }
                                }
                            }
                            sendOnTaskStateChanged(curTaskInfoGroup.currentTask(), 2);
                            removeGroup((DropboxTaskInfoGroup)curTaskInfoGroup);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, for example from TokenUtils, stops the sweep part way and is only
            // logged.
            Log.e(TAG, "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }

    }

    /**
     * An exact, case-sensitive match of accountName against each signed-in name; a null
     * accountName throws.
     */
    private boolean isContainsAccountName(String[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drops groups whose current task uses a removed card: downloads are checked by destination
     * and uploads by source. If the current task's group is among them, that task is cancelled and
     * a download's temp file deleted. Afterwards the first normal group, or else the first Wi-Fi
     * group, becomes current and runs unless paused.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {

        if (DBG) {
            Log.d(TAG, "----- [onSdcardRemoved] start ------");
            Log.d(TAG,
                    "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d(TAG,
                        "  mCurTask fileName = "
                                + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        DropboxTaskInfoGroup curGroup;
        String destPath = null;
        boolean isStartNewTask = false;
        
        // Iterates backwards, so removeGroup shrinking the list doesn't skip entries.
        int size = mTaskInfoGroupsList.size();
        if (size > 0) {
            // walk backwards because removeGroup() shrinks the list
            for (int i = size - 1; i >= 0; i--) {
                curGroup = mTaskInfoGroupsList.get(i);
                // Type 0 is a download, whose local side is the destination; an upload's local
                // side is its source.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = ((DropBoxTaskInfo)curGroup.currentTask()).dstPath;
                } else {
                    destPath = ((DropBoxTaskInfo)curGroup.currentTask()).srcPath;
                }

                // Only the current task of each group is checked, through isRemoveGroup.
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d(TAG,
                                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                        + curGroup.getUuid());
                    }
                    // A match on the current group means a new task must start after the sweep.
                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getUuid()
                                .equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d(TAG, "onSdcardRemoved remove mCurTask");
                            }
                            // Set only when the current task's group was removed, so an unaffected
                            // running task keeps going.
                            isStartNewTask = true;
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                // cancel the download task and delete its tmp file.
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d(TAG, "isSuccess:"
                                            + isSuccess);
                                }
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d(TAG,
                                "onSdcardRemoved not contains destPath:"
                                        + destPath);
                    }
                }
            }

        }

        // The Wi-Fi list gets the same sweep.
        size = mOnlyWifiGroupsList.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                curGroup = mOnlyWifiGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = ((DropBoxTaskInfo)curGroup.currentTask()).dstPath;
                } else {
                    destPath = ((DropBoxTaskInfo)curGroup.currentTask()).srcPath;
                }

                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d(TAG,
                                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                        + curGroup.getUuid());
                    }
                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getUuid()
                                .equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d(TAG, "onSdcardRemoved remove mCurTask");
                            }
                            isStartNewTask = true;
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                // cancel the download task and delete its tmp file.
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d(TAG, "isSuccess:"
                                            + isSuccess);
                                }
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d(TAG,
                                "onSdcardRemoved not contains destPath:"
                                        + destPath);
                    }
                }
            }
        }
        
        if (DBG) {
            Log.d(TAG, "  mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // Here the normal list always wins, whichever list the removed group came from.
        if (mTaskInfoGroupsList.size() > 0) {
            // If the current task survived, nothing new is started.
            if (isStartNewTask) {
                DropboxTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG,
                        "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            // Reached only when the normal list is empty.
            if (isStartNewTask) {
                DropboxTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(
                        newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG,
                        "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else {
            // Both lists are empty, so no task remains current, even if isStartNewTask is false.
            mCurTask = null;
        }
        if (DBG) {
            Log.d(TAG, "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Finds the group holding taskId, normal list first, and cancels the whole group, not just
     * that task. Listeners get status 2 for the matching task. If it is the current task's group,
     * the current task is cancelled, a download's temp file deleted and the next group started;
     * otherwise the group is just removed.
     */
    @Override
    void cancel(String taskId) {

        if (DBG) {
            Log.d(TAG, "----- [cancel] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        boolean bFound = false;
        TaskInfoGroup curGroup;
        int size = 0;
        // An empty or null taskId does nothing.
        if (mTaskInfoGroupsList.size() > 0
                && taskId != null && taskId.length() > 0) {
            size = mTaskInfoGroupsList.size();
            for (int i = 0; i < size; i++) {
                curGroup = mTaskInfoGroupsList.get(i);

                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d(TAG, "taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if (DBG) {
                        Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    // Every child is compared, not just the current task, so cancelling any file
                    // of a group cancels all of it.
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) {
                            Log.d(TAG, "cancel notify cancel action");
                        }
                        sendOnTaskStateChanged(curGroup.getChildAt(j),
                                2);// cancel state.
                        bFound = true;
                        break;
                    }
                }
                // The outer loop stops after the first matching group.
                if (bFound == true) {
                    if (DBG) {
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():"
                                + mCurTask.getGroup().getUuid());
                    }
                    // Only the current group needs its running step stopped and a successor
                    // started.
                    if (mCurTask != null && mCurTask.getGroup().getUuid()
                            .equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                // cancel the download task and delete its tmp file.
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d(TAG, "isSuccess:"
                                            + isSuccess);
                                }
                            }
                        }
                        // The group's current task is already cancelled, so
                        // removeGroupAndStartNewOne just removes it and moves on.
                        removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroup");
                        }
                        // A waiting group is removed without touching the running task.
                        removeGroup((DropboxTaskInfoGroup) curGroup);
                    }
                    break;
                } else {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }

        // The Wi-Fi list is searched only if the normal list had no match.
        if (!bFound && mOnlyWifiGroupsList.size() > 0
                && taskId != null && taskId.length() > 0) {
            size = mOnlyWifiGroupsList.size();
            for (int i = 0; i < size; i++) {
                curGroup = mOnlyWifiGroupsList.get(i);

                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if (DBG) {
                        Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) {
                            Log.d(TAG, "cancel notify cancel action");
                        }
                        sendOnTaskStateChanged(curGroup.getChildAt(j),
                                2);// cancel state.
                        bFound = true;
                        break;
                    }
                }
                if (bFound == true) {
                    if (DBG) {
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():"
                                + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid()
                            .equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                // cancel the download task and delete its tmp file.
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d(TAG, "isSuccess:"
                                            + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroup");
                        }
                        removeGroup((DropboxTaskInfoGroup) curGroup);
                    }
                    break;
                } else {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }

        if (DBG) {
            if (DBG) {
                Log.d(TAG, "----- [cancel] end ------");
            }
        }
    }

    /**
     * Pauses the current task, or marks a waiting group so it stays idle once it becomes current.
     */
    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // The current task pauses only if it isn't paused already; a repeated pause falls through
        // to the list search.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isPause()) {
            if (DBG) {
                Log.d(TAG, " @@ found @@ ");
            }
            // Stops the in-flight step and stores status 3 together with progress, uploadId and
            // offset.
            mCurTask.pause();
            // For downloads, the group's slot and mCurTask are switched to a copy with cached
            // cleared. Late callbacks of the stopped steps then only see the old object.
            if (mCurTask.isDownLoadTask()) {
                DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) mCurTask.taskInfo
                        .clone();
                taskInfo.cached = false;
                // The copy replaces the task at the group's current index, so currentTask()
                // returns it from now on.
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(),
                        taskInfo);
                // The new wrapper has no step handles; resume starts again from the metadata step.
                mCurTask = new DropBoxIOTask(mCurTask.context,
                        taskInfo);
            }
        } else {

            // For a task in another group, the search below marks that group's current task,
            // whichever child matched.
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0
                    && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d(TAG, "taskId=" + taskId
                                    + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if (DBG) {
                            Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
                                    + mCurTask.getGroup().getUuid());
                        }
                        // A temporary wrapper exists only to call setStatus on the group's current
                        // task.
                        DropBoxIOTask mTask = new DropBoxIOTask(
                                curGroup.getContext(), (DropBoxTaskInfo) curGroup
                                        .currentTask());

                        // The status is stored without a notification, so the group is skipped
                        // when it later becomes current.
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            // The Wi-Fi list is searched only if the normal list had no match.
            if (!bFound && mOnlyWifiGroupsList.size() > 0
                    && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d(TAG, "taskId=" + taskId
                                    + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if (DBG) {
                            Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
                                    + mCurTask.getGroup().getUuid());
                        }
                        DropBoxIOTask mTask = new DropBoxIOTask(
                                curGroup.getContext(), (DropBoxTaskInfo) curGroup
                                        .currentTask());

                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }
        
        if (DBG) {
            Log.d(TAG, "----- [pause] end ------");
        }
    }

    /**
     * If taskId is the current task and it is neither cancelled nor running, it is set to 4 and
     * started with toasts on. Otherwise the matching group's current task is only marked 4,
     * without being run, and starts when its group becomes current.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
                Log.d(TAG, "  mCurTask offset = " + mCurTask.taskInfo.getOffset());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // The retry paths also come through here with the current task's own id.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if (DBG) {
                Log.d(TAG,"resume 1111111");
            }
            // resume() leaves a cancelled task alone, but that case never reaches here because of
            // the check above.
            mCurTask.resume();
            // Wi-Fi-only tasks without Wi-Fi stay idle and show a toast.
            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null
                    && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d(TAG, "taskId=" + taskId
                                    + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if (DBG) {
                            Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {

                        if (DBG) {
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
                                    + mCurTask.getGroup().getUuid());
                        }

                        // A temporary wrapper is made only to call setStatus on that group's
                        // current task.
                        DropBoxIOTask mTask = new DropBoxIOTask(
                                curGroup.getContext(), (DropBoxTaskInfo) curGroup
                                        .currentTask());

                        // Only marks the task; a paused waiting group is thereby unblocked for
                        // when it becomes current.
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            // The Wi-Fi list is searched only if the normal list had no match.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null
                    && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d(TAG, "taskId=" + taskId
                                    + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if (DBG) {
                            Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {

                        if (DBG) {
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
                                    + mCurTask.getGroup().getUuid());
                        }

                        DropBoxIOTask mTask = new DropBoxIOTask(
                                curGroup.getContext(), (DropBoxTaskInfo) curGroup
                                        .currentTask());

                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [resume] end ------");
        }
    }

    /**
     * Writes the task's current status, looked up by task_id. For statuses 6 and 3, the error and
     * pause states, progress, uploadId and offset are saved too, which readTaskFromDB restores so
     * a chunked upload can continue after a restart.
     */
    private void updateTaskStatus(DropBoxIOTask task, int newStatus) {
        if (mDBProvider != null) {

            String selection = "(task_id = ?)";
            String[] selectionArgs = { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();
            // The status is read from the task when the write runs, not taken from newStatus,
            // which only appears in the failure log.
            values.put("task_state", task.taskInfo.status);
            if (DBG) {
                Log.d(TAG, "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            // Progress and upload position are only saved for error and pause; a running task's
            // row keeps the values from its last save.
            if (task.taskInfo.status == 6
                    || task.taskInfo.status == 3) {

                if (DBG) {
                    Log.d(TAG, "updateTaskStatus progress:" 
                            + task.taskInfo.progress + " offset:" + task.taskInfo.offset);
                }
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_uploadid", task.taskInfo.uploadId);
                values.put("task_offset", task.taskInfo.offset);

            }

            // Zero rows updated means the group was already deleted; it is only logged.
            int d = mDBProvider.update("dropbox_resume_table", values, selection,
                    selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = "
                        + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Writes the group row by uuid: a query decides between insert and update. The token, total
     * size, app, net type and account name are stored, which is all readTaskGroupFromDB restores.
     */
    private void writeGroupToDB(DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() start ---- group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = { group.getUuid() };

            // Runs on the calling thread; upload and download call it from doInBackground.
            Cursor cur = mDBProvider.query("dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP, selection,
                    selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                // Only the presence of a row matters, not its contents.
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size",
                    group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            if (DBG) {
                Log.d(TAG, "  group.getId()    =" + group.getUuid() + " hasExit:" + hasExit);
                Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
                Log.d(TAG, "  group.getAppName() =" + group.getAppName());
                Log.d(TAG, "  group.getAppType() =" + group.getAppType());
                Log.d(TAG, "  group.getNetType() =" + group.getNetType());
            }

            // A failed insert or update returns early with only a log; the tasks are already
            // written by then.
            if (!hasExit) {
                Log.d(TAG, "dddddd");
                long count = mDBProvider.insert(
                        "dropbox_task_group_table", values);
                if (count < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                Log.d(TAG, "ffffff");
                int d = mDBProvider.update("dropbox_task_group_table",
                        values, selection, selectionArgs);
                if (d == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }

        }
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one row per task through a single writable handle. It stops at the first failed
     * insert, leaving the rows already inserted.
     */
    private void writeTaskToDB(DropboxTaskInfoGroup newGroup) {
        if (mDBProvider != null) {

            // With no database handle nothing is written, and the group is still queued in memory.
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
            // Rows are written in group order, which is the order readTaskFromDB reads them back.
            for (int i = 0; i < newGroup.getCount(); i++) {
                DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) newGroup.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("directory", taskInfo.isDirectory ? 1
                        : 0);
                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);
                values.put("file_size", taskInfo.size);
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_uploadid", taskInfo.uploadId);
                values.put("task_offset", taskInfo.offset);
                values.put("file_dst_path", taskInfo.dstPath);
                // The insert uses the handle opened above rather than opening one per row.
                long count = mDBProvider.insert(db, "dropbox_resume_table", values);
                if (count < 0) {
                    Log.e(TAG, "insert db fail");
                    return;
                }
            }
        }

    }

    /**
     * Deletes a group row by its integer _id; used for invalid rows whose uuid may be empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByID for " + (id) + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(_id = ?)";
            String[] selectionArgs = { (id) + "" };
            int lines = mDBProvider.delete("dropbox_task_group_table", selection,
                    selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
            }
        }

    }

    /**
     * Deletes the group row with this uuid; its task rows are removed separately by
     * removeTaskByGroupUUId.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByUUID for " + groupId + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = { groupId };
            int lines = mDBProvider.delete("dropbox_task_group_table", selection,
                    selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Deletes every task row of a group; callers pair this with the group-row delete.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d(TAG, "removeTaskByGroupId for " + (groupId) + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = { groupId };
            int lines = mDBProvider.delete("dropbox_resume_table", selection,
                    selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Loads every stored group with its tasks. Columns are read by position 0 to 7, so they must
     * stay in the order of ConstantValue.COLS_DROPBOX_TASK_GROUP. A group with no uuid or token,
     * or with no tasks left, including one emptied because a task was cancelled, is deleted along
     * with its task rows after the cursor is closed.
     */
    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(
            Context context) {
        if (DBG) {
            Log.d(TAG, "readTaskGroupFromDB  mDBProvider:" + mDBProvider);
        }
        ArrayList<DropboxTaskInfoGroup> taskInfoGroups = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null) {
            // All rows are read, in the order the query returns them, and that order becomes the
            // order of the lists.
            Cursor cur = mDBProvider.query("dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP, null, null, null,
                    null, null);

            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    // Position 0 is the row id, used only to delete invalid rows.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    if (DBG) {
                        Log.d(TAG, "readTaskGroupFromDB id:" + id + " uuid:" + uuid
                                + " totalFileSize:" + totalFileSize);
                    }
                    // Without a uuid the tasks can't be found, and without a token no session can
                    // be built, so such rows are dropped.
                    if (uuid == null || uuid.length() == 0 || token == null
                            || token.length() == 0) {
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    } else {

                        DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
                                context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);
                        // Fills the group from its task rows; a cancelled task leaves the group
                        // empty.
                        readTaskFromDB(newGroup);
                        if (DBG) {
                            Log.d(TAG, "readTaskGroupFromDB newGroup.getCount():"
                                    + newGroup.getCount());
                        }
                        // An empty group is deleted rather than restored.
                        if (newGroup.getCount() > 0) {
                            taskInfoGroups.add(newGroup);
                        } else {
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                }
            }

            // The cursor is closed before the deletes below.
            if (null != cur) {
                cur.close();
                cur = null;
            }

            if (DBG) {
                Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            }

            // The deletes run after the cursor is closed, not while it is being read.
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) {
                        Log.d(TAG, "invalidGroup removeGroupFomeDbByID:" + i + " id=" + id + " uuid=" + uuid);
                    }
                    // A row with an empty uuid has no task rows to delete by uuid, so only the
                    // group row goes.
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        if (DBG) {
                            Log.d(TAG, "1111 removeTaskByGroupUUId");
                        }
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Rebuilds a group's tasks from dropbox_resume_table by column position, matching
     * ConstantValue.COLS_DROPBOX. Finished tasks (status 5) raise progressIndex and, for files,
     * progressSize. Example: statuses 5, 5 and 0 with sizes 10, 20 and 30 give progressIndex 2 and
     * progressSize 30. A cancelled row (status 2) empties the group so the caller discards it.
     */
    private void readTaskFromDB(DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "readTaskFromDB group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {

            // Without a uuid, the query can't select the group's rows and nothing is read.
            if (group != null && group.getUuid() != null
                    && group.getUuid().length() > 0) {

                if (DBG) {
                    Log.d(TAG, "readTaskFromDB group.getUuid()"
                            + " 1");
                }
                String selection = "(task_group_uuid = ?)";
                String[] selectionArgs = { group.getUuid() };
                // Rows are read in the order the query returns them, which sets the task order
                // within the group.
                Cursor cur = mDBProvider.query("dropbox_resume_table",
                        ConstantValue.COLS_DROPBOX, selection, selectionArgs,
                        null, null, null);
                if (cur != null) {
                    // The counts start at 0 for each group.
                    int progressIndex = 0;
                    long progressSize = 0;
                    while (cur.moveToNext()) {
                        // The task type must be known before the task is built, since the
                        // constructor takes it.
                        int tasktype = cur.getInt(3);
                        DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(
                                tasktype, group);
                        taskInfo.taskId = cur.getString(1);
                        taskInfo.status = cur.getInt(2);
                        taskInfo.isDirectory = cur.getInt(4) != 0;
                        taskInfo.srcPath = cur.getString(5);
                        taskInfo.tmpPath = cur.getString(6);
                        taskInfo.parentPath = cur.getString(7);
                        taskInfo.dstPath = cur.getString(8);
                        taskInfo.size = cur.getLong(9);
                        taskInfo.fileName = cur.getString(10);
                        taskInfo.fileId = cur.getString(11);
                        taskInfo.msgId = cur.getString(13);
                        taskInfo.progress = cur.getLong(14);
                        taskInfo.uploadId = cur.getString(15);
                        taskInfo.offset = cur.getLong(16);
                        if (DBG) {
                            Log.d(TAG,
                                    "----- [readTaskFromDB]  start ------");
                            Log.d(TAG,
                                    "  fileName = " + taskInfo.getFileName());
                            Log.d(TAG, "  status = " + taskInfo.getStatus());
                            Log.d(TAG, "  offset = " + taskInfo.getOffset());

                            Log.d(TAG,
                                    "----- [readTaskFromDB]  end ------");
                        }
                        // One cancelled task discards the whole group, matching cancel(), which
                        // removes entire groups.
                        if (taskInfo.status == 2) {
                            if (DBG) {
                                Log.d(TAG, "group is canceled");
                            }
                            // The cursor is closed here because returning skips the close further
                            // down.
                            group.removeAll();
                            cur.close();
                            return;
                        } else if (taskInfo.status == 5) {
                            // Finished tasks are counted wherever they appear; progressIndex
                            // assumes they come first, as they do when tasks finish in order.
                            progressIndex++;
                            if (!taskInfo.isDirectory()) {
                                progressSize += taskInfo.getSize();
                            }
                        }
                        // Finished tasks stay in the group so its counts and indices match the
                        // stored rows.
                        group.addTask(taskInfo);
                    }
                    if (DBG) {
                        Log.d(TAG, "readTaskFromDB(), group.getCount()"
                                + group.getCount());
                    }
                    // Progress is set only for a non-empty group; an empty one is deleted by the
                    // caller.
                    if (group.getCount() > 0) {
                        group.setProgressIndex(progressIndex);
                        group.setProgressSize(progressSize);
                    }
                    if (DBG) {
                        Log.d(TAG, "readTaskFromDB(), progressIndex="
                                + group.getProgressIndex() + " ProgressSize="
                                + group.getProgressSize());
                    }
                }
                // Closes the cursor on the normal path.
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
            }

        }

    }
}
