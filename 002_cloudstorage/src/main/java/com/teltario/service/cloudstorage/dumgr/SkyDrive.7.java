package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, SkyDrive.this.getCloudType(), groupId);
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

    // Message ids of add-task requests that were cancelled before their group got queued
    private volatile ArrayList<String> canceList= new ArrayList<String>();

    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList; 
    private SkyDriveIOTask mCurTask;

    private ExecutorService mAddTaskExecutor;

    @Override
    void download(final Context context, final Message msg) {
        Bundle b = msg.getData();
        b.setClassLoader(MsgObj.class.getClassLoader());

        final MsgObj msgObj = (MsgObj) b.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }

        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        final Object[] tokens = createSkyDriveTokens(tokenString);
        // Null means only that the account string could not be parsed. Individual entries of a
        // non-null array may still be null.
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        
        // An empty file list is rejected up front. Without this check, the expansion would produce
        // an empty group that is reported as a failure only later.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            private int errorCode;
            private String errorMessage;
            private volatile String msgId; 
            
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {            
                msgId = msgObj.getMsgId();
                // This cheap early exit skips network work when the request was already cancelled.
                // An empty or null message id can never be matched as cancelled.
                if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                    Log.e("SkyDrive.java", "cancel task!!");
                    return null;
                }
                
                LiveAuthClient authClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
                authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
                authClient.getSession().setAccessToken((String)tokens[0]);
                authClient.getSession().setExpiresIn((Date)tokens[1]);
                authClient.getSession().setRefreshToken((String)tokens[2]);

                LiveConnectSession session = authClient.getSession();
                LiveConnectClient connectClient = new LiveConnectClient(session);
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                final SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if(DBG) Log.d("SkyDrive.java", "download appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()
                        +", isShowNotification:"+msgObj.isShowNotificationBar()
                        +", msgObj.getThumbnailType():"+msgObj.getThumbnailType()
                        +", msgObj.getNetType():"+msgObj.getNetType());
                newGroup.setThumbnailType(msgObj.getThumbnailType()); 
                long totalFileSize = 0l;
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if(DBG)Log.d("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                    return null;
                }
                try {
                    ArrayList<SkyDriveTaskInfo> taskInfoList = expandDownloadFiles(connectClient, copyFileObj, newGroup);
                    for (SkyDriveTaskInfo taskInfo : taskInfoList) {
                        String dstPath = taskInfo.getDstPath();
                        // The remote-derived destination is checked before it is joined to the
                        // target folder. A name that escapes the folder aborts the whole group,
                        // and the IllegalArgumentException handler reports it as 6007.
                        if (!isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath)) {
                            throw new IllegalArgumentException("Invalid file name: " + dstPath);
                        }
                        taskInfo.setDstPath(copyDir.getFullPath() + dstPath);
                        // Time-stamped tmp name so tasks for the same remote file don't share a tmp file
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        // The tmp file sits next to the destination. For example,
                        // "/sdcard/Download/a.jpg" at 14:05:09 gives
                        // "/sdcard/Download/a.jpg_140509.tmp".
                        taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

                        taskInfo.setReplyto(replyto);
                        taskInfo.setCopyDir(copyDir);
                        taskInfo.setCopyfile(copyFileObj);
                        taskInfo.setMsgId(msgId);
                        taskInfo.setMsgObj(msgObj);
                        newGroup.addTask(taskInfo);
                        totalFileSize += taskInfo.getSize();
                    }
                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    // The exception message may be a JSON body with an "error" object holding
                    // "code" and "message". If the message is not valid JSON, the code becomes
                    // 206. If the JSON has no "error" key, errorCode keeps its default of 0 and
                    // errorMessage stays as the raw message.
                    try {
                        JSONObject jObj = new JSONObject(e.getMessage());
                        if (jObj.has("error")) {
                            JSONObject jsonError = jObj.optJSONObject("error");
                            if(DBG) Log.d("SkyDrive.java", "download error:"+jsonError);

                            if (jsonError != null) {
                                errorMessage = jsonError.optString("message");
                                String code = jsonError.optString("code");
                                if(DBG) Log.d("SkyDrive.java", "download code:"+code+" message:"+errorMessage);
                                errorCode = transformErrorCode(code);
                             } else {
                                 if(DBG) Log.d("SkyDrive.java", "download error == null");
                             }
                            
                        }
                    } catch (Exception jsone) {
                        errorCode = 206;
                        }
                    return null;
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (JSONException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;                    
                    errorMessage = e.getMessage();
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 6007;                    
                    errorMessage = e.getMessage();
                    return null;
		        } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;                    
                    errorMessage = e.getMessage();
                    return null;
                }

                Log.d("SkyDrive.java", "download(), newGroup.getCount() = " + newGroup.getCount());
                
                // Cancellation is checked a second time, after the slow remote expansion and
                // before anything is written to the database. A cancel that arrived during
                // expansion therefore leaves no stored group or tasks.
                if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                    Log.e("SkyDrive.java", "11 cancel task!!");
                    return null;
                }

                // An expansion that yields no files returns null. onPostExecute then reports an
                // add-task error whose code was never set, so it is 0.
                if (newGroup.getCount() > 0) {
                    // Only the first task's destination is checked, since every task in the group
                    // is placed under the same copy directory.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("SkyDrive.java", "download, external sdcard is Removed!");
                        return null;
                    }
                    
                    // The group is rewound to its first task before it is saved and queued.
                    // onPostExecute starts from currentTask().
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    // Tasks are written before the group row that refers to them.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }

                return null;
            }

            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode)==2){
                        if(DBG) Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                            if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
                            // A consumed message id is removed from the cancel list so that
                            // entries do not pile up. These removals only happen in onPostExecute,
                            // which runs on the main thread.
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }else{
                        if(DBG) Log.d("SkyDrive.java", "download, result is null");
                        if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                            if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }
                } else {
                    // Drop the queued group when its login account no longer exists
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        // The group was already written to the database in doInBackground, so its
                        // rows are removed on the add-task executor rather than on the main
                        // thread.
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
                    
                    if(msgId !=null && msgId.length() >0 && canceList.contains(msgId)){
                        if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                        return;
                    }

                    // Queue emptiness is captured before the new group is added. Only a group that
                    // lands in an empty queue starts a transfer here; any other group is announced
                    // as queued in the final branch.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    Log.d("SkyDrive.java", "download bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                    // Wi-Fi-only groups are kept in their own queue
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                    mTaskInfoGroupsList.add(result);
                    }
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);

                        }else{
                            mCurTask.setStatus(3, true);
                        }

                    } 
                    else if(bShouldRun_onlyWifi&&
                            mOnlyWifiGroupsList.size()>0)
                    {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                               // A Wi-Fi-only task starts only while Wi-Fi is connected. Otherwise
                               // it becomes the current task without starting, and the user sees a
                               // toast.
                               if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                            executeDownLoadTask(mCurTask);
                        }else{
                           DownloadAndUploadManager.getInstance().showToast();
                        }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                                           
                     }
                     else{
                        Log.d("SkyDrive.java", "download add new task");
                        // State 7 tells the client that the new group is queued behind the current
                        // transfer.
                        sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                        if(mCurTask!=null){
                            // A new group added while a current task exists restarts that task if
                            // it failed, and re-applies status 3 if it is paused.
                            if ( mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask, true);
                            }else if(mCurTask.taskInfo.status==3){
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }

            }
            }
        };
        // Group building runs on the add-task executor, the same executor used for the database
        // removals in onPostExecute.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are applied before the
     * prefix test. For example, folder "/sdcard/Download" and path "/sdcard/Download/../x" give
     * target "/sdcard/x", which is rejected.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling with the same leading characters from matching.
        // For example, with base "/sdcard/Down", the path "/sdcard/Download/a" fails because it
        // does not start with "/sdcard/Down/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * An empty name, or no registered accounts of this type, counts as removed. Otherwise the name
     * must exactly match a registered account name, including case.
     */
    private boolean isLoginAccountRemoved(Context context, String loginAccountName) {
        if (loginAccountName == null || loginAccountName.length() == 0) {
            return true;
        }

        TokenUtils tokenUtils = TokenUtils.getInstance(context);
        String[] asusAccount = tokenUtils.getAccountNamesByType("com.teltario.account.skydriver");
        if (asusAccount == null || asusAccount.length == 0) {
            if (DBG) Log.d("SkyDrive.java", "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
            return true;
        }

        if (DBG) Log.d("SkyDrive.java", "isLoginAccountRemoved asusAccount");
        String loginAccountASUSName = loginAccountName;
        for (int i = 0; i < asusAccount.length; i++) {
            if (loginAccountASUSName.equals(asusAccount[i])) {
                if (DBG) Log.d("SkyDrive.java", "accountName.equals(skydriveAccount[i].name)");
                return false;
            }
        }

        return true;
    }

    @Override
    void onNetworkConnection() {
        //Sync UI and background process
		runInMainThread(new Runnable(){

            @Override
            public void run() {
                if (mCurTask != null&&!mCurTask.isCancel()&&
                        !mCurTask.isPause()&&!mCurTask.isRunning()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                } 
            }
            
		});

    }

    /**
     * The result is always in the order {access token, expiry Date, refresh token}, which is the
     * order the session setup reads it in. A missing JSON key leaves that slot null rather than
     * failing.
     */
    private Object[] createSkyDriveTokens(Object accountMsg) {
        Object[] tokens = null;
        if (accountMsg == null) {
            return null;
        }

        if (accountMsg instanceof String) {
            try {
                JSONObject json = new JSONObject((String) accountMsg);
                String accessToken = null;
                String refreshToken = null;
                Date expired = null;
                if (json.has("ASUS_SKYDRIVER_TOKEN")) {
                    // A value stored under this key that is not a string throws ClassCastException
                    // here. That is caught below and turns into a null result.
                    accessToken = (String) json.get("ASUS_SKYDRIVER_TOKEN");
                }
                if (json.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
                    String expiredIn = (String) json.get("ASUS_SKYDRIVER_EXPIRES_IN");
                    // The expiry is a decimal string read as epoch milliseconds. For example,
                    // "1700000000000" becomes a Date. A non-numeric string throws
                    // NumberFormatException, which the generic catch turns into a null result.
                    expired = new Date(Long.valueOf(expiredIn));
                }
                if (json.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
                    refreshToken = (String) json.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
                }
                tokens = new Object[] { accessToken, expired, refreshToken };
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            tokens = (Object[]) accountMsg;
        }
        return tokens;
    }
}
