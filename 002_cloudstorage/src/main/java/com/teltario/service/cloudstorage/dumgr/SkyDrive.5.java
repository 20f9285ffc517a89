package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

/**
 * Upload manager for one cloud account type. Groups with net type 1 are kept in
 * mOnlyWifiGroupsList and all others in mTaskInfoGroupsList. Only mCurTask runs at a time, and it
 * is always taken from the head of one of those lists.
 */
public class SkyDrive extends CloudBase {
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;
    private SkyDriveIOTask mCurTask;
    private ExecutorService mIOTaskExecutor;
    private ExecutorService mAddTaskExecutor;
    private static final boolean DBG = MgrLog.DBG;

    private void executeUploadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient){
        File tempFile = new File(task.taskInfo.getSrcPath());

        String desPath = task.taskInfo.getDstPath();
        // A missing or empty destination, or a source that no longer exists, fails the task with
        // 104 and drops its whole group.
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
        // A removed external card drops the group without setting an error code. Only state 2 is
        // reported.
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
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

            updateDictionary(task,connectClient,tempFile);
        }
        else {
            task.setStatus(1, true);
            // With OverwriteOption.Rename, a name clash on the server stores a renamed copy
            // instead of replacing the existing item. The listener callbacks run through
            // mIOTaskExecutor.
            task.uploadOperation = connectClient.uploadAsync(
                    desPath, tempFile.getName(), tempFile,
                    OverwriteOption.Rename, new LiveUploadOperationListener(){
                        // Per-upload throttle state. It is read and written only inside runnables
                        // posted to the main thread.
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

                            if (!result.has("error")) {
                                try {
                                    // Failing to parse the file id is only logged. The upload
                                    // still counts as complete and the task keeps its previous id.
                                    SkyDriveFile skyDriveObj = SkyDriveFile.create(result);
                                    String fileId = skyDriveObj.getId();
                                    task.taskInfo.setFileId(fileId);
                                } catch (Exception e) {
                                    Log.e("SkyDrive.java",
                                            "onUploadCompleted Exception:" + e.toString());
                                }

                                // Reports the full size as done, so the last step reaches 100%
                                // even when throttling skipped the final progress event.
                                sendOnTaskProcess(task.taskInfo,task.taskInfo.size,task.taskInfo.size);
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The operation handle is cleared before the cancel/pause
                                        // check, so it is gone even when the task is left as is.
                                        task.uploadOperation = null;
                                        // A task cancelled or paused while the upload finished
                                        // keeps its status and does not advance the queue.
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.setStatus(5, true);
                                        // Moves to the group's next file, or removes the group
                                        // once it has none.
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
                                            // optString returns an empty string for a missing key,
                                            // so an absent code lands in the 206 branch.
                                            if (code != null && code.length() > 0) {
                                                // The permission case is recognised by a substring
                                                // of the server's English message. Any change in
                                                // that wording sends it to transformErrorCode
                                                // instead of 6009.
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
                                    // This runs on the listener's thread right away, not inside
                                    // the runnable posted above. So the group can leave its list,
                                    // and the next task can start, before the error code and
                                    // status above are applied. isRemovedByErrorCode results 0 and
                                    // 2 both drop the group; any other result leaves it queued.
                                    int errorCode = transformErrorCode(code);
                                    if (isRemovedByErrorCode(errorCode) == 0) {
                                        if(DBG)
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                    else if (isRemovedByErrorCode(errorCode) == 2) {
                                        if(DBG)
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                } else {
                                    // A result with an "error" key that is not an object changes
                                    // neither the task status nor the group.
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
                                    curProcess = totalBytes - bytesRemaining;
                                    task.taskInfo.progress = curProcess;
                                    // Progress is reported only after it advances by more than 1%
                                    // of the file or more than 524288 bytes, whichever comes
                                    // first. For example, a 10,485,760-byte file reports about
                                    // every 104,858 bytes. A 104,857,600-byte file reports every
                                    // 524,289 bytes, because its 1% step (1,048,576) is larger.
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
                            // With no result, the error code, status and group removal all happen
                            // inside the main-thread runnable. A cancelled or paused task
                            // therefore keeps its group queued here, unlike the JSON error path
                            // below.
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
                                    int errorCode = transformErrorCode(code);
                                    if (isRemovedByErrorCode(errorCode) == 0) {
                                        if(DBG)
                                            Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                    else if(isRemovedByErrorCode(errorCode) == 2){
                                        if(DBG)
                                            Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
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
     * Starts the group's next task as mCurTask, or removes the group when it has no more tasks and
     * moves on to another group.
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
     * Task group for this cloud type that also carries the access token used for its uploads.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {

        public SkyDriveTaskInfoGroup(Context context,String groupid, String cloud_access_token){
            super(context, SkyDrive.this.getCloudType(),groupid);
            this.token=cloud_access_token;
        }

        private String token = null;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

    }
    /**
     * Drops a group from the list matching its net type and deletes its database rows. Unlike
     * removeGroupAndStartNewOne, it never touches mCurTask or starts another task.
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
        // Database cleanup runs on mAddTaskExecutor, so the rows may still exist after this method
        // returns, even though the group is already gone from memory.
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
     * Removes the group from memory and the database, cancels the current task if it is the failed
     * one, then starts the next group's current task.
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

        // The current task is cancelled only if it belongs to the removed group, matched by UUID
        // rather than by object, and that group's current task is in error. A completed or skipped
        // group leaves mCurTask alone until it is replaced below.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()){
            if(DBG)
                Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }

        if (DBG)
            Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()="
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        // A finished wifi-only group hands over to the next wifi-only group first and falls back
        // to the normal list. A normal group prefers normal groups and falls back to wifi-only.
        // The next task is always the head (index 0) of the chosen list.
        if(group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup next_group = mOnlyWifiGroupsList.get(0);
                // The next group's current task must be a SkyDriveTaskInfo, or this cast throws.
                mCurTask = new SkyDriveIOTask(next_group.getContext(), (SkyDriveTaskInfo) next_group.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head task still becomes mCurTask but is not executed, so the queue
                // stays idle until it is resumed elsewhere.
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
                    // Both lists are empty, so nothing is current.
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
}
