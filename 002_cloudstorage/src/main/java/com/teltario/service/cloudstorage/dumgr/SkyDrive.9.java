package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;

public class SkyDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider;
    private SkyDriveIOTask mCurTask;
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList;

    @Override
    void resume(String taskId) {

        if(DBG){
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = "+ taskId);
            if (mCurTask != null){
                Log.d("SkyDrive.java", "  mCurTask taskId = "+ mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = "+ mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = "+ mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = "+ mCurTask.taskInfo.getProgress());
            }else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        // Only a current task with the same id that is neither canceled nor running is resumed in
        // place. Any other case, including a running current task, falls through to the group
        // search.
        if(mCurTask!=null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && (!mCurTask.isCancel() && !mCurTask.isRunning())){
            if(DBG)
                Log.d("SkyDrive.java","resume 1111111");
            mCurTask.resume();
            executeTask(mCurTask, true);
        }else{
            boolean bFound = false;
            // A null or empty taskId, or an empty list, skips the search, so resume does nothing
            // for that id.
            if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
                for(int i=0; i<mTaskInfoGroupsList.size(); ++i){
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for( int j=0; j<curGroup.getCount(); ++j){

                        if(DBG)
                            Log.d("SkyDrive.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG)
                            Log.d("SkyDrive.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+ curGroup.getChildAt(j).getFileName());
                        // This break leaves only the child loop; the bFound check below then stops
                        // the outer group loop.
                        if( curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound){
                        if(DBG)
                            Log.d("SkyDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());

                       // The task is built from curGroup.currentTask(), not from the child matched
                       // at index j, and it gets status 4 without being executed here.
                       SkyDriveIOTask mTask = new SkyDriveIOTask(curGroup.getContext(), (SkyDriveTaskInfo) curGroup.currentTask());
                       mTask.setStatus(4, false);
                       break;
                    }

                    if(DBG)
                        Log.d("SkyDrive.java","  bFound == false "+" @@ not found @@ ");

                }

            }

            // The mOnlyWifiGroupsList search runs only when the first list had no match. It uses
            // the same lookup and the same action on a hit.
            if(! bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for(int i=0; i<mOnlyWifiGroupsList.size(); ++i){
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for( int j=0; j<curGroup.getCount(); ++j){

                        if(DBG)
                            Log.d("SkyDrive.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG)
                            Log.d("SkyDrive.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+ curGroup.getChildAt(j).getFileName());

                        if( curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }

                    }

                    if(bFound){
                        if(DBG)
                            Log.d("SkyDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());

                       SkyDriveIOTask mTask = new SkyDriveIOTask(curGroup.getContext(), (SkyDriveTaskInfo) curGroup.currentTask());
                       mTask.setStatus(4, false);
                       break;
                    }

                    if(DBG)
                        Log.d("SkyDrive.java","  bFound == false "+" @@ not found @@ ");

                }
            }
        }

        if(DBG){
            Log.d("SkyDrive.java", "----- [resume] end ------");
        }
    }

    /**
     * Adds the token to the base group. readTaskGroupFromDB drops stored groups whose token is
     * null or empty.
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

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * The stored state comes from task.taskInfo.status, not from newStatus. newStatus only appears
     * in the error log, so the caller must set taskInfo.status first. Progress is written only for
     * status 6 or 3; for other states the stored progress is left as it was.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_uuid = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if (DBG) {
                Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
            }
            int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
            // Zero rows means no task row has this task_uuid; the method only logs it.
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    private void updateTaskDstPath(SkyDriveTaskInfo taskInfo,String dstPath)
    {
      if(mDBProvider!=null)
      {
        String selection = "(task_uuid = ?)";
        String[] selectionArgs = { taskInfo.getTaskId() };
        ContentValues values = new ContentValues();
        values.put("task_file_dst_path", dstPath);
        int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
        if (d == 0) {
            Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
        }

      }
    }

    private void updateTaskUrl(SkyDriveTaskInfo taskInfo,String url)
    {
      if(mDBProvider!=null)
      {
        String selection = "(task_uuid = ?)";
        String[] selectionArgs = { taskInfo.getTaskId() };
        ContentValues values = new ContentValues();
        // The url is stored in task_file_scr_path, the same column writeTaskToDB fills from
        // srcPath, so it replaces the stored source path.
        values.put("task_file_scr_path", url);
        int d = mDBProvider.update("skydrive_task_table", values, selection, selectionArgs);
        if (d == 0) {
            Log.e("SkyDrive.java", "updateTaskUrl failed, filename = " + taskInfo.fileName + " url = " + url);
        }
      }
    }

    /**
     * Insert-or-update keyed on group_uuid. One matching row is enough to switch to update. The
     * cursor is closed before the write.
     */
    private void writeGroupToDB(SkyDriveTaskInfoGroup group){
        if (DBG) {
            Log.d("SkyDrive.java", "---- writeGroupToDB() start ----");
        }
        if(mDBProvider!=null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs={group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_group_table", null, selection, selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
            }
            if (null != cur) {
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
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getId()    =" + group.getUuid());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getAppType() =" + group.getAppType());
            }
            if (DBG) {
                Log.d("SkyDrive.java", "  group.getNetType() =" + group.getNetType());
            }
            if (!hasExit) {
                long count = mDBProvider.insert("skydrive_task_group_table", values);
                if (count < 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }else {
                int d = mDBProvider.update("skydrive_task_group_table", values, selection, selectionArgs);
                if (d == 0){
                    Log.e("SkyDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d("SkyDrive.java", "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Rows are inserted one at a time on one writable database. The first failed insert returns at
     * once, so rows inserted before it stay and later tasks are not written. A group with no
     * children writes nothing.
     */
    private void writeTaskToDB(SkyDriveTaskInfoGroup newGroup){
        if(mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if(db == null){
                return;
            }

            for (int i = 0; i < newGroup.getCount(); i++) {
                SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo)newGroup.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_uuid", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", taskInfo.srcPath);
                values.put("task_file_tmp_path", taskInfo.tmpPath);
                values.put("task_file_parent_path", taskInfo.parentPath);
                values.put("task_file_size", taskInfo.size);
                values.put("task_file_name", taskInfo.fileName);
                values.put("task_file_id", taskInfo.fileId);
                // task_group_uuid ties each task row to its group; readTaskFromDB and
                // removeTaskByGroupUUId select on this column.
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_file_dst_path", taskInfo.dstPath);

                long count = mDBProvider.insert(db, "skydrive_task_table", values);
                if (count < 0) {
                    Log.e("SkyDrive.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row _id, which still works for invalid rows whose group_uuid is null or empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeGroupFomeDbByID for "+id);
        }
        if(mDBProvider!=null){
            String selection = "(_id = ?)";
            String[] selectionArgs = {id+""};
            int lines = mDBProvider.delete("skydrive_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeGroupFomeDbByID lines = "+lines);
            }
        }
    }

    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeGroupFomeDbByUUID for "+ groupId);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("skydrive_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Removes only task rows; the group row has to be deleted separately.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d("SkyDrive.java", "removeTaskByGroupId for " + groupId);
        }
        if (mDBProvider != null) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {groupId};
            int lines = mDBProvider.delete("skydrive_task_table", selection, selectionArgs);
            if (DBG) {
                Log.d("SkyDrive.java", "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Returns only groups with a non-empty uuid, a non-empty token and at least one loaded task.
     * The other rows are collected during the scan and deleted after the cursor is closed. The
     * result is empty, never null, when there is no provider.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context context){
        ArrayList<SkyDriveTaskInfoGroup> taskInfoGroups = new ArrayList<SkyDriveTaskInfoGroup>();
        if(mDBProvider!=null){
            Cursor cur = mDBProvider.query("skydrive_task_group_table", ConstantValue.COLS_SKYDIRVE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Indexes follow the column order of ConstantValue.COLS_SKYDIRVE_TASK_GROUP.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    if(uuid != null && uuid.length() != 0 && token != null && token.length() != 0) {
                        SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);

                        readTaskFromDB(newGroup);
                        // readTaskFromDB empties any group that holds a status-2 task, so such a
                        // group also lands here. Its group row and task rows are then deleted
                        // below.
                        if(newGroup.getCount() > 0) {
                            taskInfoGroups.add(newGroup);
                        } else {
                            //record the invalid groups
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("SkyDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }

                    } else {
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), invalid group");
                        //record the invalid groups
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }

                }
            }

            if(null != cur)
            {
                cur.close();
                cur=null;
            }

            if(DBG)
               Log.d("SkyDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            if ( invalidGroupIds.size() > 0 ) {
                for ( int i = 0; i < invalidGroupIds.size(); i++ ) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG)
                        Log.d("SkyDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);

                    // The group row is always removed by _id. Its tasks can only be matched
                    // through task_group_uuid, so they are removed only when the uuid is
                    // non-empty.
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0 ) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return taskInfoGroups;
    }

    /**
     * Appends the group's task rows unless one has status 2, in which case the group is left
     * empty. Does nothing for a null group or an empty uuid.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup group){
        if (mDBProvider != null) {
            if (group == null || group.getUuid() == null || group.getUuid().length() <= 0) {
                return;
            }
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_table", ConstantValue.COLS_SKYDIRVE_TASK, selection, selectionArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    // Indexes follow ConstantValue.COLS_SKYDIRVE_TASK; index 12 is not read.
                    int tasktype = cur.getInt(3);
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = cur.getInt(4) == 0 ? false : true;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);

                    if (DBG) {
                        Log.d("SkyDrive.java", "----- [readTaskFromDB]  start ------");
                        Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                        Log.d("SkyDrive.java", "----- [readTaskFromDB]  end ------");
                    }
                    //only display group when it is not in canceled
                    if (taskInfo.status == 2) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "group is canceled");
                        }
                        group.removeAll();
                        cur.close();
                        return;
                    } else {
                        // Status-5 tasks are counted, and sizes are summed only for
                        // non-directories. Example: three status-5 tasks, one a directory and two
                        // files of 100 and 250 bytes, give progressIndex 3 and progressSize 350.
                        if (taskInfo.status == 5) {
                            progressIndex++;
                            if (!taskInfo.isDirectory()) {
                                progressSize += taskInfo.getSize();
                            }
                        }
                        group.addTask(taskInfo);
                    }
                }

                // Progress values are only set on a group that kept at least one task.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
                }
            }
            if (null != cur) {
                cur.close();
                cur = null;
            }
        }
    }


}
