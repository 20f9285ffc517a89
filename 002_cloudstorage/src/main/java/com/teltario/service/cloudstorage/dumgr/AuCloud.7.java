package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.io.File;
import java.util.ArrayList;

/**
 * AuCloud keeps two queues of task groups, mTaskInfoGroupsList and mOnlyWifiGroupsList, and at
 * most one running task in mCurTask. When a new task has to be picked, the head of
 * mTaskInfoGroupsList is used before the Wi-Fi list.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    // A task group that also carries the access token of its account
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        /**
         * Field initializers run before the constructor body, so this null is replaced by the
         * token passed to the constructor.
         */
        private String token = null;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private AuCloudIOTask mCurTask = null;

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils tu = TokenUtils.getInstance(context);
            String[] account = tu.getAccountNamesByType("com.teltario.account.aucloud");
            // Both sizes are taken once, before any group is removed.
            int nBeforeListSize = mTaskInfoGroupsList.size();
            int nBeforeOnlyWifiListSize = mOnlyWifiGroupsList.size();
            if(account == null || account.length == 0){
                if(nBeforeListSize > 0 || nBeforeOnlyWifiListSize > 0){
                    // The running task is stopped before its group is dropped. Only for task type
                    // 0 is its temp file deleted, and the result of the delete is only logged.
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
                        for (int i = 0; i < nBeforeListSize; i++) {
                            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            // Listeners get state 2 for the group's current task before the group
                            // leaves the list.
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup((AuCloudTaskInfoGroup)curGroup);
                        }
                    }
                    if(nBeforeOnlyWifiListSize > 0){
                        for (int i = 0; i < nBeforeOnlyWifiListSize; i++) {
                            TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(),
                                    2);
                            removeGroup((AuCloudTaskInfoGroup)curGroup);
                        }
                    }
                }

            }else{
                if(nBeforeListSize > 0){
                    for (int i = 0; i < nBeforeListSize; i++) {
                        AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        // The match is exact and case-sensitive, through equals.
                        if(isContainsAccountName(account, accountName)) {
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount contains accountName:" + accountName);}
                            continue;
                        }else{
                            if(DBG){Log.d("AuCloud.java","cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);}
                            // The running task is stopped only when it belongs to the account
                            // being removed. Tasks of other accounts keep running.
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
                    for (int i = 0; i < nBeforeOnlyWifiListSize; i++) {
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
     * Linear search that returns on the first equal name. A null accountName throws here; in
     * cancelAllTaskByLoginAccount that is caught and logged.
     */
    private boolean isContainsAccountName(String[] account, String accountName){
        boolean result = false;
        for(int i = 0; i < account.length; i++){
            if(accountName.equals(account[i]))
                return true;
        }
        return result;
    }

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
            // Here the loop bound is the live size, read again on every pass.
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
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
                        // This flag is set only when the cancelled group owns the running task.
                        // Removing other groups leaves the running task untouched and starts
                        // nothing.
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
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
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
        // Once removal is done, a replacement comes from the head of mTaskInfoGroupsList, and from
        // the Wi-Fi list only when the first list is empty. A replacement that reports isPause()
        // is created but not executed.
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
            // With both lists empty, mCurTask is cleared even if it was not cancelled above.
            mCurTask = null;
        }
        if(DBG){Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");}
    }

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

                    // If the matched group owns the running task, that task is stopped and
                    // removeGroupAndStartNewOne takes over. Otherwise the group is just removed
                    // and the running task goes on.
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

        // The Wi-Fi list is searched only when no group in mTaskInfoGroupsList held the id.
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
            // Only for a download task is the paused IOTask replaced. Other task types keep the
            // same paused IOTask in mCurTask.
            if(mCurTask.isDownLoadTask()) {
                // Make new IOTask to launch again - after taskInfo is replaced!
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();
                // cached is cleared on the copy only. The paused IOTask keeps the original task
                // info.
                taskInfo.cached = false;
                // The copy takes the slot at the group's progress index, so the group and the new
                // mCurTask refer to the same task info.
                mCurTask.taskInfo.getGroup().replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                // mCurTask.context is read from the old task before the assignment replaces it,
                // because the right side is evaluated first.
                mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            if ( mTaskInfoGroupsList.size() > 0 
                    && taskId != null && taskId.length() > 0 ) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);


                    // The inner loop only detects whether the group holds the id. What gets paused
                    // below is currentTask() of that group, which need not be the matched child.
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
                        // This wrapper exists only to call setStatus on the group's current task
                        // info. It is not stored in mCurTask and is not started.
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
            // The Wi-Fi list is searched only when mTaskInfoGroupsList had no match.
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


}
