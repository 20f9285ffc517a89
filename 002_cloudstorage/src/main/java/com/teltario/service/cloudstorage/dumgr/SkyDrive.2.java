package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Holds two queues: groups with net type 1 wait in mOnlyWifiGroupsList and all others in
 * mTaskInfoGroupsList. mCurTask is the one task being run or held.
 */
public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;
    private DBProvider mDBProvider;
    private ExecutorService mAddTaskExecutor;
    private ExecutorService mIOTaskExecutor;
    private SkyDriveIOTask mCurTask;

    /**
     * A second call does no database work and only re-applies status 3 to a held current task. The
     * first call creates the provider and reads saved groups on mAddTaskExecutor. onPostExecute
     * then touches the lists on the main thread.
     */
    @Override
    void initDb(Context context, Handler cfsMessenger) {
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }
        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... unused) {
                return readTaskGroupFromDB(context);
            }

            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {
                if (result != null && result.size() > 0) {
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Emptiness is taken before the restored groups are added. A list that already
                    // held groups already has a task started or held, so it must not start a
                    // second one.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    addToGroupList(result);
                    // Runs after addToGroupList so that the restored groups are among the groups
                    // it works on.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general list takes precedence. The Wi-Fi-only list is started only when
                    // nothing was started from the general list.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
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
     * Only net type 1 goes to the Wi-Fi-only list; every other value, unknown ones included, goes
     * to the general list.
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
     * Task type 1 uploads, type 0 downloads, and any other type does nothing. A Wi-Fi-only group
     * without Wi-Fi is left unrun; the toast shows only when isShowToast is set.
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
     * Checks run in order: message, String account, token, files, destination path, storage name.
     * The first failure is reported to replyTo and nothing is queued.
     */
    @Override
    void upload(final Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
        } else if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
        } else {
            final String tokenString = (String) msgObj.getStorageObj().getAccount();
            // The tokens are only checked for null here; the group keeps the raw token string.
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
                        // The "root" folder id is turned into the "me/skydrive" path.
                        if ("root".equals(topDstDir)) {
                            topDstDir = "me/skydrive";
                        }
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
                        ExpandLocalFile.ExpandLocalFilesInfo expandFilesInfo = ExpandLocalFile.expandLocalFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                        String msgId = msgObj.getMsgId();
                        // expandfiles must not be empty here, or get(0) throws.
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
                            // Only entries in the same folder as the first expanded file get the
                            // top destination. For example, with /sdcard/A/x.jpg, /sdcard/A/dir
                            // and /sdcard/A/dir/y.jpg, the top parent is /sdcard/A: x.jpg and dir
                            // get topDstDir, and y.jpg is left without a destination here.
                            if (taskInfo.getParentPath().equals(topFileParentPath)) {
                                taskInfo.setDstPath(topDstDir);
                            }
                            taskInfo.setSize(file.length());
                            taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                            newGroup.addTask(taskInfo);
                        }
                        if (newGroup.getCount() > 0) {
                            // Only the first task's source path is checked for a removed card.
                            if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                                Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                                return null;
                            }
                            // Tasks and then the group record are written before the group is
                            // handed back. A later removal must therefore clear both from the
                            // database.
                            newGroup.moveToFrist();
                            newGroup.setTotalFileSize(expandFilesInfo.totalSize);
                            writeTaskToDB(newGroup);
                            writeGroupToDB(newGroup);
                            return newGroup;
                        }
                        return null;
                    }

                    protected void onPostExecute(SkyDriveTaskInfoGroup result) {
                        // A null result covers both an empty expansion and a removed card. Both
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
                            // Taken before adding, as in initDb, so a busy queue is not started
                            // twice.
                            boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                            boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                            Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            if (result.getNetType() == 1) {
                                mOnlyWifiGroupsList.add(result);
                            } else {
                                mTaskInfoGroupsList.add(result);
                            }
                            // The size check also proves that result went into this list. A
                            // Wi-Fi-only group leaves mTaskInfoGroupsList empty, so it never
                            // starts through this branch.
                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                                mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                                Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    executeUploadTask(mCurTask);
                                } else {
                                    mCurTask.setStatus(3, true);
                                }
                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                                mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                                Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    // Unlike executeTask, a missing Wi-Fi always shows the toast
                                    // here. The task stays as mCurTask without running.
                                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                        executeUploadTask(mCurTask);
                                    } else {
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }
                                } else {
                                    mCurTask.setStatus(3, true);
                                }
                            } else {
                                // The queue is busy, so the new group only gets state 7. A current
                                // task in error is then retried, with the toast allowed.
                                Log.d("SkyDrive.java", "upload add new task");
                                sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                                if (mCurTask != null && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                };
                addTask.executeOnExecutor(mAddTaskExecutor, new Void[0]);
            }
        }
    }

    /**
     * Moves oriFile to dstFile on mIOTaskExecutor; status changes happen in onPostExecute on the
     * main thread.
     */
    private void executeMoveTask(final SkyDriveIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>(){
            private File destFile;
            private String errorString;
            private int errorCode;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                // An existing target is never overwritten. Names are advanced until one is free,
                // and the matching copy entry takes the new name.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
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
                // The destination path is stored before the move, so it is set even when the move
                // fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = oriFile.renameTo(destFile);
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:" + renameSuccess);
                if (!renameSuccess) {
                    // rename fails across file systems, fall back to copying
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess) {
                        return true;
                    } else {
                        // Error code 206 is set only when both rename and copy fail.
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
                // A task cancelled or paused during the move gets no status change and does not
                // advance the queue.
                if (!task.isCancel() && !task.isPause()) {
                    if (DBG) Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                    if (result) {
                        // The cache entry is written before the file name is updated, so it
                        // receives the name from before any rename.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                                task.taskInfo.getFileId(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(),
                                task.taskInfo.getStorageType(),task.taskInfo.getFileName());
                        task.taskInfo.setFileName(destFile.getName());
                        // On success the task goes to status 5 and startNewTask moves the queue
                        // on. A failure sets status 6 and starts nothing.
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * A task group that also carries the account token string it was created with.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
