/*
 * Routes download, upload, cancel and unfinished-task requests from the cloud-storage service's
 * handler to the cloud backend that CloudFactory returns for each storage type. It then turns the
 * backends' task events back into reply messages on that handler, status-bar notifications, and
 * broadcasts for a progress screen. One shared instance is used: getInstance creates it, init must
 * run before any request because it sets the context, the service handler, the notification
 * builder and three broadcast receivers, and destroy undoes that. Two flags control output:
 * isBroadcastToProgressInfoActivity is switched by begin/stop command broadcasts, and
 * isUpdateNotification is turned off by destroy.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the event listener of every cloud in CloudFactory.getCloudList. init adds it to each
 * cloud and destroy removes it, so events for all storage types arrive through the callback
 * methods below.
 */
public class DownloadAndUploadManager implements CloudBase.EventCallback{
	private static final String  TAG = "DownloadAndUploadManager";
	private static final boolean DBG = MgrLog.DBG;
	/**
	 * Set by the begin command and cleared by the stop command. While false,
	 * broadcastToProgressInfoActivity sends only the complete action.
	 */
	private Boolean isBroadcastToProgressInfoActivity = false;
	/**
	 * True after init and false after destroy. While false, the notification handler skips
	 * progress and error updates, but still cancels on message 2.
	 */
	private Boolean isUpdateNotification = true;
	/**
	 * When true, descriptions for storage type 6 get the task speed appended as "(n KB/s)", both
	 * in broadcasts and in notifications.
	 */
	private Boolean isDisplaySpeedForHomecloud = false;
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DownloadAndUploadManager mDownloadAndUploadManager = null;
	private Context                   mContext=null;
	private Handler mCloudStorageServiceHandler = null;
	/**
	 * Rebuilt for every notification message the handler processes.
	 */
	private PendingIntent pIntent = null;
	private NotificationManager notificationManager = null;
	/**
	 * One builder is shared by all notifications, so title, text, progress and time left by one
	 * message stay in place until the next message overwrites them.
	 */
	NotificationCompat.Builder builder = null;
	
	/**
	 * Returns the shared instance. It has no context or handler until init is called on it.
	 */
	public static DownloadAndUploadManager getInstance(){
		if(mDownloadAndUploadManager==null){
			mDownloadAndUploadManager = new DownloadAndUploadManager();
		}
		return mDownloadAndUploadManager;
	}
	
	private DownloadAndUploadManager(){
		
	}
	
	/**
	 * Must be called before download, upload or any other request, because those read mContext and
	 * mCloudStorageServiceHandler. It can be called again after destroy, because it resets
	 * isUpdateNotification and registers everything anew.
	 */
	public void init(Context context, Handler handler){
		mContext=context;
		mCloudStorageServiceHandler = handler;
		isUpdateNotification = true;

		// Prepares the shared task cache with this context before the clouds are registered.
		// destroy later closes its database.
		DownloadAndUploadCache.getCacheInstance().initCache(mContext);

		notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(mContext);
		
		// registerEventCallback hands mCloudStorageServiceHandler to each cloud's initDb, so the
		// handler field must already be assigned above.
		registerEventCallback();
		registereBroadCastReceiver();
	} 
	
