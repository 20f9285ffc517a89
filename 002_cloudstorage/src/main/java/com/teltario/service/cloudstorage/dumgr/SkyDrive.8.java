package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transfer manager for one cloud type. Queued work is kept as groups in two lists, a general one
 * and a Wi-Fi-only one, and at most one task, mCurTask, runs at a time.
 */
public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * The single running task. It is replaced when the running one is dropped, cancelled or
     * paused. It is set to null only when an SD card removal leaves both lists empty.
     */
    private SkyDriveIOTask mCurTask;

    /**
     * Not final, because pause() shuts this executor down and puts a fresh single-thread executor
     * in its place.
     */
    private ExecutorService mIOTaskExecutor;

    /**
     * Groups served first. When a new task must be started after a removal, the head of this list
     * wins over the Wi-Fi-only list.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;

    /**
     * Groups that only run on Wi-Fi. They are consulted only after the general list, both when
     * searching for a task id and when picking the next task to start.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;

    /**
     * Non-static inner group so the super call can read this manager's cloud type. It also carries
     * a token that can be replaced later.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        /**
         * May stay null if the constructor is given null and setToken is never called.
         */
        private String token = null;
        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, SkyDrive.this.getCloudType(), groupId);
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
     * Drops the groups whose account is no longer signed in on the device. If no account of this
     * type exists at all, every group in both lists is dropped. Any exception is logged and
     * swallowed, so a failure part way leaves the earlier removals in place.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils util = TokenUtils.getInstance(context);
            // This account type string must match the type the accounts were registered under, or
            // every group is treated as signed out.
            String[] skydriveAccount = util.getAccountNamesByType("com.teltario.account.skydriver");
            SkyDriveTaskInfoGroup curGroup;

            int size = mTaskInfoGroupsList.size();
            int onlyWifiSize = mOnlyWifiGroupsList.size();
            String accountName = null;
            if (skydriveAccount == null || skydriveAccount.length == 0) {
                if (size > 0 || onlyWifiSize > 0) {

                        // The running task is stopped before its temp file is deleted, so nothing
                        // keeps writing to the file after the delete. Only type 0 tasks have a
                        // temp path removed here. The result of delete() is only logged, so a file
                        // left behind does not stop the cancel.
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
                            for (int i = 0; i < size; ++i) {
                                curGroup = mTaskInfoGroupsList.get(i);
                                // State 2 is the same value cancel(String) sends for a cancelled
                                // task. It is sent before removeGroup so listeners still get the
                                // group's current task.
                                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                                removeGroup(curGroup);

                            }
                        }
                        if (onlyWifiSize > 0) {
                            for (int i = 0; i < onlyWifiSize; ++i) {
                                curGroup = mOnlyWifiGroupsList.get(i);
                                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                                removeGroup(curGroup);
                            }
                        }
                    }
            } else {
                    if (size > 0) {
                        for (int i = 0; i < size; ++i) {
                            curGroup = mTaskInfoGroupsList.get(i);
                            accountName = curGroup.getAccountName();

                        // Groups whose account is still signed in are kept as they are.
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
                            // The running task is stopped only when its group belongs to the
                            // account being removed. mCurTask itself is not cleared or restarted
                            // here.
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
                    for (int i = 0; i < onlyWifiSize; ++i) {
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
     * Exact, case-sensitive match against each entry in turn. An empty array gives false. A null
     * accountName throws NullPointerException on the first entry.
     */
    private boolean isContainsAccountName(String[] account, String accountName){
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i]))
                return true;
        }
        return false;
    }

    /**
     * Drops every group whose task path lies on a removed SD card. The path tested is dstPath for
     * type 0 tasks and srcPath otherwise. A replacement task is started only if the running task's
     * group was among those dropped.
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
            for (int i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                curGroup = mTaskInfoGroupsList.get(i);
                // Reset on every pass so a previous group's path is never tested for this group.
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
                        // Groups are matched by uuid, not by object identity.
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                            }
                            // Set only when the running group is dropped. Removing groups that are
                            // not running never starts a new task.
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
            for (int i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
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
            // The next task always comes from the first general group. The Wi-Fi-only head is used
            // only when the general list is empty.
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
                // A task that is already paused becomes mCurTask but is not executed.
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
            // Both lists are empty, so nothing is left to run.
            mCurTask = null;
        }
        if (DBG) {
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Cancels the whole group holding the first task with this id, not only that task. The general
     * list is searched before the Wi-Fi-only list. A null or empty id does nothing.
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
                            // Only the matched child gets the state 2 notice. The other tasks in
                            // the group are removed without one.
                            sendOnTaskStateChanged(
                                    curGroup.getChildAt(j),
                                    2);
                            bFound = true;
                            // Stops at the first matching child. The outer break below also stops
                            // the group search, so the same id in a later group is left alone.
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG) {
                            Log.d("SkyDrive.java",
                                    "  bFound == true mCurTask.getGroup().getUuid():"
                                            + mCurTask.getGroup().getUuid());
                        }
                        // If the match is the running group, the running task is stopped, its temp
                        // file is deleted for type 0, and a new group is started. Any other
                        // matching group is simply removed.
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
        // The Wi-Fi-only list is searched only when the general list had no match.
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
     * Pauses the running task, or marks a queued task as paused. An id that is not found anywhere
     * changes nothing.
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

        // Taken only when the running task has this id and is not already paused. Otherwise the
        // queued groups are searched.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
                if (DBG) {
                    Log.d("SkyDrive.java", " @@ found @@ ");
                }

                // The old task is paused before it is replaced, so it stops on its own side. Its
                // object is then dropped.
                mCurTask.pause();

                // replace task
                SkyDriveTaskInfo taskInfo =
                        (SkyDriveTaskInfo) mCurTask.taskInfo.clone();

                taskInfo.cached = false;

                mCurTask.taskInfo.getGroup().replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);

                mCurTask = new SkyDriveIOTask(mCurTask.context, taskInfo);

                // shutdownNow() interrupts the worker still running the old task. A shut-down
                // executor rejects new work, so a new single-thread executor is created for later
                // executeTask calls.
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

                            // This wrapper exists only to record a status on the group's current
                            // task. It is never executed.
                            SkyDriveIOTask mTask =
                                    new SkyDriveIOTask(curGroup.getContext(),
                                            (SkyDriveTaskInfo) curGroup
                                                    .currentTask());
                            // Status 3 is the value this method records for a task that is paused
                            // while not running. The group stays in its list.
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
}
