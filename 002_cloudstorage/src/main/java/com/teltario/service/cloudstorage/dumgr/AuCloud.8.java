package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;

/**
 * Cloud backend that keeps its groups in two lists, with mOnlyWifiGroupsList held apart from
 * mTaskInfoGroupsList. Groups are stored in aucloud_task_group_table (one row per group) and tasks
 * in aucloud_resume_table (one row per task), linked by the group uuid.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private AuCloudIOTask mCurTask;
    private DBProvider mDBProvider;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

    /**
     * Group that also carries a token. The token is stored with the group row, and a group read
     * back without one is discarded.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public AuCloudTaskInfoGroup(Context ctx, String uuidID, String _token) {
            super(ctx, AuCloud.this.getCloudType(), uuidID);
            token = _token;
        }
        public String getToken() {
            return token;
        }
        public void setToken(String _token){
            token = _token;
        }
    }
    /**
     * Resumes taskId. Both group lists must be non-null, since their size is read even when taskId
     * is empty.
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
        // Fast path when the current task matches, is not canceled and is not already running: it
        // is resumed in place rather than rebuilt.
        if (mCurTask != null &&
                mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            // A null or empty taskId skips the search entirely, and nothing is resumed.
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    // find same task
                    for (int j = 0 ; j < curGroup.getCount() ; j++) {
                        if (DBG) Log.d("AuCloud.java", "taskId="+ taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG) Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"+ curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            // This leaves only the child loop; bFound then stops the group loop
                            // below.
                            break;
                        }
                    } // for curGroup.getCount()
                    if (bFound){
                        if (DBG) Log.d("AuCloud.java", " bFound == true"+ " mCurTask.getGroup().getUuid():"+(mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        // The wrapper is built from curGroup.currentTask(), not from the child at
                        // index j that matched the id.
                        AuCloudIOTask mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) Log.d("AuCloud.java", "  bFound == false  @@ "
                                + "not found @@ ");
                    }
                } // for mTaskInfoGroupsList.size()
            }
            // The only-wifi list is searched only when the ordinary list had no task with this id,
            // so an id present in both resolves to the ordinary group.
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
     * Writes task_state from task.taskInfo.status, not from newStatus, which appears only in the
     * failure log. Callers have to set the status on the task before calling.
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
            // Progress and upload URL are saved only for statuses 6 and 3. Any other status leaves
            // the stored progress and URL as they were.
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
            // Zero rows means no stored task has this task_id.
            if (changedLine == 0) {
                Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName
                        + " newstatus = " + newStatus);
            }
        }
    }
    /**
     * Insert-or-update keyed by group uuid. The lookup only checks whether a row exists; its
     * contents are not read.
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
            // readTaskGroupFromDB drops any row whose token is null or empty, together with its
            // tasks, so a group saved without a token does not survive a reload.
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
     * Inserts one row per child through a single writable database. The first failed insert ends
     * the loop: rows inserted before it stay, and later children are not written.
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
     * Deletes only the group row, by its _id, which works even when the uuid is empty. Task rows
     * have to be removed separately.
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
    /**
     * Deletes every task row of the group; the group row itself is left in place.
     */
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
     * Loads every stored group with its tasks. A row is kept only if it has a uuid, a token and at
     * least one task after readTaskFromDB. All other rows are deleted along with their task rows.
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
                    // Columns are read by position, so the order of
                    // ConstantValue.COLS_AUCLOUD_TASK_GROUP must match these indices.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long fileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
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
                        // A group with a status 2 task comes back empty from readTaskFromDB, so it
                        // is removed here as well.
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
                    // A group row without a uuid loses only the group row. Its task rows are keyed
                    // by uuid, cannot be matched, and stay.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }
    /**
     * Fills the group from the aucloud_resume_table rows that carry its uuid. A null group or a
     * null or empty uuid reads nothing.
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
                    // Also read by position: the order of ConstantValue.COLS_AUCLOUD must match
                    // these indices. Indices 0 and 12 are not read.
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
                        if (DBG) Log.w("AuCloud.java", "group is canceled");
                        group.removeAll();
                        // The cursor is closed here because the return skips the close at the end
                        // of the method.
                        cur.close();
                        return;
                    }
                    // Status 5 rows feed the group's progress counters. progressIndex counts all
                    // of them, while progressSize adds only non-directory sizes. Example: status 5
                    // rows for one directory and two files of 100 and 250 bytes give index 3 and
                    // size 350.
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                // The counters are set only on a non-empty group; an empty group keeps whatever
                // values it already had.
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

        // This log line is written whether or not DBG is set.
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:"+errorCode);
        // Download codes map to 5, 2 or 205, and any code not listed gives 999. Unlike the upload
        // table, 1002 and 1003 fall through to 999 here.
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

        // This log line is written whether or not DBG is set.
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:"+errorCode);
        // Same table as for downloads, except that 1002 and 1003 also map to 5; unlisted codes
        // give 999.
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