	/**
	 * Returns true only when the Wi-Fi NetworkInfo reports connected. A missing
	 * ConnectivityManager, missing Wi-Fi info, or any exception gives false.
	 */
	public boolean isWifiConnected(){
		try {
			ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connManager == null){
				return false;
			}
	        NetworkInfo wiFiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (wiFiNetworkInfo == null) {
	            return false;
	        }
	        
	        return wiFiNetworkInfo.isConnected();
		} catch (Exception e) {
			Log.e(TAG, "isWifiConnected Exception:"+e.toString());
		}
		return false;
	}
	
	/**
	 * Shows the long toast built from the no_wifi_when_wifionly string. It needs init to have set
	 * mContext.
	 */
	public void showToast(){
		Toast.makeText(mContext, mContext.getString(R.string.no_wifi_when_wifionly), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Stops event delivery and broadcast reception, stops notification updates, queues removal of
	 * each storage type's notification, and closes the cache database.
	 */
	public void destroy(){
        // Both unregister calls share one try block. If the first throws, the second is skipped
        // and the exception is only logged.
        try {
        	unregistereBroadCastReceiver();
        	unregisterEventCallback();
    	} catch (Exception e) {
    		Log.e(TAG, "destroy unregister exception");
    	}
        // Queued progress and error messages are ignored from here on. The removal messages below
        // still act, because message 2 does not check this flag.
        isUpdateNotification = false;

		// clear the notification of every storage type
		ArrayList<Integer> mCloudStorageType = CloudFactory.getStorageTypeList();
		// Sends one message 2 per storage type, and only type is meaningful. netType is absent, so
		// Bundle.getInt returns 0 and the handler cancels the id from getNotificationId(type, 0).
		for(int i=0; i<mCloudStorageType.size(); i++){
			Integer storageType = mCloudStorageType.get(i);
			// The handler runs these messages later on its own looper, so the cancellations happen
			// after destroy has returned and after closeDb.
			Message msg = handler.obtainMessage();
	        msg.what = 2;
	        Bundle b = new Bundle();
	        b.putString("taskId", "");
	        b.putInt("type", storageType);
	        b.putInt("progress", 0);
	        b.putString("fileName", "");
	        b.putInt("tasktype", 0);
	        b.putInt("status", -1);
	        b.putString("description", "");
	    	b.putString("groupId", "");
	    	b.putInt("file_counter", 0);
	    	b.putInt("current_file", 0);
	    	b.putString("app_name", "");
	                    
	        msg.setData(b);
	        msg.sendToTarget();
		}

		DownloadAndUploadCache.getCacheInstance().closeDb();
	}

	/** After the accounts changed: each cloud cancels the tasks of the accounts that are gone. */
	public void onAccountsChanged() {
		// Each cloud gets only the context and works out for itself which tasks no longer match a
		// logged-in account.
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			cloudList.get(i).cancelAllTaskByLoginAccount(mContext);
		}
	}

	/**
	 * Forwards to updateUnfinishTask, so every cloud is asked to update its notification-bar
	 * entries again.
	 */
	public void onConfigurationChanged() {
		Log.d(TAG, "jdoe onConfigurationChanged");
		updateUnfinishTask();
	}
	
	/**
	 * Asks every registered cloud, in factory order, to redo its notification-bar update with the
	 * current context.
	 */
	private void updateUnfinishTask(){
		Log.d(TAG, "getUnfinishTask");
		
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			CloudBase cloudBase = cloudList.get(i);
			cloudBase.onUpdateNotificationBar(mContext);
		}
	}
	
	/**
	 * Runs once per init. For every cloud it adds this listener and then initializes the cloud's
	 * database with the application context and the service handler.
	 */
	private void registerEventCallback(){
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			CloudBase cloudBase = cloudList.get(i);
			cloudBase.addEventListener(this);
			cloudBase.initDb(mContext.getApplicationContext(), mCloudStorageServiceHandler);
		}
	}
	
	/**
	 * Removes only the listener from each cloud. The cache database is closed separately in
	 * destroy.
	 */
	private void unregisterEventCallback(){
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			CloudBase cloudBase = cloudList.get(i);
			cloudBase.removeEventListener(this);
		}
	}

	/**
	 * Validates the request and hands it to the matching cloud. Results arrive later through the
	 * EventCallback methods. A missing MsgObj or replyTo returns silently, because there is
	 * nowhere to answer. A missing StorageObj, a failed HomeCloud login or an exception is
	 * answered as task type 0 with result -1.
	 */
	public void download(Message msg){
		Log.d(TAG, "download");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "download msgObj == null");
			return;
		}
		
		if(msg.replyTo == null){
			Log.e(TAG, "download msg.replyTo == null");
			return;
		}
		// Result -1 with error 5 is the same answer used below when the HomeCloud login check
		// fails.
		if(msgObj.getStorageObj() == null){
			msgObj.setResultCode(-1);
			msgObj.setErrMsg(5);
			responseToCloudStorageService(msgObj, 0, msg.replyTo);
			return;
		}
		
		CloudBase mCloudBase = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
		if(mCloudBase != null){
        	try {
        		if(DBG) Log.d(TAG, "download StorageType:" + msgObj.getStorageObj().getStorageType());
        		
        		// Only HomeCloud needs a login step before each download. Other cloud types go
        		// straight to download.
        		if(mCloudBase instanceof HomeCloud){
	        		//check cloud login available
	        		if(msgObj.getStorageObj() == null ||
	        			msgObj.getStorageObj().getAccount() == null ||
	        			msgObj.getStorageObj().getStorageName() == null){
	        			msgObj.setResultCode(-1);
	        			msgObj.setErrMsg(5);
	        			responseToCloudStorageService(msgObj, 0, msg.replyTo);
	        			return;
	        		}

	        		// The storage name serves as the user id and the account's string form as the
	        		// token. HomeCloudManager.init must return true, or the request is answered as
	        		// failed.
	        		String userId = msgObj.getStorageObj().getStorageName();
	        		String token = msgObj.getStorageObj().getAccount().toString();
	        		if(!HomeCloudManager.getInstance().init(userId, token, mCloudStorageServiceHandler)){
	        			msgObj.setResultCode(-1);
	        			msgObj.setErrMsg(5);
	        			responseToCloudStorageService(msgObj, 0, msg.replyTo);
	        			return;
	        		}
        		}
        		
        		// The cloud receives the whole original Message, so it can read replyTo and the
        		// MsgObj itself.
        		mCloudBase.download(mContext, msg);
			} catch (Exception e) {
        		// An exception is answered with result -1 but no error message is set, unlike the
        		// validation failures above.
        		Log.e(TAG, "download exception");
        		msgObj.setResultCode(-1);
    			responseToCloudStorageService(msgObj, 0, msg.replyTo);
			}
        }else{
        	// No cloud exists for this storage type; this is only logged and no reply is sent.
        	Log.e(TAG, "CloudHandler Type = "+msgObj.getStorageObj().getStorageType()+" , is null");
        }
    }
	
	/**
	 * Same flow as download, but replies use task type 1 and there is no replyTo check. A null
	 * replyTo is simply carried into the reply message.
	 */
	public void upload(Message msg){
		Log.d(TAG, "upload");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "upload msgObj == null");
			return;
		}
		if(msgObj.getStorageObj() == null){
			msgObj.setResultCode(-1);
			msgObj.setErrMsg(5);
			responseToCloudStorageService(msgObj, 1, msg.replyTo);
			return;
		}

		CloudBase mCloudBase = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
		if(mCloudBase != null){
	    	try {
	        	if(DBG) Log.d(TAG, "upload StorageType:" + msgObj.getStorageObj().getStorageType());	        	
	        	
	        	// As in download, HomeCloud needs a non-null account and storage name and a
	        	// successful HomeCloudManager.init; otherwise result -1 and error 5 are sent.
	        	if(mCloudBase instanceof HomeCloud){
	        		//check cloud login available
	        		if(msgObj.getStorageObj() == null ||
	        			msgObj.getStorageObj().getAccount() == null ||
	        			msgObj.getStorageObj().getStorageName() == null){
	        			msgObj.setResultCode(-1);
	        			msgObj.setErrMsg(5);
	        			responseToCloudStorageService(msgObj, 1, msg.replyTo);
	        			return;
	        		}
	        		
	        		String userId = msgObj.getStorageObj().getStorageName();
	        		String token = msgObj.getStorageObj().getAccount().toString();
	        		if(!HomeCloudManager.getInstance().init(userId, token, mCloudStorageServiceHandler)){
	        			msgObj.setResultCode(-1);
	        			msgObj.setErrMsg(5);
	        			responseToCloudStorageService(msgObj, 1, msg.replyTo);
	        			return;
	        		}
	        	}
	        	
	        	// Results of the accepted upload come back asynchronously through the callbacks
	        	// below.
	        	mCloudBase.upload(mContext, msg);
			} catch (Exception e) {
				Log.e(TAG, "upload exception");
				msgObj.setResultCode(-1);
    			responseToCloudStorageService(msgObj, 1, msg.replyTo);
			}
        }else{
        	Log.e(TAG, "CloudHandler Type = "+msgObj.getStorageObj().getStorageType()+" , is null");
        }
    }
	
	/**
	 * Returns the MsgObj stored under bundle_key_msgobj, or null when the message or its data is
	 * missing.
	 */
	private MsgObj getMsgObj(Message msg){
		if(msg == null){
			return null;
		}
		Bundle data = msg.getData();
		if(data == null){
			return null;
		}
        // A Bundle from another process can only unmarshal the Parcelable MsgObj if its class
        // loader is set. Without this line getParcelable can fail to find the class.
        data.setClassLoader(MsgObj.class.getClassLoader());
		return (MsgObj)data.getParcelable("bundle_key_msgobj");
	}
	
	//CloudBase.EventCallback interface
	@Override
	public void onTaskStateChanged(final CloudBase sender, final TaskInfo task, final int newState){
		if(task.getGroup() == null){
			return ;
		}
		
		if(DBG) Log.d(TAG, "groupId:" + task.getGroup().getUuid() + "size:" + task.size + " progress:" + task.getProgress());
		
		int _progress = 0;
		if(task.size != 0){
			// Whole percent of the current file, truncated by the cast. For example, progress 512
			// of size 2048 gives 51200 / 2048 = 25. A size of 0 leaves it at 0.
			_progress = (int)(task.getProgress() * 100 / task.size);
		}
		
		if(newState == 1){
			
			// State 1 posts notification message 0, which also stamps the current time; state 3
			// below posts message 1, which keeps the old time.
			sendToNotification(0, task, _progress, _progress+"%");
        	broadcastToProgressInfoActivity(action_update_progress, task, _progress, _progress+"%");

		}else if(newState == 7){
			
			broadcastToProgressInfoActivity(action_responseUnFinishTask, task, _progress, _progress+"%");
		
		}else if (newState == 5) {

			// Only the last file of a group completes it. For example, with a count of 3, a
			// progress index of 2 gives 3 == 3. For indexes 0 and 1, state 5 sends nothing at all.
			if(task.getGroup().getCount() == task.getGroup().getProgressIndex()+1){
				
				// Message 2 cancels the notification, and action_cmd_complete is broadcast even
				// when the begin flag is off.
				sendToNotification(2, task, _progress, _progress+"%");
				broadcastToProgressInfoActivity(action_cmd_complete, task, _progress, _progress+"%");
				
				//notify app task download/upload completely
				if(DBG) Log.d(TAG, "notify app to download/upload completely");
				MsgObj msgObj = task.getMsgObj();
				if(msgObj == null){
					Log.e(TAG, "onTaskStateChanged msgObj == null");
					return;
				}
				
				// The reply is a new MsgObj that copies only the storage object of the request;
				// every other field is filled in from the task.
				MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());

	    		// Overall progress is the group's progress size plus this task's progress,
	    		// measured against the group's total file size. It is left unset when the total is
	    		// 0.
	    		if(task.getGroup().getTotalFileSize(false) != 0){
        			responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
	    		}
	    		responseMsgObj.setFileObjFiles(task.getCopyfile());
	    		responseMsgObj.setFileObjPath(task.getCopyDir());
	    		responseMsgObj.setMsgId(task.msgId);
	    		responseMsgObj.setTaskId(task.getTaskId());
	    		responseMsgObj.setFileCounter(task.getGroup().getCount());
        		responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex()+1);
        		responseMsgObj.setCurrentFileSize(task.size);
        		responseMsgObj.setCurrentFileProgress(task.getProgress());
        		responseMsgObj.setGroupId(task.getGroup().getUuid());
        		responseMsgObj.setAppName(task.getGroup().getAppName());
        		responseMsgObj.setFileIdWhenUploadedSuccessfully(task.getFileId());
        		responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
        		// Result 1 marks success. onTaskProcess uses 2 for progress and the failure paths
        		// use -1.
        		responseMsgObj.setResultCode(1);

    			// The task type chooses the reply code in responseToCloudStorageService, and the
    			// task's stored replyTo routes the answer back to the requester.
    			responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
				
				// For thumbnail type 1 the destination path is handed to the media scanner, so
				// finished files show up for media apps.
				if(task.getGroup().getThumbnailType() == 1){
        	    	folderScan(task.getDstPath(), mContext);
				}
				
			}

		}else if(newState == 6){

			// Task type 0 gets the download failure text. Every other task type gets the upload
			// failure text.
			if(task.getTaskType() == 0){
				String strNotify = mContext.getString(R.string.download_fail);
				sendToNotification(3, task, _progress, strNotify);
				broadcastToProgressInfoActivity(action_update_progress, task, _progress, strNotify);
			}else{
				String strNotify = mContext.getString(R.string.upload_fail);
				sendToNotification(3, task, _progress, strNotify);
				broadcastToProgressInfoActivity(action_update_progress, task, _progress, strNotify);
			}
			
			//notify app task download/upload error
			if(DBG) Log.d(TAG, "notify app to download/upload error");
			MsgObj msgObj = task.getMsgObj();
			if(msgObj == null){
				Log.e(TAG, "onTaskStateChanged msgObj == null");
				return;
			}
	    
			MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());

			if(task.getGroup().getTotalFileSize(false) != 0){
				responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
			}
			responseMsgObj.setFileObjFiles(task.getCopyfile());
			responseMsgObj.setFileObjPath(task.getCopyDir());
			responseMsgObj.setMsgId(task.msgId);
			responseMsgObj.setTaskId(task.getTaskId());
			responseMsgObj.setFileCounter(task.getGroup().getCount());
        	responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex()+1);
        	responseMsgObj.setCurrentFileSize(task.size);
        	responseMsgObj.setCurrentFileProgress(task.getProgress());
        	responseMsgObj.setGroupId(task.getGroup().getUuid());
        	responseMsgObj.setAppName(task.getGroup().getAppName());
        	responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
        	// The task's own error code is passed to the requester, together with result -1.
        	responseMsgObj.setErrMsg(task.errorCode);
        	responseMsgObj.setResultCode(-1);

    		responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
	    
		}else if(newState == 3){

			// State 3 updates the bar through message 1, which keeps the earlier timestamp.
			sendToNotification(1, task, _progress, _progress+"%");
        	broadcastToProgressInfoActivity(action_update_progress, task, _progress, _progress+"%");
					
        }else if(newState == 2){
        	
        	// State 2 removes the notification and broadcasts complete, like a finished group, but
        	// the reply carries the task's error code and result -1.
        	sendToNotification(2, task, _progress, _progress+"%");
    		broadcastToProgressInfoActivity(action_cmd_complete, task, _progress, _progress+"%");
        	
        	//notify app task download/upload cancel
			if(DBG) Log.d(TAG, "notify app to download/upload cancel");
			MsgObj msgObj = task.getMsgObj();
			if(msgObj == null){
				Log.e(TAG, "onTaskStateChanged msgObj == null");
				return;
			}
	    
			MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());

			Log.d(TAG, "jdoe total:"+task.getGroup().getTotalFileSize(false)+" progress:"+task.getGroup().getProgressSize() + task.getProgress());
			if(task.getGroup().getTotalFileSize(false) != 0){
				responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
			}
			responseMsgObj.setFileObjFiles(task.getCopyfile());
			responseMsgObj.setFileObjPath(task.getCopyDir());
			responseMsgObj.setMsgId(task.msgId);
			responseMsgObj.setTaskId(task.getTaskId());
			responseMsgObj.setFileCounter(task.getGroup().getCount());
        	responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex()+1);
        	responseMsgObj.setCurrentFileSize(task.size);
        	responseMsgObj.setCurrentFileProgress(task.getProgress());
        	responseMsgObj.setGroupId(task.getGroup().getUuid());
        	responseMsgObj.setAppName(task.getGroup().getAppName());
        	responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
        	responseMsgObj.setErrMsg(task.errorCode);
        	responseMsgObj.setResultCode(-1);
 
    		responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
			
        }			
	}
	
	/**
	 * Walks a directory tree and sends ACTION_MEDIA_SCANNER_SCAN_FILE for every regular file,
	 * recursing into subdirectories. For a path that is not a directory it only logs. Any
	 * exception stops the walk and is logged.
	 */
	private void folderScan(String folderPath, Context ctx) {
        try {
            Log.d(TAG, "folderPath:" + folderPath);
            File file = new File(folderPath);
            if (file.isDirectory()) {
                File[] array = file.listFiles();
                for (int i = 0; i < array.length; i++) {
                    File f = array[i];
                    if (f.isFile()) {
                        Uri data = Uri.parse("file://" + f);
                        Log.d(TAG, "data.getPath():" + data.getPath());
                        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
                    } else {
                        folderScan(f.getAbsolutePath(), ctx);
                    }
                }
            } else {
                Log.d(TAG, "file.isFile()");
                Uri data = Uri.parse("file://" + file);
                Log.d(TAG, "data.getPath():" + data.getPath());
            }
        } catch (Exception e) {
			e.printStackTrace();
            Log.e(TAG, "folderScan Exception:" + e.toString());
        }
    }
	
	@Override
	public void onResponseUnFinishTask(final CloudBase sender, final TaskInfo task, final double process){
		if(DBG) Log.d(TAG, "onResponseUnFinishTask process:" + process + " task.getTaskType():" +task.getGroup().getUuid());

		if(DBG) Log.d(TAG, "TaskId:"+task.getTaskId()+ " StorageType:" + task.getStorageType() + " FileName:" +task.getFileName());

		if(DBG) Log.d(TAG, "speed:"+ task.getSpeed());

		int _progress = 0;
		if(task.size != 0){
			_progress = (int)(process*100 / task.size);
		}
		
		if(task.getStatus() == 6){
			
			if(task.getTaskType() == 0){
				broadcastToProgressInfoActivity(action_responseUnFinishTask, task, _progress, mContext.getString(R.string.download_fail));
			}else{
				broadcastToProgressInfoActivity(action_responseUnFinishTask, task, _progress, mContext.getString(R.string.upload_fail));
			}
			
		}else{
			broadcastToProgressInfoActivity(action_responseUnFinishTask, task, _progress, _progress+"%");	
		}
		
	}
	
	@Override
	public void onResponseQueryUnFinishTask(final CloudBase sender, final MsgObj msgObj, final Messenger replyTo){
		if(DBG) Log.d(TAG, "onResponseQueryUnFinishTask");

		final int what = 130;
	
		Message message=Message.obtain(null, what, msgObj);
		message.replyTo = replyTo;
			if(mCloudStorageServiceHandler != null){
				mCloudStorageServiceHandler.sendMessage(message);
			}else{
				if(DBG) Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
			}
	}
	
	@Override
	public void onResponseUpdateNotificationBar(final CloudBase sender, final TaskInfo task, final double process){
		if(DBG) Log.d(TAG, "onResponseUpdateNotificationBar process:" + process + " task.getTaskType():" +task.getGroup().getUuid());

		if(DBG) Log.d(TAG, "TaskId:"+task.getTaskId()+ " StorageType:" + task.getStorageType() + " FileName:" +task.getFileName());

		if(DBG) Log.d(TAG, "speed:"+ task.getSpeed());

		int _progress = 0;
		if(task.size != 0){
			_progress = (int)(process*100 / task.size);
		}
		
		if(task.getStatus() == 6){
			
			if(task.getTaskType() == 0){
				sendToNotification(3, task, _progress, mContext.getString(R.string.download_fail));
			}else{
				sendToNotification(3, task, _progress, mContext.getString(R.string.upload_fail));
			}
			
		}else{
			sendToNotification(1, task, _progress, _progress+"%");
		}
		
	}

	@Override
	public void onTaskProcess(final CloudBase sender, final TaskInfo task, double total, final double process){
		if(task.getGroup() == null){
			return ;
		}
		
		int _progress = 0;
		if(task.size != 0){
			_progress = (int)(process * 100 / task.size);
		}
		
		if(_progress >= 100){
			return;
		}
		
		sendToNotification(1, task, _progress, _progress+"%");
    	broadcastToProgressInfoActivity(action_update_progress, task, _progress, _progress+"%");

		MsgObj msgObj = task.getMsgObj();
		if(msgObj == null){
			Log.e(TAG, "onTaskProcess msgObj == null");
			return;
		}

		MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());

		if(task.getGroup().getTotalFileSize(false) != 0){
			// Uses the process argument rather than task.getProgress, so the reply matches the
			// value that was just reported.
			responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+process, task.getGroup().getTotalFileSize(false));
		}
		responseMsgObj.setFileObjFiles(task.getCopyfile());
		responseMsgObj.setFileObjPath(task.getCopyDir());
		responseMsgObj.setMsgId(task.msgId);
		responseMsgObj.setTaskId(task.getTaskId());
		responseMsgObj.setFileCounter(task.getGroup().getCount());
    	responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex()+1);
    	responseMsgObj.setCurrentFileSize(task.size);
    	responseMsgObj.setCurrentFileProgress(process);
    	responseMsgObj.setGroupId(task.getGroup().getUuid());
    	responseMsgObj.setAppName(task.getGroup().getAppName());
    	responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
    	// Result 2 marks an intermediate progress reply. Success is 1 and failure is -1.
    	responseMsgObj.setResultCode(2);

		responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());

	}
	
	@Override
	public void onAddTaskError(final CloudBase sender, MsgObj msgObj, final Messenger replyTo, int taskType, final int errorCode, final String errorString){
		if(DBG) Log.d(TAG, "onAddTaskError taskType:"+taskType+" errorCode:"+errorCode+" errorString:"+errorString);
		if(msgObj == null || replyTo == null){
			Log.e(TAG, "onAddTaskError msgObj is"+msgObj);
			Log.e(TAG, "onAddTaskError replyTo is"+replyTo);
			return;
		}
		
		//notify app that the task could not be added
		msgObj.setErrMsg(errorCode);
		msgObj.setResultCode(-1);

		responseToCloudStorageService(msgObj, taskType, replyTo);
	
	}
	
	/**
	 * Posts a reply to the service handler: what 108 for task type 1, and 109 for any other type,
	 * including 0. The MsgObj goes in obj and replyTo is attached, so the service can forward it
	 * to the requester.
	 */
	private void responseToCloudStorageService(MsgObj obj, int taskType, Messenger replyTo){

		int what = -1;
		if(taskType == 1){
			what = 108;
		}else{
			what = 109;
		}
		
		if(DBG) Log.d(TAG, "responseToCloudStorageService what:"+what);
		Message message=Message.obtain(null, what, obj);
		message.replyTo = replyTo;
			if(mCloudStorageServiceHandler != null){
				mCloudStorageServiceHandler.sendMessage(message);
			}else{
				if(DBG) Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
			}
	}
	
	/**
	 * Actions of the outgoing progress broadcasts. Receivers must hold
	 * ConstantValue.BROADCAST_PERMISSION to get them.
	 */
	private static final String action_update_progress = "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress";
	private static final String action_responseUnFinishTask = "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask";
	private static final String action_cmd_complete = "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete";

	/**
	 * Groups whose isShowNotificationBar is true get no broadcast. For the rest, the complete
	 * action is always sent, and other actions only while the begin command has set the flag.
	 */
	public void broadcastToProgressInfoActivity(String action, TaskInfo task, int progress, String description) {
		if(task.getGroup().isShowNotificationBar()){
			return;
		}

		if(isBroadcastToProgressInfoActivity || action_cmd_complete.equals(action)) {
				
				if(isDisplaySpeedForHomecloud){
					if(task.getStorageType() == 6) {
						description = description + " " +"("+task.getSpeed()+"KB/s)";
					}
				}
				if(DBG) Log.d(TAG, "broadcastToProgressInfoActivity display description:"+description);
				
				Intent intent = new Intent();
				intent.setAction(action);
				intent.putExtra("taskId", task.getTaskId());
				intent.putExtra("type", task.getStorageType());
				intent.putExtra("progress",progress);
				intent.putExtra("fileName", task.getFileName());
				intent.putExtra("status", task.getStatus());
				intent.putExtra("description", description);
				intent.putExtra("groupId", task.getGroup().getUuid());
				// The application name from CloudFactory wins. The name stored in the group is
				// used only when the factory returns null.
				String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
				if(appName == null){
					intent.putExtra("app_name", task.getGroup().getAppName());
				}else{
					intent.putExtra("app_name", appName);
				}
				intent.putExtra("tasktype", task.getTaskType());

				mContext.sendBroadcast(intent, ConstantValue.BROADCAST_PERMISSION);
		}
	}
	
	/**
	 * Same group gate as the broadcast. It packs the task's fields into a Bundle and posts them to
	 * the notification handler, with the action as what, so building and posting happen on the
	 * handler's looper.
	 */
	public void sendToNotification(int action, TaskInfo task, int progress, String description){
		
		if(task.getGroup().isShowNotificationBar()){
			return;
		}

		Message msg = handler.obtainMessage();
        msg.what = action;
        Bundle b = new Bundle();
        b.putString("taskId", task.getTaskId());
        b.putInt("type", task.getStorageType());
        b.putInt("progress", progress);
        b.putString("fileName", task.getFileName());
        b.putInt("tasktype", task.getTaskType());
        b.putInt("status", task.getStatus());
        b.putString("description", description);
    	b.putString("groupId", task.getGroup().getUuid());
    	b.putInt("file_counter", task.getGroup().getCount());
    	// current_file is 1-based: progress index 0 is shown as file 1.
    	b.putInt("current_file", task.getGroup().getProgressIndex()+1);
    	// netType, together with the storage type, decides which notification id the handler uses.
    	b.putInt("netType", task.getGroup().getNetType());
    	String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
    	if(appName == null){
    		b.putString("app_name", task.getGroup().getAppName());
    	}else{
    		b.putString("app_name", appName);
    	}
    	b.putLong("speed", task.getSpeed());
                    
        msg.setData(b);
        msg.sendToTarget();
	}
	
	// what: 0/1 = update progress, 2 = remove notification, 3 = error
	private Handler handler = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg)  
        {
            Bundle b = msg.getData();
            int type = b.getInt("type");
            int progress = b.getInt("progress");
            String fileName = b.getString("fileName");
            int taskType = b.getInt("tasktype");
            String description = b.getString("description");
            String appName = b.getString("app_name");
            long speed = b.getLong("speed");
            final int netType = b.getInt("netType");
            // One id per storage type and net type, so all tasks sharing them update the same
            // notification entry.
            int id = CloudFactory.getNotificationId(type, netType);
            
            if(isDisplaySpeedForHomecloud){
				if(type == 6) {
					description = description + " " +"("+speed+"KB/s)";
				}
            }
            
            Intent intent = new Intent(mContext,ProgressInfoActivity.class);
            // A unique action makes each intent differ under filterEquals, so getActivity with
            // request code 0 and flags 0 creates a new PendingIntent instead of returning an
            // earlier one.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
            // NEW_TASK is needed because the activity is started from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        	
            // Task type 1 uses the upload-to text. Any other type uses the download-from text, in
            // both cases followed by the cloud name and the application name.
            if(taskType == 1){
            	builder.setContentTitle(fileName)
           		.setContentText(mContext.getResources().getString(R.string.dumuploadto)+" "+CloudFactory.getCloudStorageName(mContext, type)+" ("+appName+")")
           		.setContentInfo(description)
           		.setSmallIcon(CloudFactory.getSmallIcon(type))
           		.setContentIntent(pIntent);
            }else{
            	builder.setContentTitle(fileName)
           		.setContentText(mContext.getResources().getString(R.string.dumdownloadfrom)+" "+CloudFactory.getCloudStorageName(mContext, type)+" ("+appName+")")
           		.setContentInfo(description)
           		.setSmallIcon(CloudFactory.getSmallIcon(type))
           		.setContentIntent(pIntent);
            }
            
            Notification mNotification;
            switch(msg.what) {
	            case 0:
					if(isUpdateNotification){
		                // Message 0 also sets the timestamp to now, while message 1 keeps whatever
		                // time the shared builder held.
		                builder.setProgress(100, progress, false)
		                .setWhen(System.currentTimeMillis());
						mNotification = builder.build();
						// Keeps the entry from being removed by clear-all. The assignment replaces
						// any flags that build() had set.
						mNotification.flags = Notification.FLAG_NO_CLEAR;
						notificationManager.notify(id, mNotification);
					}
					break;
	            case 1:
					if(isUpdateNotification){
						// Above 100 the old entry is cancelled first, so the notification is
						// posted anew rather than updated in place.
						if(progress > 100){
							notificationManager.cancel(id);
						}
		                builder.setProgress(100, progress, false);
						mNotification = builder.build();
						mNotification.flags = Notification.FLAG_NO_CLEAR;
						notificationManager.notify(id, mNotification);
					}
					break;
				case 2:
					// Cancels regardless of isUpdateNotification, so the removal messages sent by
					// destroy still take effect.
					notificationManager.cancel(id);
				 	break;
				case 3:
					if(isUpdateNotification){
						// No setProgress here: the error text is shown with whatever progress bar
						// the shared builder kept from the previous message.
						mNotification = builder.build();
						mNotification.flags = Notification.FLAG_NO_CLEAR;
						notificationManager.notify(id, mNotification);
					}
					break;
				default:
					break;
            }
        }  
    };
    
    /**
     * Tells every cloud that a network came up, so each can decide what to do with its pending
     * tasks.
     */
    private void onNetworkConnection(){
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			CloudBase cloudBase = cloudList.get(i);
			cloudBase.onNetworkConnection();
		}
    }
    
    /**
     * UNKNOWN until a broadcast finds Wi-Fi or mobile connected. It is reset to UNKNOWN when
     * neither is connected, so the next connection is reported again.
     */
    private NetworkInfo.State oldState = NetworkInfo.State.UNKNOWN;
    /**
     * Wi-Fi and mobile states seen by the previous broadcast, used to spot one network dropping
     * while the other stays up.
     */
    private NetworkInfo.State hisWifiState = NetworkInfo.State.UNKNOWN;
    private NetworkInfo.State hisMobileState = NetworkInfo.State.UNKNOWN;
    
    /**
     * Calls onNetworkConnection on a change from no network to some network. It also calls it when
     * Wi-Fi or mobile goes from CONNECTED to DISCONNECTED while the other is still connected. For
     * example, with both up, a Wi-Fi drop skips the first check, because oldState is already
     * CONNECTED, and fires the second one.
     */
    private BroadcastReceiver mNetworkConnectionChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager != null) {
					NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
					NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(wifiNetworkInfo != null){
						wifiState = wifiNetworkInfo.getState();
					}
					NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
					NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if(mobileNetworkInfo != null){
						mobileState = mobileNetworkInfo.getState();
					}

					Log.d(TAG, "onReceive wifiState:"+wifiState+", mobileState:"+mobileState+", oldState:"+oldState);
					if((NetworkInfo.State.CONNECTED == wifiState) || (NetworkInfo.State.CONNECTED == mobileState)){
						if(NetworkInfo.State.CONNECTED != oldState){
							oldState = NetworkInfo.State.CONNECTED;
							onNetworkConnection();
						}
						// one of two networks dropped while the other is still connected
						if((hisWifiState == NetworkInfo.State.CONNECTED && wifiState == NetworkInfo.State.DISCONNECTED) ||
							(hisMobileState == NetworkInfo.State.CONNECTED && mobileState == NetworkInfo.State.DISCONNECTED)){
							oldState = NetworkInfo.State.CONNECTED;
							onNetworkConnection();
						}
					} else {
						oldState = NetworkInfo.State.UNKNOWN;
					}
					// Stored only after both checks, so they compare against the state of the
					// previous broadcast.
					hisWifiState = wifiState;
					hisMobileState = mobileState;
				}
			}
    };
    
    /**
     * On eject or unmount it collects the affected volume paths and gives each cloud the list, so
     * tasks on those volumes can be handled. Mount events are only logged.
     */
    public BroadcastReceiver mSdcardChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(DBG) Log.d(TAG, "mSdcardReceiver intent.getAction():" + intent.getAction());
	        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
				ArrayList<String> mRemovedSdcardList = new ArrayList<String>();
				try {
					// If reading the path throws, the list stays empty, but the clouds below are
					// still called with it.
					String path = StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME));
					if(DBG) Log.d(TAG, "get ACTION_MEDIA_EJECT path:"+path);
					mRemovedSdcardList.add(path);
				} catch (Exception e) {
					Log.e(TAG, "ACTION_MEDIA_EJECT isRemoveGroup exception:"+e.toString());
				}
				
				ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
				for(int i=0; i<cloudList.size(); i++){
					CloudBase cloudBase = cloudList.get(i);
					cloudBase.onSdcardRemoved(mContext, mRemovedSdcardList);
				}
				
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				ArrayList<String> mRemovedSdcardList = new ArrayList<String>();
				try {
					if(DBG) Log.d(TAG, "get ACTION_MEDIA_UNMOUNTED path:"+StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME))); 
					StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

					if(mStorageManager != null) {
						// On unmount every volume that is not in the MEDIA_MOUNTED state is
						// reported, not only the one named in the intent. The intent's path is
						// used only when no volume list is available.
						Object[] storageVolume = StorageManagerHelper.getVolumeList(mStorageManager);

						if(storageVolume == null || storageVolume.length <= 0) {
							String path = StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME));
							Log.d(TAG, "storageVolume == null || storageVolume.length == 0, unmounted path:"+path);
							mRemovedSdcardList.add(path);
						} else {
							for(int i=0 ; i < storageVolume.length ; i++) {
								if(DBG) Log.d(TAG, "storageVolume[i]:" + storageVolume[i]);

								String storageVolumePath = StorageVolumeHelper.getPath(storageVolume[i]);

								if(storageVolumePath != null) {
									// Compares the state string of each volume path, so a volume
									// reporting any other state, such as unmounted or removed, is
									// added to the list.
									if( StorageManagerHelper.getVolumeState(mStorageManager, storageVolumePath).equals(android.os.Environment.MEDIA_MOUNTED)){
										if(DBG) Log.d(TAG, storageVolumePath + " is mounted");
									} else {
										if(DBG) Log.d(TAG, storageVolumePath + " is unmounted");
										mRemovedSdcardList.add(storageVolumePath);
									}
								} else{
									Log.e(TAG, "StorageVolumeHelper.getPath not found");
								}

							}
						}
					}

				} catch(Exception e) {
					Log.e(TAG, "ACTION_MEDIA_UNMOUNTED isRemoveGroup exception:"+e.toString());
				}
				
				// Called even when collecting paths failed, in which case each cloud gets an empty
				// or partial list.
				ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
				for(int i=0; i<cloudList.size(); i++){
					CloudBase cloudBase = cloudList.get(i);
					cloudBase.onSdcardRemoved(mContext, mRemovedSdcardList);
				}
				
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				if(DBG) Log.d(TAG, "get ACTION_MEDIA_MOUNTED"); 

			}
		}
	};

    //broadcast
	private void registereBroadCastReceiver(){
		// Command actions come from the progress screen. Senders need
		// ConstantValue.BROADCAST_PERMISSION, so other apps cannot drive cancel, pause or resume
		// without it.
		IntentFilter ifUpdateState = new IntentFilter();
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop");
        ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask");
        mContext.registerReceiver(mCommandReceiver, ifUpdateState, ConstantValue.BROADCAST_PERMISSION, null);
        
        ifUpdateState = new IntentFilter();
        // Connectivity broadcasts feed mNetworkConnectionChangeReceiver, which keeps its own state
        // across them.
        ifUpdateState.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkConnectionChangeReceiver, ifUpdateState);
        
        ifUpdateState = new IntentFilter();
        ifUpdateState.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ifUpdateState.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        ifUpdateState.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file data URI, and a filter without the file scheme would not
        // match them.
        ifUpdateState.addDataScheme("file");
        mContext.registerReceiver(mSdcardChangeReceiver, ifUpdateState);
		
	}
	
	private void unregistereBroadCastReceiver(){
		// Must mirror registereBroadCastReceiver. Unregistering a receiver that is not registered
		// throws, which destroy catches and logs.
		mContext.unregisterReceiver(mCommandReceiver);
		mContext.unregisterReceiver(mNetworkConnectionChangeReceiver);
		mContext.unregisterReceiver(mSdcardChangeReceiver);
	}
	
	/**
	 * Maps the progress screen's commands onto the cloud of the given type. compareTo == 0 acts as
	 * an equality test on the action. A missing type extra becomes -1.
	 */
	private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			Log.d(TAG, "mCommandReceiver act:"+act);
			if( 0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel")) {
				String taskId = intent.getStringExtra("taskId");
				int type = intent.getIntExtra("type", -1);
				String groupId = intent.getStringExtra("groupId");
				onCancel(taskId, groupId, type);
			} else if (0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause")) {
				String taskId = intent.getStringExtra("taskId");
				int type = intent.getIntExtra("type", -1);
				onPause(taskId, type);		
			} else if (0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume")) {
				String taskId = intent.getStringExtra("taskId");
				int type = intent.getIntExtra("type", -1);
				onResume(taskId, type);		
			} else if (0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin")) {
				// From now on, progress broadcasts are sent, not only complete ones.
				isBroadcastToProgressInfoActivity = true;
			} else if (0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop")) {
				isBroadcastToProgressInfoActivity = false;
			} else if (0 == act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask")) {
				getUnfinishTask();
			}

		}
	};

	/**
	 * Asks every cloud to report its unfinished tasks.
	 */
	private void getUnfinishTask(){
		Log.d(TAG, "getUnfinishTask");
		
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for(int i=0; i<cloudList.size(); i++){
			CloudBase cloudBase = cloudList.get(i);
			cloudBase.onGetUnfinishTask(mContext);
		}
	}
	
	/**
	 * Forwards the original message to the cloud of the requested storage type. Missing data or an
	 * unknown type is only logged, and no reply is sent.
	 */
	public void queryUnfinishTask(Message msg){
		Log.d(TAG, "queryUnfinishTask");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "queryUnfinishTask msgObj == null");
			return;
		}
		MsgObj.StorageObj storageObj = msgObj.getStorageObj();
		if (storageObj == null) {
			Log.e(TAG, "queryUnfinishTask storageObj == null");
			return;
		}
		int storageType = storageObj.getStorageType();
		Log.d(TAG, "queryUnfinishTask storageType:"+storageType);
		
		CloudBase cloudBase = CloudFactory.getCloud(storageType);
		if(cloudBase != null){
			cloudBase.onQueryUnfinishTask(mContext, msg);
		}else{
			Log.e(TAG, "queryUnfinishTask cloudBase == null");
		}
		
	}
	
	/**
	 * A task id is used directly. Without one, the msgId is resolved through the cloud to a task,
	 * which is then cancelled by its id; if no task matches, the cloud cancels by msgId instead.
	 * When neither id is present, nothing happens.
	 */
	public void cancel(Message msg){
		Log.d(TAG, "cancel");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "cancel msgObj == null");
			return;
		}

		int storageType = msgObj.getStorageObj().getStorageType();
		String taskId = msgObj.getTaskId();
		String groupId = msgObj.getGroupId();

		if(taskId != null){
			if(DBG) Log.d(TAG, "cancel taskId:"+taskId+" storageType:"+storageType);
			onCancel(taskId, groupId, storageType);
		}else{
			
			String msgId = msgObj.getMsgId();
			if(DBG) Log.d(TAG, "cancel msgId:"+msgId+" storageType:"+storageType);
			if(msgId != null){
				CloudBase mCloudBase = CloudFactory.getCloud(storageType);
				if(mCloudBase != null){
					// Looks up the task that the cloud has stored for this message id, so the
					// cancel can target it by its task id.
					TaskInfo taskInfo = mCloudBase.getTaskId(mContext, msgId);
					if(taskInfo != null){
						if(DBG) Log.d(TAG, "cancel taskId:"+taskId+" taskInfo.getGroup().getUuid():"+taskInfo.getGroup().getUuid());
						onCancel(taskInfo.taskId, taskInfo.getGroup().getUuid(), storageType);
					}else{
						if(DBG) Log.d(TAG, "cancel taskInfo == null");
						mCloudBase.cancelTaskByMsgId(msgId);
					}
				}else{
					if(DBG) Log.d(TAG, "CloudHandler Type = "+storageType+" , is null");
				}
			}else{
				if(DBG) Log.d(TAG, "cancel msgId == null");
			}
		}
	}

	/**
	 * Only the task id is handed to the cloud. An unknown storage type makes the cancel do
	 * nothing.
	 */
	private void onCancel(String taskId, String groupId, int storageType){
		CloudBase mCloudBase = CloudFactory.getCloud(storageType);
		if(mCloudBase != null){
			mCloudBase.cancel(taskId);    
		}
	}

	/**
	 * Pauses the task by id on the matching cloud; nothing happens when no cloud exists for the
	 * type.
	 */
	private void onPause(String taskId, int storageType){
		CloudBase mCloudBase = CloudFactory.getCloud(storageType);
		if(mCloudBase != null){
			mCloudBase.pause(taskId);    
		}
	}

	/**
	 * Resumes the task by id on the matching cloud; nothing happens when no cloud exists for the
	 * type.
	 */
	private void onResume(String taskId, int storageType){
		CloudBase mCloudBase = CloudFactory.getCloud(storageType);
		if(mCloudBase != null){
			mCloudBase.resume(taskId);    
		}
	}
}
