package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private ExecutorService mAddTaskExecutor;
    private DBProvider mDBProvider;

    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AuCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        private String token = null;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        // The database is read only once per instance. Later calls only re-send status 3 for a
        // current task that already has it, and never reload or requeue.
        if (null != mDBProvider) {
            if (null != mCurTask) {
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }

        mDBProvider = new DBProvider(context);
        // Loading runs on mAddTaskExecutor, the same executor upload() uses, while onPostExecute
        // runs on the main thread. All shown changes to the two group lists happen there.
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
                    // Both flags are taken before the loaded groups are appended. They are true
                    // only if that queue was empty before, so a queue that is already running is
                    // not restarted.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0 ? true : false);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0 ? true : false);
                    addToGroupList(result);
                    cancelAllTaskByLoginAccount(context);
                    Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general queue takes precedence. A Wi-Fi-only group is started only when
                    // no general group was started here.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A paused head task is not executed. Its status 3 is re-sent instead.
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

    @Override
    void upload(final Context context, Message msg) {
        Log.d("AuCloud.java", "upload");
        Bundle data = msg.getData();
        // Without the class loader, the MsgObj parcelable cannot be unmarshalled from the bundle.
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        // Each check below replies with an error and returns before anything is built or written
        // to the database.
        if (null == msgObj) {
            Log.e("AuCloud.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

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

        // The storage name becomes the group's account name, which is later checked by
        // isLoginAccountRemoved.
        if (null == msgObj.getStorageObj().getStorageName() || 0 == msgObj.getStorageObj().getStorageName().length()) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // File expansion and database writes happen off the main thread. Only the queue update
        // happens in onPostExecute.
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

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // The parent of the first expanded entry marks the top level. For example,
                // selecting /sdcard/DCIM/a.jpg and the folder /sdcard/DCIM/B, which holds c.jpg,
                // gives /sdcard/DCIM. Then a.jpg and B match it, but c.jpg, whose parent is
                // /sdcard/DCIM/B, does not.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d("AuCloud.java", "upload topFileParentPath:" + topFileParentPath);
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

                    // Directories keep no size. Only regular files get their length.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) {
                        Log.d("AuCloud.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    }

                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }

                // A group with no tasks, or with its first source on a removed external card,
                // returns null before any database write. onPostExecute then replies "empty
                // group".
                if (newGroup.getCount() > 0) {
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        return null;
                    }

                    // Moves the group to its first task so currentTask() returns the head task
                    // when the queue starts.
                    newGroup.moveToFrist();
                    // The total comes from the expansion result, not from adding up the task
                    // sizes.
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Tasks are written before their group.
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
                    // The group is already in the database by now. If its account was removed
                    // meanwhile, its rows are deleted on the add executor, an error is sent, and
                    // the group is never queued.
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

                    // These are sampled before the new group is added. An empty queue means this
                    // group becomes the running one.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0 ? true : false);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0 ? true : false);
                    Log.d("AuCloud.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Even when not paused, a Wi-Fi-only group starts only on Wi-Fi.
                            // Otherwise a toast is shown and the task stays queued without
                            // running, while mCurTask still points to it.
                            if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                executeUploadTask(mCurTask);
                            }else{
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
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
     * Returns "" when the name has no dot. The extension is lower-cased first, so "Photo.JPG" is
     * looked up as "jpg". MimeTypeMap returns null for an unknown extension.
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
     * Only these exact MIME types count. Null or "" gives false.
     */
    private boolean isShouldUpload(String mime) {
        return "image/jpeg".equals(mime) ||
                "video/3gpp".equals(mime) ||
                "video/mp4".equals(mime) ||
                "video/webm".equals(mime) ||
                "application/octet-stream".equals(mime) ||
                "video/quicktime".equals(mime);
    }

}
