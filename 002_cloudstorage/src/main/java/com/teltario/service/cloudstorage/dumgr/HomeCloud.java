/*
 * Queues uploads and downloads for a home cloud device and drives one current task, mCurTask,
 * through HomeCloudManager operations. A request passed to upload or download is checked, turned
 * into a group of per-file task records, saved to two SQLite tables and appended to one of two
 * FIFO queues: groups with net type 1 go to the Wi-Fi-only queue and all others to the general
 * queue. Each operation callback hops to the main thread, reports progress and state, then either
 * advances to the next task in the group or removes the finished group and starts the first group
 * still queued. Database writes and group building run on one single-thread executor so they stay
 * in order, and local hashing, moving and copying run on a second. initDb must run first, because
 * every database helper does nothing while mDBProvider is null; it also reloads saved groups after
 * a restart and resumes them.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;

import org.xmlpull.v1.XmlSerializer;

public class HomeCloud extends CloudBase {
    private static final String TAG = "HomeCloud.java";
    private static final boolean DBG = MgrLog.DBG;

	public static final String EXTRA_MESSENGER      = "messenger_callback";
	public static final String EXTRA_TOKENPAIR      = "extra_token_pair";
	public static final String EXTRA_ACCOUNT_NAME   = "extra_account_name";
	public static final String EXTRA_ACCOUNT_USERID = "extra_account_id";
	public static final String EXTRA_ACCOUNT_LOGGED = "extra_logged";
	
    /**
     * Message ids marked by cancelTaskByMsgId. download and addDownloadTask check this list at
     * three points so that a download group still being built can be dropped. Only
     * addDownloadTask's onPostExecute removes an id. The list is read inside doInBackground on the
     * add-task executor thread while callers add to it, which is why it is wrapped in a
     * synchronized list.
     */
    private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Task group that also carries a token string. upload and download store the request's account
	 * string here, and initDb's reload stores the group_token column. readTaskGroupFromDB discards
	 * any saved group whose token is empty.
	 */
	final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, HomeCloud.this.getCloudType(), groupId);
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
     * Per-file task record with the extra fields a home cloud transfer needs. deviceId addresses
     * the remote device, and parentPath links an uploaded entry to its folder for updateDirectory.
     * attribute holds the XML timestamps sent with a file. translationId and fileCheckSum are
     * resume data that the upload callbacks hand back and that are persisted, so an interrupted
     * upload can pass them to the next upload call.
     */
    final class HomeCloudTaskInfo extends TaskInfo implements Cloneable{
        private String parentPath = null;
        private String deviceId = null;
        /**
         * Set only when a download is served by copying a cached file. pause(String) resets it on
         * the clone it swaps in.
         */
        private boolean cached = false;
        private String attribute = null;
        private String translationId = null;
        private String fileCheckSum = null;

        public HomeCloudTaskInfo(int taskType, TaskInfoGroup parent) {
            super(taskType, HomeCloud.this.getCloudType(), parent);
        }
        public String getDeviceId() {
            return deviceId;
        }
        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
        public String getTranslationId() {
            return translationId;
        }
        public void setTranslationId(String translationId) {
            this.translationId = translationId;
        }
        public String getFileCheckSum() {
            return fileCheckSum;
        }
        public void setFileCheckSum(String fileCheckSum) {
            this.fileCheckSum = fileCheckSum;
        }
        public String getAttribute() {
            return attribute;
        }
        public void setAttribute(String attribute) {
            this.attribute = attribute;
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
         * Builds a new instance field by field instead of calling super.clone. Any field added to
         * this class or to TaskInfo must be copied here as well, otherwise pause(String) silently
         * drops it, because it replaces the live task with this copy. The copy shares the same
         * group, msgObj, replyto and copyfile references as the original.
         */
        @Override
        protected Object clone(){
            HomeCloudTaskInfo newTaskInfo = new HomeCloudTaskInfo(this.getTaskType(), getGroup()) ;
            newTaskInfo.taskId = this.taskId ;
            newTaskInfo.deviceId = this.deviceId ;
            newTaskInfo.fileName = this.fileName ;
            newTaskInfo.srcPath = this.srcPath ;
            newTaskInfo.tmpPath = this.tmpPath ;
            newTaskInfo.dstPath = this.dstPath ;
            newTaskInfo.progress = this.progress ;
            newTaskInfo.size = this.size ;
            newTaskInfo.isDirectory = this.isDirectory ;
            newTaskInfo.lastModifidTime = this.lastModifidTime ;
            newTaskInfo.status = this.status ;
            newTaskInfo.errorMsg = this.errorMsg ;
            newTaskInfo.parentPath = this.parentPath ;
            newTaskInfo.fileId = this.fileId ;
            newTaskInfo.cached = this.cached ;
            newTaskInfo.msgObj = this.msgObj ;
            newTaskInfo.replyto = this.replyto ;
            newTaskInfo.copyDir = this.copyDir ;
            newTaskInfo.copyfile = this.copyfile ;
            newTaskInfo.msgId = this.msgId ;
            newTaskInfo.attribute = this.attribute ;
            newTaskInfo.translationId = this.translationId ;
            newTaskInfo.fileCheckSum = this.fileCheckSum ;
            return newTaskInfo ;
        }
    }
	
    /**
     * Couples one task record with handles to whatever stage of its transfer is in flight, so that
     * cancel and pause can stop that stage. Each callback clears its own handle when it fires, so
     * a non-null handle means the stage is still outstanding.
     */
    class HomeCloudIOTask {
        Context context;
        HomeCloudTaskInfo taskInfo;
        /**
         * First download stage: fetches the remote modified time that keys the cache lookup.
         */
        HomeCloudManager.HomeCloudOperation getModifiedTimeOperation;
        HomeCloudManager.HomeCloudOperation downloadOperation;
        HomeCloudManager.HomeCloudOperation uploadOperation;
        /**
         * Local cache-to-destination copy started by executeCopyTask.
         */
        AsyncTask<Void, Long, Boolean> copyOperation;
        /**
         * Hash check of a large cached file, started by executeDownLoad before the file is reused.
         */
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        HomeCloudIOTask(Context context, HomeCloudTaskInfo taskInfo){
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public HomeCloudTaskInfoGroup getGroup() {
            // The double cast changes nothing. Every group this class creates is a
            // HomeCloudTaskInfoGroup, so the cast holds for tasks built here or loaded by
            // readTaskFromDB.
            return (HomeCloudTaskInfoGroup) ((HomeCloudTaskInfoGroup)taskInfo.getGroup());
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
         * Central state setter. Once a task reads as cancelled (status 2) every later call is
         * ignored, so a late callback cannot revive it. A real change is written to the database
         * through mAddTaskExecutor and, if sendCallback is true, reported with speed reset to
         * zero. Repeating status 3 on a task already at 3 skips the database write but still sends
         * the callback. initDb and upload rely on this to re-announce a paused task. For example,
         * a task at 3 given setStatus(3, true) zeroes its speed and sends state 3 again.
         */
        void setStatus(final int newState, boolean sendCallback){
            if(DBG){
                Log.d(TAG,"----- [HomeCloudIOTask] setStatus start ------");
                Log.d(TAG,"  fileName    = "+ taskInfo.getFileName());
                Log.d(TAG,"  last status = "+ taskInfo.getStatus());
                Log.d(TAG,"  new  status = "+ newState);
                Log.d(TAG,"----- [HomeCloudIOTask] setStatus end ------");
            }
            if (isCancel()) {
                return;
            }
            // The status is assigned here, before the executor runs. updateTaskStatus reads status
            // and progress from taskInfo when it runs rather than using newState, so it stores
            // whatever values are current at that moment.
            if(taskInfo.getStatus() != newState){
                taskInfo.setStatus(newState);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(HomeCloudIOTask.this, newState);
                    }
                });
                if(sendCallback){
                    taskInfo.setSpeed(0);
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            }else if(taskInfo.getStatus() == 3 && sendCallback){
                taskInfo.setSpeed(0);
                sendOnTaskStateChanged(taskInfo, newState);
            }
        }

        /**
         * 2 and 3 are the codes that cancel() and pause() set. Every callback in this class tests
         * these two predicates before acting.
         */
        boolean isCancel(){
            return taskInfo.getStatus() == 2;
        }
        boolean isPause(){
            return taskInfo.getStatus() == 3;
        }
        boolean isRunning(){
            return taskInfo.isRunning();
        }
        boolean isDownLoadTask(){
            return taskInfo.isDownLoadType();
        }
        boolean isUpLoadTask(){
            return taskInfo.isUpLoadingType();
        }
        /**
         * Cancels whichever operations of this task's direction are outstanding, then marks it
         * cancelled and reports that. A task that is not running is only marked. Nulling each
         * handle keeps a later cancel or pause from touching an operation twice. Callers in this
         * class also delete the download temp file themselves after calling this.
         */
        void cancel(){
            if(DBG){
                Log.d(TAG,"----- [HomeCloudIOTask] cancel start ------");
                Log.d(TAG,"  fileName = "+ taskInfo.getFileName());
                Log.d(TAG,"  status = "+ taskInfo.getStatus());
                Log.d(TAG,"  isRunning() = "+ isRunning());
                Log.d(TAG,"  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = "+ downloadOperation);
                Log.d(TAG,"  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = "+ uploadOperation);
                Log.d(TAG,"----- [HomeCloudIOTask] cancel end ------");
            }
            if(isRunning()){
                if(isDownLoadTask()){
                    if(getModifiedTimeOperation != null){
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if(downloadOperation != null){
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if(copyOperation != null){
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null){
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                }else if(isUpLoadTask()){
                    if(uploadOperation != null){
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }

            // This runs even when nothing was running, so a queued task still ends up at status 2
            // and its listeners are told.
            setStatus(2, true);
        }
        /**
         * Unlike cancel, this also acts on a task at status 0, one created but not yet started.
         * Only in those cases does it set status 3. A task that has failed or already finished is
         * left unchanged, with no callback sent.
         */
        void pause(){
            if(DBG){
                Log.d(TAG,"----- [HomeCloudIOTask] pause start ------");
                Log.d(TAG,"  fileName = "+ taskInfo.getFileName());
                Log.d(TAG,"  status = "+ taskInfo.getStatus());
                Log.d(TAG,"  isRunning() = "+ isRunning());
                Log.d(TAG,"  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = "+ downloadOperation);
                Log.d(TAG,"  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = "+ uploadOperation);
                Log.d(TAG,"----- [HomeCloudIOTask] pause end ------");
            }
            if(isRunning() || taskInfo.getStatus() == 0){
                if(isDownLoadTask()){
                    if(getModifiedTimeOperation != null){
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if(downloadOperation != null){
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if(copyOperation != null){
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null){
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                }else if(isUpLoadTask()){
                    if(uploadOperation != null){
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }

                }
                setStatus(3, true);
            }
        }
        /**
         * Only flips the state to 4 and reports it. Callers must follow with executeTask to
         * actually restart the transfer. A cancelled task stays cancelled.
         */
        void resume(){
            if(DBG){
                Log.d(TAG,"----- [HomeCloudIOTask] resume start ------");
                Log.d(TAG,"  fileName = "+ taskInfo.getFileName());
                Log.d(TAG,"  status = "+ taskInfo.getStatus());
                Log.d(TAG,"  translationId = "+ taskInfo.getTranslationId());
                Log.d(TAG,"  fileCheckSum = "+ taskInfo.getFileCheckSum());
                Log.d(TAG,"  isRunning() = "+ isRunning());
                Log.d(TAG,"  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = "+ downloadOperation);
                Log.d(TAG,"  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = "+ uploadOperation);
                Log.d(TAG,"----- [HomeCloudIOTask] resume end ------");
            }
            if (isCancel()) {
                return;
            }
            setStatus(4, true);
        }
    }
    
	// data
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * Groups with net type 1, which start only while Wi-Fi is connected. Both lists keep arrival
     * order, and index 0 is the group picked next.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * The task being run, or waiting to run. It is replaced when a task completes, when a group is
     * removed, or when pause swaps in a clone. It becomes null only when a removal leaves both
     * queues empty.
     */
    private HomeCloudIOTask mCurTask;
    /**
     * Single thread, so database writes, row deletions and group building happen in submission
     * order. initDb's load also runs here. For that reason, a request's doInBackground submitted
     * after initDb runs only after the saved groups have been read.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Local file work (hashing, moving, copying) runs here one job at a time, off the main thread.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null until initDb. Every database helper checks it and does nothing while it is null.
     */
    private DBProvider mDBProvider;
    private HomeCloudManager mHomeCloudManager = null;
    
    // methods
    public HomeCloud() {
        super(false, false);
        // Takes the shared manager instance. It is only initialised with account credentials
        // later, inside initDb's background step.
        mHomeCloudManager = HomeCloudManager.getInstance();
    }

    /**
     * Passed to every task and group this class creates, as their cloud type.
     */
    @Override
    public int getCloudType() {
        return 6;
    }

    /**
     * The first call creates the provider and loads saved groups in the background. Any later call
     * only re-sends the paused state of the current task. The background step fetches credentials
     * when saved groups exist but the manager is not yet initialised. If the manager is still
     * uninitialised afterwards, nothing is loaded. onPostExecute adds the loaded groups, drops
     * those whose account is gone, and then starts the first general group, or else the first
     * Wi-Fi-only one, or retries or re-announces the existing current task.
     */
    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        if(mDBProvider != null){
            if(mCurTask != null && mCurTask.taskInfo.status == 3){
                mCurTask.setStatus(3, true);
            }
        }else{
            mDBProvider = new DBProvider(context);
            new AsyncTask<Void, Void, ArrayList<HomeCloudTaskInfoGroup>>(){
                @Override
                protected ArrayList<HomeCloudTaskInfoGroup> doInBackground(Void... params) {
                    ArrayList<HomeCloudTaskInfoGroup> ret = readTaskGroupFromDB(context);
                    // Credentials are fetched only when saved work exists. With no saved groups an
                    // uninitialised manager simply leads to the null return below.
                    if(ret.size() > 0 && mHomeCloudManager.isInited() == false) {
                        try{
                            TokenUtils util = TokenUtils.getInstance(context);
                            // The first account name of that type serves as the user id.
                            // blockingGetAuthToken may block, which is why this sits in
                            // doInBackground rather than on the main thread.
                            String[] accounts = util.getAccountNamesByType("com.teltario.account.asusservice");
                            if(accounts != null && accounts.length > 0) {
                                String userId = accounts[0];
                                String token = util.blockingGetAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
                                if(DBG){
                                    Log.d(TAG,"init mHomeCloudManager , userId="+userId);
                                }
                                mHomeCloudManager.init(userId, token, cfsMessenger);
                            }
                        } catch (Exception e) {
                            Log.e(TAG,"initDb Exception:"+e.toString());
                            // Any failure while fetching credentials returns null, so
                            // onPostExecute loads nothing. The saved rows are left in the
                            // database.
                            return null;
                        }
                    }
                    if( mHomeCloudManager.isInited() == true) {
                        return ret;
                    } else {
                        // Reached when no account could initialise the manager. Queued groups of
                        // accounts that no longer exist are cancelled, and the saved groups just
                        // read are discarded for this run.
                        cancelAllTaskByLoginAccount(context);
                        return null;
                    }
                }
                @Override
                protected void onPostExecute(ArrayList<HomeCloudTaskInfoGroup> result) {
                    if(result != null && result.size() > 0){
                        Log.d(TAG,"initDb before mTaskInfoGroupsList.size():"
                        		+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
                        // Captured before the loaded groups are added. For example, with an empty
                        // general queue and one loaded general group, bShouldRun is true and that
                        // group's current task is started below.
                        boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                        boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;

                        addToGroupList(result);
                        // Runs after adding, so loaded groups belonging to removed accounts are
                        // dropped before a group is picked to start.
                        cancelAllTaskByLoginAccount(context);
                        Log.d(TAG,"initDb after mTaskInfoGroupsList.size():"
                        		+mTaskInfoGroupsList.size()+ " bShouldRun:"+bShouldRun);
                        Log.d(TAG,"initDb after mOnlyWifiGroupsList.size():"
                        		+mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

                        // The general queue wins over the Wi-Fi-only queue. A Wi-Fi-only group
                        // started below is still filtered by executeTask, which runs it only when
                        // Wi-Fi is connected. It shows no toast, since isShowToast is false.
                        if(bShouldRun && mTaskInfoGroupsList.size() > 0){
                            HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                            mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)curTaskInfoGroup.currentTask());
                            Log.d(TAG,"fileName:"+mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                            		+ mCurTask.taskInfo.status + " mCurTask.isPause():"+mCurTask.isPause());

                            // A task saved as paused is not restarted. setStatus(3, true) leaves
                            // the status unchanged and only re-sends the paused callback so the
                            // client sees it.
                            if(!mCurTask.isPause()){
                                executeTask(mCurTask, false);
                            }else{
                                Log.d(TAG,"initDb 1111111");
                                mCurTask.setStatus(3, true);
                            }
                        }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                            HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                            mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)curTaskInfoGroup.currentTask());
                            Log.d(TAG,"fileName:"+mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                            		+ mCurTask.taskInfo.status + " mCurTask.isPause():"+mCurTask.isPause());
                            if(!mCurTask.isPause()){
                                executeTask(mCurTask, false);
                            }else{
                                Log.d(TAG,"initDb 1111111");
                                mCurTask.setStatus(3, true);
                            }
                        }else if(mCurTask != null && mCurTask.taskInfo.isError()){
                            Log.d(TAG,"initDb 22222");
                            executeTask(mCurTask, false);
                        }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                            Log.d(TAG,"initDb 33333");
                            mCurTask.setStatus(3, true);
                        }
                    }
                }

            }.executeOnExecutor(mAddTaskExecutor);
        }
    }

    /**
     * Splits groups by net type while keeping their order: type 1 goes to the Wi-Fi-only queue and
     * every other type to the general queue.
     */
    private void addToGroupList(ArrayList<HomeCloudTaskInfoGroup> result) {
        for(int i = 0; i < result.size(); i++){
            HomeCloudTaskInfoGroup curTaskInfoGroup = result.get(i);
            if(curTaskInfoGroup.getNetType() == 1){
            	mOnlyWifiGroupsList.add(curTaskInfoGroup);
            }else{
            	mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Validates the message on the caller's thread. Each rejected request is reported through
     * sendOnAddTaskError and nothing is queued. The accepted request is expanded on
     * mAddTaskExecutor into a group with one upload task per local file or folder, which is saved
     * to the database. onPostExecute then queues the group and starts it if nothing else is
     * running.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d(TAG, "upload start  time:"+new Date(System.currentTimeMillis()));
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // msgObj is null here, so the error report itself carries a null message object.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
            return;
        }

        // This account string becomes the group's token and is later stored in the group_token
        // column.
        final String account = (String) msgObj.getStorageObj().getAccount();
        if (account == null) {
            Log.e(TAG, "account == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid account");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getAccountName() == null || msgObj.getAccountName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void,Void,HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            private int errorCode;
            private String errorString;
            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                if(DBG) {Log.d(TAG, "upload doInBackground start");}
                HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), account);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                Log.d(TAG, "upload appName:"+msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                		+", isShowNotification:" + msgObj.isShowNotificationBar()
                		+",msgObj.getNetType():" + msgObj.getNetType());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();
                String deviceId = msgObj.getStorageObj().getDeviceId();

                // Expands the requested entries into a flat list. The code assumes the list is not
                // empty, because index 0 is read next.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // Only entries whose parent is this folder get the remote target id as dstPath
                // right away. For example, uploading /sdcard/A holding b.txt gives A the target
                // id, while b.txt (parent /sdcard/A) has no dstPath until A's upload returns a
                // file id and updateDirectory assigns it. This works only when a folder precedes
                // its contents in the group.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                for (File file : expandFilesInfo.expandfiles) {
                    if(DBG) {Log.d(TAG, "java.io.File file : expandFilesInfo.expandfiles time:"+new Date(System.currentTimeMillis()));}
                    HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(1, newGroup);

                    if (file.isDirectory()) {
                        if(DBG) {Log.d(TAG, "isDirectory file.getName():"+file.getName());}
                        B_FolderInfo fo = new B_FolderInfo();
                        fo.setId(file.getAbsolutePath());
                        fo.setDisplay(file.getName());
                        fo.setCreatedtime(String.valueOf(file.lastModified()));
                    }else{
                        if(DBG) {Log.d(TAG, "not dir file.getName():"+file.getName());}
                        B_FileInfo fo = new B_FileInfo();
                        fo.setId(file.getAbsolutePath());
                        fo.setDisplay(file.getName());
                        fo.setSize(file.length());
                        fo.setCreatedtime(String.valueOf(file.lastModified()));
                        // Only files carry the timestamp XML. Folder tasks keep a null attribute.
                        taskInfo.setAttribute(HomeCloud.this.toXml(file));
                    }

                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setDeviceId(deviceId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    if(taskInfo.getParentPath().equals(topFileParentPath)){
                        taskInfo.setDstPath(targetfile.getFileId());
                    }
                    if(!file.isDirectory()){
                        taskInfo.setSize(file.length());
                    }
                    // Uploads point tmpPath at the app cache directory. Downloads instead build a
                    // per-file temp name.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }
                if(DBG) {
                    Log.d(TAG,"upload doInBackground end time:"+new Date(System.currentTimeMillis()));
                }
                if (newGroup.getCount() > 0) {
                    // Only the first task's source path is checked. A group whose sources sit on
                    // removed storage is rejected as a whole with code 999.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        errorCode = 999;
                        errorString = "external sdcard is removed";
                        return null;
                    }
                    newGroup.moveToFrist();
                    // The expanded size total is narrowed to long for the group's progress totals.
                    // Directories add nothing to a task's own size.
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Task rows are written before the group row. Both run on the add executor, so
                    // a later removal submitted to the same executor always comes after these
                    // inserts.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }
            @Override
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                Log.d(TAG, "upload onPostExecute result"+result+", time:"+new Date(System.currentTimeMillis()));
                if(result == null){
                    // errorCode and errorString are set only on the storage-removed path. An empty
                    // group reports code 0 and a null message.
                    sendOnAddTaskError(msgObj, replyto, 1, errorCode, errorString);
                }else{
                    // The account may have been removed while the group was being built. The rows
                    // just saved are deleted on the same executor, so the delete is ordered after
                    // the insert.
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
                    // Emptiness is captured before the new group is added. The new group starts
                    // only if its queue was empty and no transfer runs, and otherwise it waits with
                    // state 7 reported.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    // Example: both queues empty and no current task, with a new group of net type
                    // 1. Both flags are true, but the general queue stays empty after the add, so
                    // the first branch below is skipped and the Wi-Fi-only branch starts the
                    // group.
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun +", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                        mTaskInfoGroupsList.add(result);
                    }

                    if(bShouldRun && mTaskInfoGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()){
                            executeUploadTask(mCurTask);
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()){
                            // Without Wi-Fi the task is kept as mCurTask without running and a
                            // toast is shown. onNetworkConnection can start it later, because it
                            // is neither running, paused nor cancelled.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else{
                        Log.d(TAG, "upload add new task");
                        // State 7 is sent for the first task of a group that has to wait. Its
                        // stored status is not changed.
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(), 7);
                        // A new request also serves as a retry point for a current task left in
                        // error.
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    // Builds the time attribute XML sent with an uploaded file
    private String toXml(File file) {
        // java.io.File exposes only a last-modified time, so all three tags carry that value in
        // milliseconds. For example, a file whose lastModified is 12345 produces creationtime,
        // lastaccesstime and lastwritetime each containing 12345. On any serializer exception the
        // attribute becomes an empty string.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "creationtime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "creationtime");
            serializer.startTag("", "lastaccesstime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastaccesstime");
            serializer.startTag("", "lastwritetime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastwritetime");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) { e.printStackTrace(); return ""; }
    }

    /**
     * Preconditions: a non-empty dstPath and an existing source file. Otherwise the task fails
     * with code 104 and its whole group is dropped. dstPath must also parse as a long, because it
     * holds the remote folder id; a value that does not parse fails with code 5. The upload then
     * starts from the saved progress, translationId and fileCheckSum, so an interrupted upload
     * continues where it stopped.
     */
    private void executeUploadTask(final HomeCloudIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();
        Log.d(TAG, "executeUploadTask desPath:"+desPath+", getSrcPath:"+
        		task.taskInfo.getSrcPath()+",filename:"+task.taskInfo.getFileName()+", time:"+new Date(System.currentTimeMillis()));
        if (desPath != null&& desPath.length() != 0 && file != null && file.exists()) {

            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                // Reports cancellation without setting the status, then drops the whole group and
                // moves to the next queued one.
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }

            try {
                // Used only as a check. The parsed value is discarded and the string is passed on
                // unchanged.
                Long.parseLong(task.taskInfo.getDstPath());
            } catch (Exception e) {
                Log.e(TAG, "Long.parseLong(task.taskInfo.getDstPath()) exception");
                task.taskInfo.setErrorCode(5);
                task.setStatus(6, true);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }

            // Status 1 is set before the operation starts, so isRunning is expected to be true
            // while the upload is outstanding. That in turn lets cancel and pause reach
            // uploadOperation.
            task.setStatus(1, true);
            String deviceId=task.taskInfo.getDeviceId();
            long progress = task.taskInfo.progress;
            boolean isDirectory = task.taskInfo.isDirectory;
            String fileName = task.taskInfo.fileName;
            String attribute = task.taskInfo.attribute;
            long fileSize = task.taskInfo.size;
            String transid = task.taskInfo.translationId;
            String fileCheckSum = task.taskInfo.fileCheckSum;
            Log.d(TAG, "in upload task,transId="+transid);
            // Baseline for the first speed sample, so the first reported speed covers the time
            // since the start.
            final long startTime = System.currentTimeMillis();
            task.uploadOperation = mHomeCloudManager
                .upload(deviceId,file, fileName, fileSize, attribute, progress, desPath, isDirectory, transid, fileCheckSum,new HomeCloudManager.HomeCloudUploadOperationListener() {
                    // Per-upload counters for throttled progress. They live in the listener, so a
                    // retry that calls upload again starts fresh.
                    long curProcess=0;
                    long lastProcess=0;
                    long curTime=0;
                    long usedTime=0;
                    long speed=0;
                    long lastTime=startTime;
                    @Override
                    public void onUploadCompleted(String fileID) {
                        if(DBG) {
                            Log.d(TAG,"task.uploadOperation onUploadCompleted time:"+new Date(System.currentTimeMillis()));
                            Log.d(TAG,"----- [executeUploadTask] onUploadCompleted start ------");
                            Log.d(TAG,"  fileName = "+ task.taskInfo.getFileName());
                            Log.d(TAG,"  status = "+ task.taskInfo.getStatus());
                            Log.d(TAG,"----- [executeUploadTask] onUploadCompleted end ------");
                        }
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.taskInfo.setFileId(fileID);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.uploadOperation = null;
                                task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause() ) {
                                    return;
                                }
                                task.setStatus(5, true);
                                // Children must get the new folder id before startNewTask, because
                                // the next task may be one of them and needs its dstPath.
                                if (task.taskInfo.isDirectory()) {
                                    updateDirectory(task, task.taskInfo.getFileId());
                                }
                                startNewTask(task);
                            }
                        });
                    }
                    @Override
                    public void onUploadFailed(final int errCode, final String errString,final String translationId,final String fileCheckSum) {
                        Log.e(TAG, "task.uploadOperation onUploadFailed,translationId="+translationId+" fileCheckSum:"+fileCheckSum + " time:"+new Date(System.currentTimeMillis()));
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.uploadOperation = null;

                                if (task.isCancel()) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setTranslationId(null);
                                    task.taskInfo.setFileCheckSum(null);
                                    return;
                                }
                                // pause(String) has already replaced mCurTask with a clone by the
                                // time this runs, and this task is the old instance. The resume
                                // data is therefore copied onto mCurTask too, or the resumed
                                // upload would start without it.
                                if (task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setTranslationId(translationId);
                                    task.taskInfo.setFileCheckSum(fileCheckSum);
                                    if (mCurTask != null) {
                                        if (DBG) { Log.d(TAG, "mCurTask set translationId"); }
                                        mCurTask.taskInfo.setTranslationId(translationId);
                                        mCurTask.taskInfo.setFileCheckSum(fileCheckSum);
                                    }
                                    return;
                                }

                                // check network & retry
                                if (DBG) { Log.d(TAG, "onUploadFailed errCode:"+errCode); }
                                // Retry rule: the network is up, the converted code is 999, and
                                // tryCounter is below 3. For example, after failures at counters
                                // 0, 1 and 2 the counter reaches 3, so a fourth failure falls
                                // through to the error path. The retry resumes mCurTask, not this
                                // task object.
                                if (isNetworkConnected(task.context)
                                        && hcErrorCovert(errCode) == 999
                                        && task.taskInfo.tryCounter < 3) {
                                    if (DBG) { Log.d(TAG, "onUploadFailed tryCounter:"+task.taskInfo.tryCounter); }
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if (DBG) { Log.d(TAG, "onUploadFailed try again!"); }
                                        mCurTask.resume();
                                        executeTask(mCurTask, true);
                                        return;
                                    }
                                }

                                // The counter is reset so that a later manual resume gets a fresh
                                // three attempts.
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errString);
                                task.taskInfo.setTranslationId(translationId);
                                task.taskInfo.setFileCheckSum(fileCheckSum);
                                task.setStatus(6, true);
                                // The group is dropped only when the server returned no
                                // translation id and the raw code is fatal by isFatalError.
                                // Otherwise the group stays queued with this task in error.
                                // initDb, a new request or resume may then retry it.
                                if (translationId == null && HomeCloud.this.isFatalError(errCode)) {

                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });
                    }
                    @Override
                    public void onUploadProgress(final long progress) {
                        runInMainThread(new Runnable(){
                            @Override
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                curProcess=progress;
                                curTime=System.currentTimeMillis();

                                // Progress is stored on every sample, even those not reported.
                                // setStatus then persists this latest value with the next state
                                // change.
                                task.taskInfo.progress=progress;
                                if(curProcess-lastProcess>task.taskInfo.size*0.01||curProcess-lastProcess>512*1024){
                                    usedTime=curTime-lastTime;
                                    if(usedTime!=0){
                                        speed=(curProcess - lastProcess) / usedTime;
                                    }
                                    task.taskInfo.speed=speed;
                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);
                                    lastProcess=curProcess;
                                    lastTime=curTime;
                                }

                            }
                        });
                    }
                    @Override
                    public void onSaveTaskInfo(String fileCheckSum,String translationId) {
                        task.taskInfo.setTranslationId(translationId);
                        task.taskInfo.setFileCheckSum(fileCheckSum);
                        updateTaskInfo(task);
                    }
                });
        }else{
            Log.e(TAG,"----- [executeUploadTask] checkerror start ------");
            Log.e(TAG,"  fileName = "+ task.taskInfo.getFileName());
            Log.e(TAG,"  status = "+ task.taskInfo.getStatus());
            Log.e(TAG,"  desPath= "+ desPath);
            Log.e(TAG,"  file.exists() = "+ file.exists());
            Log.e(TAG,"----- [executeUploadTask] checkerror end ------");
            // Reached when dstPath is empty or the source file is gone. Code 104 is set and the
            // group is dropped.
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Advances within the group when more tasks remain, wrapping the next one as the new current
     * task. Otherwise the finished group is removed and the next queued group started. The next
     * task runs with isShowToast true, so a missing Wi-Fi connection is reported to the user.
     */
    private void startNewTask(HomeCloudIOTask task) {
        if(task.getGroup().hasNext()){
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new HomeCloudIOTask(task.context, (HomeCloudTaskInfo)nextTaskInfo);
            executeTask(mCurTask, true);
        }else{
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Scans only the tasks after the current progress index. Those whose parentPath equals the
     * uploaded folder's source path get the folder's new remote id, both in memory and in the
     * database. Only direct children match; deeper entries get their id when their own folder
     * finishes uploading.
     */
    private void updateDirectory(final HomeCloudIOTask task, final String fileId) {
        if (DBG) {
            Log.d(TAG,
                    "updateDirectory task.taskInfo.getSrcPath() ="
                            + task.taskInfo.getSrcPath() + ", fileId =" + fileId);
        }
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup()
                .getCount(); i++) {
            final HomeCloudTaskInfo item = (HomeCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d(TAG,
                        "updateDirectory item.getParentPath() =" + item.getParentPath());
            }
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                item.setDstPath(fileId);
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
     * Updates the row matching task_id. If no row matches, the miss is only logged, and the
     * in-memory value stays set.
     */
    private void updateTaskDstPath(HomeCloudTaskInfo item, String dstPath) {
        if(mDBProvider != null){
            String selection = "(task_id = ?)";
            String[] selectionArgs = {item.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);
            int d = mDBProvider.update("homecloud_task_table", values, selection, selectionArgs);
            if(d == 0){
                Log.e(TAG, "updateTaskDstPath failed, filename = "+item.fileName+" dstPath = "+dstPath);
            }
        }
    }

    /**
     * Routes by task type: 1 goes to upload and 0 to download. Any other type does nothing. A task
     * in a net type 1 group runs only while Wi-Fi is connected; otherwise it stays as is, with a
     * toast only when isShowToast is true. Any exception thrown while starting is swallowed, which
     * leaves the task at its previous state.
     */
    private void executeTask(final HomeCloudIOTask task, boolean isShowToast) {
        if(DBG){
            Log.d(TAG,"----- [executeTask] start ------");
            Log.d(TAG,"  status = "+ task.taskInfo.getStatus());
            Log.d(TAG,"  TaskType = "+ task.taskInfo.getTaskType());
            Log.d(TAG,"  translationId = "+task.taskInfo.getTranslationId());
            Log.d(TAG,"  fileCheckSum = "+ task.taskInfo.getFileCheckSum());
            Log.d(TAG,"  netType = "+ task.getGroup().getNetType());
            Log.d(TAG,"----- [executeTask] end ------");
        }
        try {
            Log.d(TAG, "executeTask fileName = " + task.taskInfo.getFileName());
            if (task.taskInfo.getTaskType() == 1) {
                if(task.getGroup().getNetType() == 1){
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if(isShowToast){
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }else{
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if(task.getGroup().getNetType() == 1){
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if(isShowToast){
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }else{
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
        }
    }
    
    // Probes writability by creating a test folder below the given path
    private boolean isFolderWritable(String fullPath) {
        // Probes a fixed subfolder under fullPath. If it did not exist, it is created, checked
        // with canWrite and deleted again when writable. If mkdirs fails, canWrite on the missing
        // folder returns false, so the result is false. An existing subfolder is only checked and
        // left in place. Any exception counts as not writable.
        try{
            if(DBG) {Log.d(TAG, "download fullPath:"+fullPath);}
            String path = fullPath + File.separator + "lmartin";
            if(DBG) {Log.d(TAG, "download path:"+path);}
            File file = new File(path);
            if(!file.exists()){
                file.mkdirs();
                if(!file.canWrite()){
                    if(DBG) {Log.d(TAG, "download file.canWrite():"+file.canWrite());}
                    return false;
                }else{
                    if(DBG) {Log.d(TAG, "download file.canWrite()");}
                    file.delete();
                    return true;
                }
            }else{
                if(!file.canWrite()){
                    if(DBG) {Log.d(TAG, "download !file.canWrite()");}
                    return false;
                }else{
                    return true;
                }
            }
        }catch(Exception e){
            Log.e(TAG, "download exception");
            return false;
        }
    }
    
    /**
     * Checked like upload, with extra steps: a pending cancel for the message id, and a writable
     * destination folder. The account is not null-checked here. The group shell is built on the
     * calling thread. HomeCloudManager is then asked for the remote entry list, and its completion
     * hops to the main thread into addDownloadTask.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d(TAG, "download start... time:"+new Date(System.currentTimeMillis()));
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if(msgObj == null){
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }

        final String account = (String) msgObj.getStorageObj().getAccount();
        if(msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0){
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0){
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getFileObjPath() == null){
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0){
            Log.e(TAG, "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        // First of three cancel checks. It rejects a request whose message id was cancelled before
        // any remote work was done.
        if(msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0 && canceList.contains(msgObj.getMsgId())){
            Log.e(TAG,"cancel task!!");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
            return;
        }

        if( !this.isFolderWritable(msgObj.getFileObjPath().getFullPath())){
            Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "folder not writable");
            return;
        }
        final HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), account);
        newGroup.setAppName(msgObj.getAppName());
        newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
        newGroup.setNetType(msgObj.getNetType());
        newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
        if(DBG){Log.d(TAG,"download msgObj.getThumbnailType():"+msgObj.getThumbnailType() +", msgObj.getNetType():" + msgObj.getNetType());}
        // Only download groups carry a thumbnail type, and writeGroupToDB does not persist it.
        newGroup.setThumbnailType(msgObj.getThumbnailType());


        mHomeCloudManager.getDownloadInfo(msgObj.getStorageObj().getDeviceId(), msgObj, new HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener() {
            @Override
            public void onFailed(int errorCode, String errorString) {
                // The manager's error code and text are passed through unchanged. The group shell
                // is discarded and nothing has been saved.
                sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
            }

            @Override
            public void onCompleted(final ArrayList<FsInfo> fsInfos) {
                runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        addDownloadTask(context, msgObj, replyto, newGroup, fsInfos);
                    }
                });
            }
        });
    }

    /**
     * Turns each remote entry into a download task on the add executor, saves the group and queues
     * it like upload does. Entries with entryType 1 are folders, which have no size or attribute.
     * It checks the cancel list again after building and once more on the main thread, since a
     * cancel can arrive while the entry list is fetched or while rows are written.
     */
    private void addDownloadTask(final Context context, final MsgObj msgObj, final Messenger replyto, final HomeCloudTaskInfoGroup newGroup, final ArrayList<FsInfo> fsInfos) {
        AsyncTask<Void,Void,HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            private int errorCode;
            private String errorString;
            // Captured once when the task object is created and then read on both threads.
            private volatile String msgId = msgObj.getMsgId();

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                String deviceId = msgObj.getStorageObj().getDeviceId();
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                long totalFileSize = 0;

                try {
                    if(DBG) {Log.d(TAG, "download expandFiles end time:"+new Date(System.currentTimeMillis()));}

                    if (fsInfos != null && fsInfos.size() > 0) {
                        for (FsInfo file : fsInfos) {
                            boolean isDirectory = file.entryType == 1;
                            if(DBG) {Log.d(TAG, "expandFiles path: "+file.parent);}
                            if(DBG) {Log.d(TAG, "expandFiles isDirectory: "+isDirectory);}
                            HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(0, newGroup);
                            taskInfo.setLastModifidTime(file.attribute.getLastwritetime());
                            taskInfo.setFileName(file.display);
                            taskInfo.setFileId(file.entryId);
                            taskInfo.setDirectory(isDirectory);
                            if (!isDirectory) {
                                taskInfo.setAttribute(file.attribute.toXml());
                                taskInfo.setSize(file.size);
                            }
                            // The entry's parent string is appended to the target folder path. For
                            // example, "/sdcard/Download" plus "/docs/x.txt" gives
                            // "/sdcard/Download/docs/x.txt". A parent of "/../x.txt" resolves
                            // outside the folder and is skipped below.
                            String dstPath = copyDir.getFullPath() + file.parent;
                            if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
                                Log.e(TAG, "download, skip entry outside target folder: " + file.parent);
                                continue;
                            }
                            taskInfo.setDstPath(dstPath);
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // Temp name is the destination plus the local time without colons. For
                            // example, at 14:25:30 the temp file for ".../x.txt" is
                            // ".../x.txt_142530.tmp".
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgObj.getMsgId());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setDeviceId(deviceId);
                            newGroup.addTask(taskInfo);
                            // Directory tasks never have a size set, so the total counts only file
                            // sizes.
                            totalFileSize += taskInfo.getSize();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount()+" time:"+new Date(System.currentTimeMillis()));
                // A cancel that arrived while the entry list was fetched stops the group before
                // anything is written.
                if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)){
                    Log.e(TAG,"11 cancel task!!");
                    return null;
                }
                if(newGroup.getCount() > 0){
                    // Only the first task's destination is checked for removed storage.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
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
                }
                return null;
            }
            @Override
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                if(DBG) {Log.d(TAG, "download onPostExecute time:"+new Date(System.currentTimeMillis()));}
                if(result == null) {
                    Log.e(TAG, "download, result is null");
                    // The id is taken off the list once acted on, so the list does not keep it.
                    if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)){
                        if(DBG) {Log.d(TAG,"onPostExecute cancel msgId:"+msgId);}
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                }else{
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
                    // A cancel that arrived after the rows were written deletes them on the add
                    // executor. errorCode and errorString are normally still 0 and null here.
                    if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)){
                        if(DBG) {Log.d(TAG,"onPostExecute cancel task!!");}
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
                    // Same start rule as upload. It is evaluated on the main thread, where
                    // mCurTask and both queues are changed.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    Log.d(TAG, "download bShouldRun:" + bShouldRun +", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                        mTaskInfoGroupsList.add(result);
                    }

                    if(bShouldRun && mTaskInfoGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()){
                            executeDownLoadTask(mCurTask);
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()){
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else{
                        Log.d(TAG, "download add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(), 7);
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The base is given a
     * trailing separator, so that a base of /data/ab does not match /data/abc while /data/ab/x
     * does. The base itself counts as inside. An IOException returns false, so the entry is
     * skipped.
     */
    private boolean isInsideFolder(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * True when the name is empty, when no account of this type exists, or when none matches the
     * name exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if( accountName == null || accountName.length() == 0) {
            return true;
        }
        
        TokenUtils util = TokenUtils.getInstance(context);
        String[] asusAccount = util.getAccountNamesByType("com.teltario.account.asusservice");
        if(asusAccount == null || asusAccount.length == 0) {
            Log.d(TAG,"isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");
            return true;
        } else {
            if(DBG) {Log.d(TAG,"isLoginAccountRemoved asusAccount");}
            for(int i = 0 ; i<asusAccount.length ; i++) {
                if( accountName.equals(asusAccount[i]) ) {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * Download steps: check the destination and its storage, and create the parent folder. A
     * folder task is created and completed immediately. A file task first fetches the remote
     * modified time, then looks up the cache by file id, modified time and storage type. With no
     * cache entry the file is downloaded. Files over 20 MiB are hash-checked before reuse. Smaller
     * files are copied from the cache when the cached file exists, and otherwise downloaded.
     */
    private void executeDownLoadTask(final HomeCloudIOTask task) {
        String path = task.taskInfo.getDstPath();
        Log.d(TAG, "executeDownLoadTask DstPath : " + path+", filename:"+task.taskInfo.getFileName()+", time:"+new Date(System.currentTimeMillis()));
        if (path != null && path.length() != 0) {
            if (isExternalSdcardRemoved(task.context,path)) {
                Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
                // Reports cancellation without setting status, then drops the group and starts the
                // next one.
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
            File file = new File(path);
            String parentPath = file.getParent();
            File parentFile = new File(parentPath);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (task.taskInfo.isDirectory) {
                if(DBG) {
                    Log.d(TAG,"----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d(TAG,"  fileName = "+ task.taskInfo.getFileName());
                    Log.d(TAG,"  status = "+ task.taskInfo.getStatus());
                    Log.d(TAG,"  file.exists() = "+ file.exists());
                    Log.d(TAG,"----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    // The mkdirs result is only logged. The folder task completes even if creation
                    // failed.
                    boolean isSuccess = file.mkdirs();
                    if(DBG) {Log.d(TAG,"executeDownLoadTask isSuccess:"+isSuccess);}
                }else{
                    if(DBG) {Log.d(TAG,"executeDownLoadTask file.exists()");}
                }
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if(DBG) {
                    Log.d(TAG,"----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d(TAG,"  fileName = "+ task.taskInfo.getFileName());
                    Log.d(TAG,"  status = "+ task.taskInfo.getStatus());
                    Log.d(TAG,"----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                task.setStatus(1, true);
                // The current tryCounter is passed along with the ids, so the manager sees which
                // attempt this is.
                task.getModifiedTimeOperation = mHomeCloudManager.getModifiedTime(task.taskInfo.getDeviceId(),
                        task.taskInfo.getFileId(), task.taskInfo.isDirectory(), task.taskInfo.getTryCounter(),
                        new HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener() {
                            @Override
                            public void onFailed(final int errorCode, final String errorString) {
                                HomeCloud.this.runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(TAG,"task.getModifiedTimeOperation onFailed errorCode="+errorCode);
                                        task.getModifiedTimeOperation = null;

                                        // Cancel or pause during the time lookup ends this attempt
                                        // and resets retries.
                                        if (task.isCancel() || task.isPause()) {
                                            task.taskInfo.setTryCounter(0);
                                            return;
                                        }

                                        // check network & retry
                                        if (DBG) { Log.d(TAG, "getModifiedTimeOperation errorCode:"+errorCode); }
                                        // Same retry rule as uploads: network up, converted code
                                        // 999, and at most three retries before the task errors.
                                        if (isNetworkConnected(task.context)
                                                && HomeCloud.this.hcErrorCovert(errorCode) == 999
                                                && task.taskInfo.tryCounter < 3) {
                                            if (DBG) { Log.d(TAG, "getModifiedTimeOperation tryCounter:"+task.taskInfo.tryCounter); }
                                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                            if (mCurTask != null) {
                                                if (DBG) { Log.d(TAG, "getModifiedTimeOperation try again!"); }
                                                mCurTask.resume();
                                                executeTask(mCurTask, true);
                                                return;
                                            }
                                        }

                                        task.taskInfo.setErrorCode(errorCode);
                                        task.taskInfo.setErrorMsg(errorString);
                                        task.setStatus(6, true);
                                        // The group is dropped only on a fatal raw code. Otherwise
                                        // it stays queued with this task in error.
                                        if (HomeCloud.this.isFatalError(errorCode)) {
                                            HomeCloud.this.removeGroupAndStartNewOne(task.getGroup());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCompleted(final String modifiedTime) {
                                Log.d(TAG, "task.getModifiedTimeOperation onCompleted modifiedTime="+modifiedTime + " time:"+new Date(System.currentTimeMillis()));
                                // Stored before the hop, so the cache lookup and the later cache
                                // save use the server's modified time.
                                task.taskInfo.setLastModifidTime(modifiedTime);

                                HomeCloud.this.runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.getModifiedTimeOperation = null;

                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }

                                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                                                .getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(),
                                                        task.taskInfo.getStorageType());
                                        if (cacheData == null) {
                                            Log.d(TAG, "cacheData == null, begin to download");
                                            executeDownloadFile(task);
                                        } else {
                                            if (DBG) {
                                                Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                                                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                                                Log.d(TAG, "  cachePath = " + cacheData.cachePath);
                                                Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
                                                Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                            }
                                            // 20 * 1024 * 1024 is 20,971,520 bytes. A larger file
                                            // is reused only after its hash matches the cache
                                            // entry. A smaller one is reused if the cached file
                                            // merely exists.
                                            if (task.taskInfo.size > 20 * 1024 * 1024) {
                                                executeDownLoad(task, cacheData);
                                            } else if (cacheData.cachePath != null
                                                    && cacheData.cachePath.length() > 0
                                                    && new File(cacheData.cachePath).exists()) {
                                                // Marks the task as served from cache. pause(String)
                                                // clears this on the clone it swaps in.
                                                task.taskInfo.cached = true;
                                                executeCopyTask(task, cacheData.cachePath);
                                            } else {
                                                executeDownloadFile(task);
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
        } else {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Hashes the cached file with SHA-512 on the IO executor and hex-encodes the digest. That
     * value is compared with cacheData.md5: equal runs the cache copy, anything else downloads
     * fresh. A missing cache file, an exception (md5 stays null) or an empty stored value all lead
     * to a download. After a cancel or pause, onPostExecute does nothing.
     */
    private void executeDownLoad(final HomeCloudIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void,Long,Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && new File(cacheData.cachePath).exists()){
                    Log.d(TAG, "executeDownLoad cacheData.cachePath:"+cacheData.cachePath + " time:"+new Date(System.currentTimeMillis()));
                    DigestInputStream dis = null;
                    MessageDigest md = null;
                    String md5 = null;

                    try {
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[1024*256];
                        // Reads 256 KiB at a time until read returns -1 at the end of the file.
                        // isCancelled lets cancel(true) cut hashing short.
                        while(dis.read(buff) > 0 && !isCancelled()) {}
                        md = dis.getMessageDigest();
                        byte[] checksum = md.digest();
                        md5 = byteArrayToHex(checksum);
                        if(DBG) {Log.d(TAG, "md5:"+md5);}
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, e.toString());
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    } catch(Exception e){
                        Log.e(TAG, e.toString());
                    }finally{
                        try {
                            // If the stream was never opened, dis is null, and the resulting
                            // exception is swallowed here.
                            dis.close();
                        } catch (Exception e) {
                        }
                    }

                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                Log.d(TAG, "executeDownLoad result:"+result + " time:"+new Date(System.currentTimeMillis()));
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause() ) {
                    return;
                }
                if(result){
                    executeCopyTask(task, cacheData.cachePath);
                }else{
                    executeDownloadFile(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads into the task's temp file, starting from the saved progress as the resume offset.
     * On completion the parent folder is created and the temp file moved into place. The download
     * handle is kept on the task, so cancel and pause can stop it.
     */
    private void executeDownloadFile(final HomeCloudIOTask task) {
        if(DBG) {Log.d(TAG, "executeDownloadFile start time:"+new Date(System.currentTimeMillis()));}
        final File constTmpFile=new File(task.taskInfo.getTmpPath());
        if(DBG) {
            Log.d(TAG, "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d(TAG, "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
        }
        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        String deviceId=task.taskInfo.getDeviceId();
        if(DBG) {Log.d(TAG,"deviceId="+task.taskInfo.getDeviceId());}
        long progress=task.taskInfo.progress;
        final long startTime = System.currentTimeMillis();
        task.downloadOperation = HomeCloudManager
                .getInstance()
                .download(task.context, 
                		deviceId, constTmpFile,
                        progress, task.taskInfo.fileId, task.taskInfo.size,
                        new HomeCloudManager.HomeCloudDownloadOpertationListener() {
                    long curProcess=0;
                    long lastProcess=0;
                    long curTime=0;
                    long usedTime=0;
                    long speed=0;
                    long lastTime=startTime;

                    @Override
                    public void onDownloadCompleted() {
                        if(DBG) {
                            Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted start ------ time:"+new Date(System.currentTimeMillis()));
                            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                            Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted end ------");
                        }

                        // Sent from the callback thread before the hop, so the 100% report
                        // precedes the move.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause() ) {
                                    return;
                                }
                                File file = new File(task.taskInfo.getDstPath());
                                String parentPath = file.getParent();
                                File parentFile = new File(parentPath);
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                }
                                // The move runs on the IO executor. The task is marked complete
                                // only after the move succeeds.
                                executeMoveTask(task, constTmpFile, file);
                            }
                        });
                    }
                    @Override
                    public void onDownloadFailed(final int errCode, final String errString) {
                        Log.e(TAG, "onDownloadFailed  fileName = " + task.taskInfo.getFileName());
                        Log.e(TAG, "onDownloadFailed  status = " + task.taskInfo.getStatus());
                        Log.e(TAG, "onDownloadFailed  fileId = " + task.taskInfo.getFileId());
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                // Cancel or pause keeps the temp file. Cancelling callers delete
                                // it themselves.
                                if (task.isCancel() || task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                    return;
                                }
                                // check network & retry
                                if (DBG) { Log.d(TAG, "onDownloadFailed errCode:"+errCode); }
                                // Same three-retry rule as the other stages. The retry restarts
                                // mCurTask from its stored progress.
                                if (isNetworkConnected(task.context)
                                        && hcErrorCovert(errCode) == 999
                                        && task.taskInfo.tryCounter < 3) {
                                    if (DBG) {
                                        Log.d(TAG, "onDownloadFailed tryCounter:" + task.taskInfo.tryCounter);
                                    }
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if (DBG) {
                                            Log.d(TAG, "onDownloadFailed try again!");
                                        }
                                        mCurTask.resume();
                                        executeTask(mCurTask, true);
                                        return;
                                    }
                                }

                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errString);
                                task.setStatus(6, true);
                                // A fatal raw code deletes the partial temp file and drops the
                                // group. A non-fatal error keeps both the temp file and the
                                // progress, so the group stays queued with this task in error.
                                if (HomeCloud.this.isFatalError(errCode)) {
                                    File file = new File(task.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });
                    }
                    @Override
                    public void onDownloadProgress(final long progress) {
                        runInMainThread(new Runnable(){
                            @Override
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }
                                curProcess=progress;
                                curTime=System.currentTimeMillis();
                                task.taskInfo.progress=curProcess;
                                // mCurTask's record is updated as well as this task's. Both refer
                                // to the same object unless mCurTask has been replaced.
                                HomeCloud.this.mCurTask.taskInfo.progress=curProcess;
                                // Same throttle as uploads: a report is sent when progress grows
                                // by more than 1% of the size or more than 512 KiB since the last
                                // one. Speed is bytes per millisecond.
                                if(curProcess-lastProcess>task.taskInfo.size*0.01||curProcess-lastProcess>512*1024){
                                    usedTime=curTime-lastTime;
                                    if(usedTime!=0){
                                        speed=(curProcess - lastProcess) / usedTime;
                                    }
                                    task.taskInfo.speed=speed;
                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);
                                    lastProcess=curProcess;
                                    lastTime=curTime;
                                }
                            }
                        });
                    }
        });
    }

    /**
     * Moves the downloaded temp file to its final place on the IO executor. If the name is taken,
     * successive candidates from getNextAvailableFileName are tried until one is free. The
     * matching entry in the request's file list is renamed, so replies show the actual name. A
     * failed rename falls back to copyFile, and a failed copy sets code 206. On success the file
     * is registered in the cache and the group advances; on failure the task errors and the group
     * stays.
     */
    private void executeMoveTask(final HomeCloudIOTask task, final File oriFile, final File dstFile) {
        new AsyncTask<File,Void,Boolean>(){
            private int errorCode;
            private String errorString;
            private File destFile;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                if(destFile.exists()){
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }

                    Log.d(TAG,"executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj: copyFileObj){
                            // Matches by remote file id, so only the request entry for this
                            // download gets the new name.
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG) {Log.d(TAG,"executeMoveTask equals");}
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                // Set before the move, so dstPath already holds the final path when the cache
                // entry is saved.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = oriFile.renameTo(destFile);
                if(DBG) {Log.d(TAG,"executeMoveTask renameSuccess:"+renameSuccess);}

                if(!renameSuccess){
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if(copySuccess){
                        return true;
                    }else{
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                }else{
                    return true;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
                    if(destFile != null){
                        Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d(TAG,"  task.isCancel():"+task.isCancel() +" task.isPause():"+task.isPause());
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
                }

                // A cancel or pause during the move leaves the task where it is. The moved file
                // stays on disk.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if(DBG) {Log.d(TAG," result:"+result);}

                if (result) {
                    // The cache entry is saved with the task's file name before the rename below.
                    // It therefore keeps the remote name even when the file was stored under a
                    // numbered variant.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), 
                            task.taskInfo.getFileId(), task.taskInfo.getSize(), 
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    // Unlike the network stages, a local move failure does not remove the group or
                    // start another one.
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Delivers a cached file to its destination on the IO executor. It first compares the size in
     * KiB (size shifted right by 10) with getAvailSpace. For example, 5,242,880 bytes becomes
     * 5120, and code 3 is set if less space is available. It then picks a free name as
     * executeMoveTask does and tries renameTo, which moves the cache file itself. Otherwise it
     * streams a copy with throttled progress.
     */
    private void executeCopyTask(final HomeCloudIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void,Long, Boolean>(){
            private int errorCode;
            private String errorString;
            @Override
            protected Boolean doInBackground(Void... params) {
                long size = task.taskInfo.size>>10;
                if (size > getAvailSpace(task.context, task.taskInfo.dstPath) ){
                    Log.e(TAG, "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false ;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                if(dstFile.exists()){
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()){
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d(TAG,"executeMoveTask dstFile.getName():"+dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj: copyFileObj){
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG) {Log.d(TAG,"executeMoveTask equals");}
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // Name and path are updated before copying, so replies and later steps use the
                // final destination.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                boolean renameSuccess = srcFile.renameTo(dstFile);
                if(DBG) {Log.d(TAG,"executeCopyTask renameSuccess:"+renameSuccess);}
                if(renameSuccess){
                    return true;
                }

                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                boolean result = false;

                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                    outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

                    byte[] b = new byte[4 * 1024];
                    int len;
                    long process = 0;
                    long total = srcFile.length();
                    // Copies in 4 KiB chunks and publishes the running byte count together with
                    // the total for onProgressUpdate. isCancelled lets cancel(true) stop the loop
                    // between chunks.
                    while ((len = inBuff.read(b)) != -1 && !isCancelled()) {
                        outBuff.write(b, 0, len);
                        process += len;
                        publishProgress(process,total);
                    }
                    outBuff.flush();
                    result = true;
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                    // Error codes by cause: 104 when a file cannot be opened, 206 for other I/O
                    // failures and 999 for anything else.
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch(Exception e){
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    try {
                        if (inBuff != null) {
                            inBuff.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (outBuff != null) {
                            outBuff.close();
                        }
                    } catch (Exception e) {
                    }
                }
                return result;
            }

            private long curProcess=0;
            private long lastProcess=0;
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess=values[0];
                task.taskInfo.progress=curProcess;
                // values[1] is the cache file's length. A report is sent when the copy has grown
                // by more than 1% of it or by more than 512 KiB since the last report.
                if(curProcess-lastProcess>values[1]*0.01||curProcess-lastProcess>512*1024){
                    if(!isCancelled()){
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    }
                    lastProcess=curProcess;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  cachePath = " + cachePath);
                    Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;

                if (task.isCancel() || task.isPause() ) {
                    return;
                }

                if (result) {
                    // A successful copy reports 100% against the task size, marks the task
                    // complete and advances, the same as a finished download.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Takes the group off its queue and deletes its rows through the add executor. It does not
     * touch mCurTask or start anything, so callers that loop over groups decide afterwards what
     * runs next.
     */
    private void removeGroup(HomeCloudTaskInfoGroup group) {
        if(DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "  group.getId() = " + group.getUuid() + ", group.getNetType():" +group.getNetType());
        }
        
        if(group.getNetType() == 1){
        	mOnlyWifiGroupsList.remove(group);
        }else{
        	mTaskInfoGroupsList.remove(group);
        }
        
        final HomeCloudTaskInfoGroup infoGroup = group;
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(infoGroup.getUuid());
                removeTaskByGroupUUId(infoGroup.getUuid());
            }
        });
        if(DBG) {
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes the group like removeGroup, then chooses what runs next. If the removed group owns
     * mCurTask and its current task is in error, that task is cancelled first. A removed
     * Wi-Fi-only group hands over to the next Wi-Fi-only group, falling back to the general queue;
     * a general group prefers the general queue, falling back to Wi-Fi-only. A paused pick becomes
     * current without running. If both queues are empty, mCurTask is cleared.
     */
    private void removeGroupAndStartNewOne(HomeCloudTaskInfoGroup group) {
        if(DBG){
            Log.d(TAG,"----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
            Log.d(TAG, "  group.getNetType() = " + group.getNetType());
            Log.d(TAG,"----- [removeGroupAndStartNewOne] end ------");
        }

        if(group.getNetType() == 1){
        	mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        
        final HomeCloudTaskInfoGroup infoGroup = group;
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(infoGroup.getUuid());
                removeTaskByGroupUUId(infoGroup.getUuid());
            }
        });
        
        if (DBG) {
            Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());
        }
        // Only an errored current task is cancelled here. Cancel paths in this class cancel
        // mCurTask themselves before calling this method.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) {
                Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }
        if(DBG) {Log.d(TAG, "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());}


        if(group.getNetType() == 1){
        	if(mOnlyWifiGroupsList.size() > 0){
                HomeCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    // Passing true means a Wi-Fi-only task that cannot start now shows a toast.
                    executeTask(mCurTask, true);
                }
        	}else if(mTaskInfoGroupsList.size() > 0){
                HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
                if(DBG) {Log.d(TAG,"  task file name = "+ mCurTask.taskInfo.getFileName());}
                if(DBG) {Log.d(TAG,"  task status = "+ mCurTask.taskInfo.getStatus());}
                if(!mCurTask.isPause()){
                    executeTask(mCurTask, true);
                }
        	}else{
        		mCurTask = null;
        	}
        }else if(mTaskInfoGroupsList.size() > 0){
            HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
            mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
            if(DBG) {Log.d(TAG,"  task file name = "+ mCurTask.taskInfo.getFileName());}
            if(DBG) {Log.d(TAG,"  task status = "+ mCurTask.taskInfo.getStatus());}
            if(!mCurTask.isPause()){
                executeTask(mCurTask, true);
            }
        }else if(mOnlyWifiGroupsList.size() > 0){
            HomeCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
            mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
            if (DBG) {
                Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
            }
            if (!mCurTask.isPause()) {
                executeTask(mCurTask, true);
            }
        }else{
            mCurTask = null;
        }
        if(DBG){Log.d(TAG,"----- [removeGroupAndStartNewOne] end ------");}
    }

    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()){
                    Log.d(TAG,"in onNetworkConnection,resume task.");
                    executeTask(mCurTask, false);
                }

            }
        });
    }

    @Override
    void cancelAllTaskByLoginAccount(final Context context) {
        try{
            TokenUtils util = TokenUtils.getInstance(context);
            String[] asusAccount = util.getAccountNamesByType("com.teltario.account.asusservice");
        	int size = mTaskInfoGroupsList.size();
        	int onlyWifiSize = mOnlyWifiGroupsList.size();
            if(asusAccount == null || asusAccount.length == 0) {
                if (size > 0 || onlyWifiSize > 0) {
                    if(mCurTask != null){
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            // The partial download temp file is deleted, since the group will not
                            // be resumed.
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                        }
                    }
                    if( size > 0 ) {
                        // iterate backwards since removeGroup() shrinks the list
                        for(int i = size - 1 ; i >= 0 ; i--) {
                            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            // State 2 is reported for each group's current task, not for every
                            // task in the group.
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup((HomeCloudTaskInfoGroup) curGroup);
                        }
                    }
                    if( onlyWifiSize > 0 ) {
                        for(int i = onlyWifiSize - 1 ; i >= 0 ; i--) {
                            TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup((HomeCloudTaskInfoGroup) curGroup);
                        }
                    }
                }
            }else{
                if(size > 0) {
                    for(int i = size - 1 ; i >= 0 ; i--) {
                        HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(isContainsAccountName(asusAccount, accountName)) {
                            if(DBG) {Log.d(TAG,"cancelAllTaskByLoginAccount contains accountName:"+accountName);}
                        }else{
                            Log.d(TAG,"cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            // Groups are compared by account name, so the current task is
                            // cancelled if its group shares the removed account, even when it
                            // belongs to a different group.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
                                if(DBG) {Log.d(TAG,"cancelAllTaskByLoginAccount remove mCurTask");}
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                                }
                            }
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }    
                if(onlyWifiSize > 0) {
                    for(int i = onlyWifiSize - 1 ; i >= 0 ; i--) {
                        HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(isContainsAccountName(asusAccount, accountName)) {
                            if(DBG) {Log.d(TAG,"cancelAllTaskByLoginAccount contains accountName:"+accountName);}
                        }else{
                            Log.d(TAG,"cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
                                if(DBG) {Log.d(TAG,"cancelAllTaskByLoginAccount remove mCurTask");}
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0){
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                                }
                            }
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            }
        }catch(Exception e) {
            Log.e(TAG,"cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Exact, case-sensitive match. A null accountName throws, and the caller's catch swallows it.
     */
    private boolean isContainsAccountName(String[] account, String accountName){
        for(int i = 0 ; i < account.length; i++) {
            if( accountName.equals(account[i]) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if(DBG){
            Log.d(TAG,"----- [onSdcardRemoved] start ------");
            Log.d(TAG, "mRemovedSdcardList.size:"+mRemovedSdcardList.size());
            if(mCurTask != null)
            {
                Log.d(TAG,"  mCurTask uuid = "+ mCurTask.getGroup().getUuid());
                Log.d(TAG,"  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d(TAG,"  mCurTask status = "+ mCurTask.taskInfo.getStatus());
            }else{
                Log.d(TAG,"  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        if(mTaskInfoGroupsList.size() > 0){
            // iterate backwards since removeGroup() shrinks the list
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
                HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mTaskInfoGroupsList.get(i);
                String destPath = null;
                // Task type 0 is a download, so the local path at risk is its destination. For an
                // upload it is the source.
                if(curGroup.currentTask().getTaskType() == 0){
                    destPath = curGroup.currentTask().dstPath;
                }else{
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {Log.d(TAG,"onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());}
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {Log.d(TAG,"onSdcardRemoved remove mCurTask");}
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if(DBG) {Log.d(TAG,"onSdcardRemoved not contains destPath:"+destPath);}
                }
            }
        }
        if(mOnlyWifiGroupsList.size() > 0){
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
                HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if(curGroup.currentTask().getTaskType() == 0){
                    destPath = curGroup.currentTask().dstPath;
                }else{
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {Log.d(TAG,"onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());}
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {Log.d(TAG,"onSdcardRemoved remove mCurTask");}
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if(DBG) {Log.d(TAG,"onSdcardRemoved not contains destPath:"+destPath);}
                }
            }
        }
        if(DBG) {Log.d(TAG,"  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);}
        if(mTaskInfoGroupsList.size() > 0){
            if(isStartNewTask){
                HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    // No toast here, so a Wi-Fi-only pick waits silently if Wi-Fi is down.
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        }else if(mOnlyWifiGroupsList.size() > 0){
            if(isStartNewTask){
                HomeCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
                if(DBG) {Log.d(TAG,"  task file name = "+ mCurTask.taskInfo.getFileName());}
                if(DBG) {Log.d(TAG,"  task status = "+ mCurTask.taskInfo.getStatus());}
                if(!mCurTask.isPause()){
                    executeTask(mCurTask, false);
                }
            }else{
                if (DBG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        }else{
            mCurTask = null;
        }
        if(DBG) {Log.d(TAG,"----- [onSdcardRemoved] end ------");}
    }

    @Override
    void cancel(String taskId) {
        if(DBG){
            Log.d(TAG,"----- [cancel] start ------");
            Log.d(TAG,"  taskId = "+taskId);
            if(mCurTask != null){
                Log.d(TAG,"  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d(TAG,"  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d(TAG,"  mCurTask status = "+ mCurTask.taskInfo.getStatus());
            }else{
                Log.d(TAG,"  mCurTask = null");
            }
        }
        boolean bFound = false;
        if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) {Log.d(TAG,"taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                    if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d(TAG, "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if(bFound){
                    if(DBG) {Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());}
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d(TAG, "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                            }
                        }
                        // This path does not return, so a cancel also starts the next queued
                        // group.
                        removeGroupAndStartNewOne(curGroup);
                    } else {
                        if(DBG) {Log.d(TAG,"cancel removeGroup");}
                        removeGroup(curGroup);
                    }
                    break;
                }else{
                    if(DBG) { Log.d(TAG, "  bFound == false"); }
                }
            }
        }
        if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mOnlyWifiGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) {Log.d(TAG,"mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                    if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d(TAG, "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if(bFound){
                    if(DBG) {Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());}
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d(TAG, "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {Log.d(TAG, "isSuccess:"+isSuccess);}
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    } else {
                        if(DBG) {Log.d(TAG,"cancel removeGroup");}
                        removeGroup(curGroup);
                    }
                    break;
                }else{
                    if(DBG) { Log.d(TAG, "  bFound == false"); }
                }
            }
        }
        if(DBG){Log.d(TAG,"----- [cancel] end ------");}
    }

    @Override
    void pause(String taskId) {
        if(DBG){
            Log.d(TAG,"----- [pause] start ------");
            Log.d(TAG,"  taskId = "+taskId);
            if(mCurTask != null){
                Log.d(TAG,"  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d(TAG,"  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d(TAG,"  mCurTask status = "+ mCurTask.taskInfo.getStatus());
                Log.d(TAG,"  mCurTask translation = "+ mCurTask.taskInfo.getTranslationId());
                Log.d(TAG,"  mCurTask fileCheckSum = "+ mCurTask.taskInfo.getFileCheckSum());
            }else{
                Log.d(TAG,"  mCurTask = null");
            }
        }
        if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()){
            if(DBG) { Log.d(TAG, " @@ found @@ "); }
            mCurTask.pause();
            // The clone copies status 3 from the paused original, so the swapped-in task is
            // already paused.
            HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) mCurTask.taskInfo.clone();
            taskInfo.setProgress(mCurTask.taskInfo.progress);
            // Cleared so that a resumed download is not marked as served from cache before the
            // cache check runs again.
            taskInfo.cached = false;
            // Replaced at the group's progress index, the slot the group treats as current, so
            // later nextTask and currentTask calls return the clone.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
            mCurTask = new HomeCloudIOTask(mCurTask.context, taskInfo);
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG) {Log.d(TAG,"taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                        if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG) {Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());}
                        // The state is set on the group's current task, which need not be the task
                        // whose id matched.
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(3,false);
                        break;
                    } else {
                        if(DBG) { Log.d(TAG, "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG) {Log.d(TAG,"taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                        if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG) {Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());}
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(3,false);
                        break;
                    } else {
                        if(DBG) { Log.d(TAG, "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
        }
    }

    @Override
    void resume(String taskId) {
        if(DBG){
            Log.d(TAG,"----- [resume] start ------");
            Log.d(TAG,"  taskId = "+taskId);
            if(mCurTask != null){
                Log.d(TAG,"  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d(TAG,"  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d(TAG,"  mCurTask status = "+ mCurTask.taskInfo.getStatus());
                Log.d(TAG,"  mCurTask translationId = "+mCurTask.taskInfo.getTranslationId());
                Log.d(TAG,"  mCurTask fileCheckSum = "+ mCurTask.taskInfo.getFileCheckSum());
            }else{
                Log.d(TAG,"  mCurTask = null");
            }
        }
        if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()){
            mCurTask.resume();
            executeTask(mCurTask, true);
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG) {Log.d(TAG,"taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                        if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }   
                    if (bFound) {
                        if(DBG) {Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());}
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4,false);
                        break;
                    } else {
                        if(DBG) { Log.d(TAG, "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    HomeCloudTaskInfoGroup curGroup = (HomeCloudTaskInfoGroup) mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if(DBG) {Log.d(TAG,"taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());}
                        if(DBG) {Log.d(TAG,"taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());}
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }   
                    if (bFound) {
                        if(DBG) {Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());}
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4,false);
                        break;
                    } else {
                        if(DBG) { Log.d(TAG, "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
        }
        if(DBG){Log.d(TAG,"----- [resume] end ------");}
    }

    /**
     * Writes status and progress for the row with this task id. Both values are read from the task
     * record when this runs, and newStatus is used only in the failure log.
     */
    private void updateTaskStatus(HomeCloudIOTask task ,int newStatus) {
        if(mDBProvider != null){
            String selection = "(task_id = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);
            int d = mDBProvider.update("homecloud_task_table", values, selection, selectionArgs);
            if(d == 0){
                Log.e(TAG, "updateTaskStatus failed, filename = "+task.taskInfo.fileName+" newstatus = "+newStatus);
            }
        }
    }
    /**
     * Persists upload resume data on the add executor, so it is ordered after the task rows were
     * written.
     */
    private void updateTaskInfo(final HomeCloudIOTask task){
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(mDBProvider != null){
                    String selection = "(task_id = ?)";
                    String[] selectionArgs = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);
                    int d = mDBProvider.update("homecloud_task_table", values, selection, selectionArgs);
                    if(d == 0){
                        Log.e(TAG, "updateTaskStatus failed, filename = "+task.taskInfo.fileName+" fileCheckSum = "+task.taskInfo.fileCheckSum+" translationId:"+task.taskInfo.translationId);
                    }
                }
            }
        });
    }
    
    /**
     * Upserts by group uuid: it queries first, then inserts or updates. The stored token is the
     * group's token, and the total size is the value from getTotalFileSize(false). The
     * notification-bar flag and thumbnail type are not stored, so groups restored by
     * readTaskGroupFromDB keep the constructor defaults for them.
     */
    private void writeGroupToDB(HomeCloudTaskInfoGroup group) {
        if(DBG){Log.d(TAG, "---- writeGroupToDB() start ----");}
        if(mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("homecloud_task_group_table",
                    null,
                    selection, selectionArgs, 
                    null, null, null);
            boolean hasExit = false;
            if(cur != null && cur.moveToNext()){
                hasExit = true;
            }
            if(null != cur){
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
            if(DBG){Log.d(TAG, "  group.getId()    ="+group.getUuid());}
            if(DBG){Log.d(TAG, "  group.getTotalFileSize(false) ="+group.getTotalFileSize(false));}
            if(DBG){Log.d(TAG, "  group.getAppName() ="+group.getAppName());}
            if(DBG){Log.d(TAG, "  group.getAppType() ="+group.getAppType());}
            if(DBG){Log.d(TAG, "  group.getNetType() ="+group.getNetType());}
            if(!hasExit){
                long count = mDBProvider.insert("homecloud_task_group_table", values);
                if(count < 0){
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            }else{
                int d = mDBProvider.update("homecloud_task_group_table", values, selection, selectionArgs);
                if(d == 0){
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if(DBG){Log.d(TAG, "---- writeGroupToDB() end ----");}
    }

    /**
     * One ContentValues object is reused, and every key is put again on each pass, so no value
     * carries over from the previous task. The first failed insert stops the loop, leaving the
     * earlier rows in place.
     */
    private void writeTaskToDB(HomeCloudTaskInfoGroup newGroup) {
        if(mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if(db == null){
                return;
            }
            ContentValues values = new ContentValues();
            for(int i = 0 ; i < newGroup.getCount() ; i++){
                HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) newGroup.getChildAt(i);
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("task_directory", (taskInfo.isDirectory) ? 1 : 0);
                values.put("task_file_scr_path", taskInfo.srcPath);
                values.put("task_file_tmp_path", taskInfo.tmpPath);
                values.put("task_file_parent_path", taskInfo.parentPath);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_file_size", taskInfo.size);
                values.put("task_file_name", taskInfo.fileName);
                values.put("task_file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_attribute", taskInfo.attribute);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_device_id", taskInfo.deviceId);
                values.put("file_check_sum", taskInfo.fileCheckSum);
                values.put("translation_id", taskInfo.translationId);
                long count = mDBProvider.insert(db, "homecloud_task_table", values);
                if(count < 0){
                    Log.e(TAG, "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }
    
    /**
     * Deletes by row id. readTaskGroupFromDB needs this for rows whose uuid is empty, which
     * removeGroupFomeDbByUUID could not target.
     */
    private void removeGroupFomeDbByID(int id){
        if(DBG) {Log.d(TAG, "removeGroupFomeDbByID for "+id);}
        if(mDBProvider != null){
            String selection = "(_id = ?)";
            String[] selectionArgs = {id+""};
            int lines = mDBProvider.delete("homecloud_task_group_table", selection, selectionArgs);
            if(DBG) {Log.d(TAG, "removeGroupFomeDbByID lines = "+lines);}
        }
    }

    /**
     * Deletes only the group row. Callers pair it with removeTaskByGroupUUId to remove the task
     * rows.
     */
    private void removeGroupFomeDbByUUID(String groupId){
    	if(DBG) {Log.d(TAG, "removeGroupFomeDbByUUID for "+groupId);}
        if(mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("homecloud_task_group_table", selection, selectionArgs);
            if(DBG) {Log.d(TAG, "removeGroupFomeDbByUUID lines = "+lines);}
        }
    }
    
    private void removeTaskByGroupUUId(String groupId){
    	if(DBG) {Log.d(TAG, "removeTaskByGroupId for "+groupId);}
        if(mDBProvider != null){
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("homecloud_task_table", selection, selectionArgs);
            if(DBG) {Log.d(TAG, "removeTaskByGroupId lines = "+lines);}
        }     
    }

    /**
     * Rebuilds queued groups from the group table, reading columns by position, so their order
     * must match ConstantValue.COLS_HOMECLOUD_TASK_GROUP. A row with an empty uuid or token, or
     * one whose tasks load as none (including a group containing a cancelled task), is deleted
     * along with its task rows. Valid groups are returned in cursor order.
     */
    private ArrayList<HomeCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<HomeCloudTaskInfoGroup> taskInfoGroups = new ArrayList<HomeCloudTaskInfoGroup>();
        if(mDBProvider != null){
            Cursor cur = mDBProvider.query("homecloud_task_group_table", 
                    ConstantValue.COLS_HOMECLOUD_TASK_GROUP, 
                    null, 
                    null, 
                    null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if(cur != null){
                while(cur.moveToNext()){
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    
                    if(uuid == null || uuid.length() == 0 || token == null || token.length() == 0){
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }else{
                        HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);
                        readTaskFromDB(newGroup);
                        if(newGroup.getCount() > 0){
                            taskInfoGroups.add(newGroup);
                        }else{
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                }
            }
            if(null != cur){
                cur.close();
                cur = null;
            }

            if(DBG) {Log.d(TAG,"readTaskGroupFromDB(), invalidGroups.size() = "+invalidGroupIds.size());}
            // Deletion runs only after the cursor is closed, so rows are not removed while the
            // query is still being iterated.
            if(invalidGroupIds.size() > 0){
                for(int i = 0 ; i < invalidGroupIds.size() ; i++){
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG) {Log.d(TAG,"invalidGroup "+i+" id="+id+" uuid="+uuid);}
                    removeGroupFomeDbByID(id);
                    if(uuid != null && uuid.length() > 0){
                       removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Loads one group's task rows by column position, matching ConstantValue.COLS_HOMECLOUD_TASK;
     * position 12 is not read. A row at status 2 empties the group and stops, which makes the
     * caller delete it. Rows at status 5 are counted into progressIndex, and their file sizes into
     * progressSize. For example, states 5, 5, 1 with sizes 100, folder, 300 give index 2 and size
     * 100. Using that count as the resume position relies on finished rows coming before
     * unfinished ones.
     */
    private void readTaskFromDB(HomeCloudTaskInfoGroup group) {
        if(mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0){
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("homecloud_task_table", 
                    ConstantValue.COLS_HOMECLOUD_TASK, 
                    selection, 
                    selectionArgs, 
                    null, null, null);   
            if(cur != null){
                int progressIndex=0;
                long progressSize=0;
                while(cur.moveToNext()){
                    int tasktype = cur.getInt(3);
                    HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = (cur.getInt(4) != 0) ? true : false;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);
                    taskInfo.attribute = cur.getString(15);
                    taskInfo.deviceId = cur.getString(16);
                    taskInfo.fileCheckSum = cur.getString(17);
                    taskInfo.translationId = cur.getString(18);
                    if(DBG){
                        Log.d(TAG,"----- [readTaskFromDB]  start ------");
                        Log.d(TAG,"  fileName = "+ taskInfo.getFileName());
                        Log.d(TAG,"  deviceId = "+ taskInfo.getDeviceId());
                        Log.d(TAG,"  fileCheckSum = "+ taskInfo.getFileCheckSum());
                        Log.d(TAG,"  translationId = "+ taskInfo.getTranslationId());
                        Log.d(TAG,"  progress = "+ taskInfo.getProgress());
                        Log.d(TAG,"  status = "+ taskInfo.getStatus());
                        Log.d(TAG,"----- [readTaskFromDB]  end ------");
                    }

                    if(taskInfo.status == 2){
                        if(DBG){Log.d(TAG,"group is canceled");}
                        group.removeAll();
                        // Closed here because this early return skips the close at the end.
                        cur.close();
                        return;
                    }else{
                        if(taskInfo.status==5){
                            progressIndex++;
                            if(!taskInfo.isDirectory()){
                                progressSize=progressSize+taskInfo.getSize();
                            }
                        }
                        group.addTask(taskInfo);
                    }
                }
                // An empty group keeps its default progress values. The caller discards it anyway.
                if(group.getCount()>0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if(DBG) {Log.d(TAG, "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize="+group.getProgressSize());}
            }
            if(null != cur){
                cur.close();
                cur = null;
            }
        }
    }
    
    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null){
            if(DBG){Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size());}
        	for(int i = 0; i < mTaskInfoGroupsList.size(); i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if(mOnlyWifiGroupsList != null){
            if(DBG){Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());}
        	for(int i = 0; i < mOnlyWifiGroupsList.size(); i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if(msgObj == null){
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
            return;
        }
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen + onlyWifiLen;
        if(len > 0){
            if(DBG) {Log.d(TAG, "onQueryUnfinishTask len:"+len);}
            
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            for(int i = 0 ; i < mTaskInfoGroupsList.size() ; i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG) {Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}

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
            for(int i = 0 ; i < mOnlyWifiGroupsList.size() ; i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG) {Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}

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

    @Override
    void onUpdateNotificationBar(Context context) {
        if(mCurTask != null){
            if(DBG) {Log.d(TAG, "onUpdateNotificationBar");}
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
    	Log.d(TAG,"addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if(mTaskInfoGroupsList != null){
            if(DBG){Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+ " msgId:"+msgId);}
            for(int i = 0; i < mTaskInfoGroupsList.size(); i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){Log.d(TAG, "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}
                if(DBG){Log.d(TAG,"msgId:"+mCurTaskInfo.msgId+" taskId:"+mCurTaskInfo.taskId);}
                if(msgId.equals(mCurTaskInfo.msgId)){
                    return mCurTaskInfo;
                }
            }
        }
        if(mOnlyWifiGroupsList != null){
            if(DBG){Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():"+ mOnlyWifiGroupsList.size()+ " msgId:"+msgId);}
            for(int i = 0; i < mOnlyWifiGroupsList.size(); i++){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){Log.d(TAG, "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());}
                if(DBG){Log.d(TAG,"msgId:"+mCurTaskInfo.msgId+" taskId:"+mCurTaskInfo.taskId);}
                if(msgId.equals(mCurTaskInfo.msgId)){
                    return mCurTaskInfo;
                }
            }
        }
        return null;
    }

    // Maps a HomeCloud error code to the cloud service error code
    private int hcErrorCovert(int errcode) {
        Log.d(TAG,"in hcErrorCovert,errcode="+errcode);
        // Retry decisions compare the result with 999. Codes listed under 999, and any code not
        // listed, are retried up to three times while the network is up. For example, 500 maps to
        // 999 and is retried, while 403 maps to 4 and goes straight to error.
        switch (errcode) {
            case 0:
                return 0;

            case 1:
            case 3:
            case 12:
            case 404:
            case 417:
                return 5;

            case 2:
                return 2;

            case 5:
                return 209;

            case 30:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                return 6009;

            case 200:
                return 6011;

            case 216:
            case 218:
            case 223:
                return 103;

            case 219:
                return 104;

            case 220:
            case 222:
            case 228:
            case 230:
            case 261:
            case 304:
            case 500:
            case 999:
                return 999;

            case 221:
                return 6013;

            case 224:
            case 242:
                return 3;

            case 225:
            case 227:
            case 233:
            case 234:
            case 235:
            case 236:
            case 243:
            case 249:
            case 251:
            case 252:
            case 259:
            case 260:
            case 416:
                return 6007;

            case 226:
            case 245:
                return 6010;

            case 229:
                return 6012;

            case 250:
                return 6006;

            case 403:
                return 4;

            default:
                return 999;
        }
    }

    /**
     * The callbacks in this class pass the raw manager code here, not the converted one. For
     * example, a raw 5 returns true and the group is removed, while a raw 500 returns false and
     * the group stays queued in error.
     */
    private boolean isFatalError(int errcode) {
        if (errcode == 2
            || errcode == 3
            || errcode == 6010
            || errcode == 4
            || errcode == 5
            || errcode == 6007) {
            return true;
        } else {
            return false;
        }
    }
}
