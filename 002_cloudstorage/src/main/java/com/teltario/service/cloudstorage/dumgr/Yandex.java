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

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FileNotModifiedException;
import com.yandex.disk.client.exceptions.FileTooBigServerException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.RequestInterruptedException;
import com.yandex.disk.client.exceptions.ServerException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavIOException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavSharingForbiddenException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Yandex extends CloudBase {
	/**
	 * Mirrors MgrLog.DBG; when false, every verbose Log.d block guarded by it is skipped and only
	 * the unguarded logs remain.
	 */
	private static final boolean DBG = MgrLog.DBG;
	private static final String TAG = "Yandex.java";
	/**
	 * Message ids passed to cancelTaskByMsgId. download checks this list before and after
	 * expanding remote files and again in onPostExecute, so a request cancelled while it is being
	 * prepared never enters the queues. It is a synchronized list because cancelTaskByMsgId and
	 * the add-task worker thread can touch it at the same time.
	 */
	private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Task record for one file or folder, extending TaskInfo with the local parent path used to
	 * pass remote folder paths to upload children, a flag for downloads served from the local
	 * cache, and an upload URL that is saved with progress in the task_upload_url column.
	 */
	final class YandexTaskInfo extends TaskInfo implements Cloneable {
		/**
		 * Local parent directory of an upload source; updateDirectory compares it with a finished
		 * folder task's srcPath to find that folder's children.
		 */
		private String parentPath = null;
		/**
		 * Set by executeDownLoadTask when the file is copied from the local cache instead of
		 * fetched; pause clears it on the replacement clone.
		 */
		private boolean cached = false;
		private String uploadUrl = null;

		@Override
		public void setTaskId(String taskId){
			this.taskId = taskId;
		}
		
		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}

		/**
		 * The storage type comes from the enclosing Yandex instance, so every record built here
		 * carries this provider's cloud type.
		 */
		public YandexTaskInfo(int taskType, TaskInfoGroup group) {
			super(taskType, Yandex.this.getCloudType(), group);
		}

		/**
		 * Builds the copy field by field through the constructor, so the group reference and task
		 * type carry over and the progress and status stay as they were. pause uses it to swap a
		 * stopped download's record inside its group.
		 */
		@Override
		protected Object clone() {
			YandexTaskInfo newTaskInfo = new YandexTaskInfo(this.getTaskType(),
					this.getGroup());
			newTaskInfo.taskId = this.taskId;
			newTaskInfo.fileName = this.fileName;
			newTaskInfo.srcPath = this.srcPath;
			newTaskInfo.tmpPath = this.tmpPath;
			newTaskInfo.dstPath = this.dstPath;
			newTaskInfo.progress = this.progress;
			newTaskInfo.size = this.size;
			newTaskInfo.isDirectory = this.isDirectory;
			newTaskInfo.lastModifidTime = this.lastModifidTime;
			newTaskInfo.status = this.status;
			newTaskInfo.errorMsg = this.errorMsg;
			newTaskInfo.parentPath = this.parentPath;
			newTaskInfo.fileId = this.fileId;
			newTaskInfo.cached = this.cached;
			
			// These remaining fields are object references shared with the source record, not deep
			// copies, so a rename applied to a copyfile entry is seen through both records.
			newTaskInfo.msgObj = msgObj;
			newTaskInfo.replyto = replyto;
			newTaskInfo.copyDir = copyDir;
			newTaskInfo.copyfile = copyfile;
			newTaskInfo.msgId = msgId;
			newTaskInfo.uploadUrl = uploadUrl;

			
			return newTaskInfo;
		}

	}

	/**
	 * Group of tasks created from one request. It carries the account token that every transfer in
	 * the group uses to build Credentials. The token is stored in the group_token column, and
	 * readTaskGroupFromDB discards a stored group that has no token.
	 */
	final class YandexTaskInfoGroup extends TaskInfoGroup {
		public YandexTaskInfoGroup(Context context, String uuid, String token) {
			super(context, Yandex.this.getCloudType(), uuid);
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

	/**
	 * Runtime wrapper around one task record. It holds the AsyncTask handles currently working on
	 * that record so that cancel and pause can stop them, and it funnels every status change
	 * through setStatus.
	 */
	class YandexIOTask {
		Context context;
		YandexTaskInfo taskInfo;
		/**
		 * Each handle is assigned when its AsyncTask is created and set back to null in that
		 * task's onPostExecute or by cancel and pause; a non-null value means the step may still
		 * be in flight.
		 */
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> uploadOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;
		AsyncTask<Void, Long, Boolean> executeDownloadOperation;

		YandexIOTask(Context context, YandexTaskInfo taskInfo) {
			this.context = context;
			this.taskInfo = taskInfo;
		}

		/**
		 * The cast holds because every group in this class is created as a YandexTaskInfoGroup,
		 * either in upload, in download or in readTaskGroupFromDB.
		 */
		public YandexTaskInfoGroup getGroup() {
			return (YandexTaskInfoGroup) (YandexTaskInfoGroup) taskInfo.getGroup();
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
		 * Records a status on the task record, persists it and optionally notifies clients. A task
		 * that is already cancelled keeps its status, so a late completion cannot overwrite the
		 * cancellation. When the value is unchanged, only status 3 is sent again, which lets
		 * callers re-announce a paused task.
		 */
		void setStatus(final int newState, boolean sendCallback) {
			if (DBG) {
				Log.d(TAG, "----- [YandexIOTask] setStatus start ------");
				Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
				Log.d(TAG, "  last status = " + taskInfo.getStatus());
				Log.d(TAG, "  new  status = " + newState);
				Log.d(TAG, "----- [YandexIOTask] setStatus end ------");
			}

			// This check runs before the comparison, so once the status is 2, a later setStatus(5)
			// from a finishing copy or move is neither stored nor reported.
			if (isCancel()) {
				return;
			}

			if (taskInfo.getStatus() != newState) {
				taskInfo.setStatus(newState);
				// The single-thread add-task executor orders this write after any writeTaskToDB
				// queued earlier for the same group. updateTaskStatus reads taskInfo.status when
				// it runs rather than newState, so if the status changes twice before it runs,
				// both queued writes store the newer value.
				mAddTaskExecutor.execute(new Runnable() {
					public void run() {
						updateTaskStatus(YandexIOTask.this, newState);
					}
				});

				if (sendCallback) {
					sendOnTaskStateChanged(taskInfo, newState);
				}
			} else {
				// Same status again: only status 3 is re-sent. initDb, upload and download call
				// setStatus(3, true) on a task that is already paused so that clients learn its
				// state again.
				if (taskInfo.getStatus() == 3) {
					if (sendCallback) {
						sendOnTaskStateChanged(taskInfo, newState);
					}
				}
			}
		}

		/**
		 * Status 2 is the value that cancel() writes; setStatus, the AsyncTask callbacks and
		 * readTaskFromDB all test for it.
		 */
		boolean isCancel() {
			return taskInfo.getStatus() == 2;
		}

		/**
		 * Status 3 is the value that pause() writes; progress listeners treat it like cancellation
		 * and stop the transfer.
		 */
		boolean isPause() {
			return taskInfo.getStatus() == 3;
		}

		boolean isRunning() {
			return taskInfo.isRunning();
		}

		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}

		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}

		/**
		 * Stops whichever AsyncTasks belong to this task type and then sets status 2, even when
		 * nothing was running. cancel(true) interrupts the worker, and because AsyncTask then
		 * calls onCancelled instead of onPostExecute, the handles are cleared here rather than in
		 * those callbacks.
		 */
		void cancel() {
			if (DBG) {
				Log.d(TAG, "----- [YandexIOTask] cancel start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [YandexIOTask] cancel end ------");
			}

			if (isRunning()) {
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation!=null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}

					if (downloadOperation!=null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
										
					if (executeDownloadOperation!=null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else {
					if (isUpLoadTask()) {
						if (uploadOperation!= null) {
							uploadOperation.cancel(true);
							uploadOperation = null;
						}
					}
				}
			}
			setStatus(2, true);
		}

		/**
		 * Same shutdown as cancel, but it only acts when the task is running or its status is
		 * still 0, and it ends in status 3. Any other task is left untouched, so pausing a
		 * finished or failed task does nothing.
		 */
		void pause() {
			if (DBG) {
				Log.d(TAG, "----- [YandexIOTask] pause start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  progress = " + taskInfo.getProgress());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [YandexIOTask] pause end ------");
			}

			if (isRunning() || taskInfo.getStatus() == 0) {
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation!=null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					
					if (downloadOperation!=null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					
					if (copyOperation!=null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
										
				} else {
					if (isUpLoadTask()) {
						if (uploadOperation!= null) {
							uploadOperation.cancel(true);
							uploadOperation = null;
						}
					}
				}

				setStatus(3, true);
			}
		}

		/**
		 * Only marks the record with status 4. It starts no work; Yandex.resume calls executeTask
		 * right after this call for the active task.
		 */
		void resume() {
			if (DBG) {
				Log.d(TAG, "----- [YandexIOTask] resume start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [YandexIOTask] resume end ------");
			}

			if (isCancel()) {
				return;
			}

			setStatus(4, true);
		}

	}

	/**
	 * Groups that may run on any network. The group at index 0 is the one whose current task is
	 * picked when a new task has to be started.
	 */
	private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
	/**
	 * Groups whose net type is 1. executeTask runs their tasks only while DownloadAndUploadManager
	 * reports Wi-Fi connected.
	 */
	private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
	/**
	 * The single task being executed or waiting to be executed. Completion, removal and control
	 * paths replace it, and it is null only when both lists are empty.
	 */
	private YandexIOTask mCurTask;
	/**
	 * Serializes request expansion, the initial database load and every database write, so these
	 * run in submission order on one background thread.
	 */
	private ExecutorService mAddTaskExecutor;
	/**
	 * Runs the upload, download, hash, move and copy AsyncTasks one at a time, so transfers never
	 * overlap.
	 */
	private ExecutorService mIOTaskExecutor;
	/**
	 * Last context handed to initDb, upload or download; the transfer code uses it to create
	 * TransportClient instances.
	 */
	private Context mContext = null;

	/**
	 * Page size for folder listings in childList; a page that comes back with exactly this many
	 * items moves the read offset on by the same amount.
	 */
	private static final int ITEMS_PER_REQUEST = 200;
	/**
	 * A destination equal to this root path is joined without an extra slash: "/" plus "a.txt"
	 * gives "/a.txt", while "/docs" plus "a.txt" gives "/docs/a.txt".
	 */
	private static final String ROOT = "/";
	/**
	 * Created once by initDb. Every read, insert, update and delete helper below checks it for
	 * null and does nothing before it exists.
	 */
	private DBProvider mDBProvider;

	public Yandex() {
		super(false, false);
        
		// Both executors are single-threaded, so the tasks submitted to each run strictly one
		// after another in submission order.
		mAddTaskExecutor = Executors.newSingleThreadExecutor();
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int getCloudType() {
		return 9;
	}

	/**
	 * Only records the id. The cancellation takes effect when a download request with this msgId
	 * reaches one of the canceList checks; the upload path does not consult this list.
	 */
	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d(TAG,"addCancelList msgId:" + msgId);
		canceList.add(msgId);
	}
	
	/**
	 * Looks only at the current task of each group, the general list first and then the Wi-Fi
	 * list, and returns the first record whose msgId equals the given one, or null. msgId must not
	 * be null, because equals is called on it.
	 */
	@Override
	TaskInfo getTaskId(Context context, String msgId)
	{
		YandexTaskInfo mCurTaskInfo;
		TaskInfoGroup curTaskInfoGroup;
		
		if (mTaskInfoGroupsList!=null) {
			if (DBG) Log.d(TAG,"getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
			for (int i=0; i < mTaskInfoGroupsList.size() ; i++) {
				curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
				if (DBG) Log.d(TAG,"getTaskId fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
				
				if (DBG) Log.d(TAG,"msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
				if (msgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}
		
		if (mOnlyWifiGroupsList!=null) {
			if (DBG) Log.d(TAG,"getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
			for (int i=0; i < mOnlyWifiGroupsList.size() ; i++) {
				curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
				if (DBG) Log.d(TAG,"getTaskId fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
				
				if (DBG) Log.d(TAG,"msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
				if (msgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reports the current task of every queued group, with its saved progress, through
	 * sendOnResponseUnFinishTask, covering the general list and then the Wi-Fi list.
	 */
	@Override
	void onGetUnfinishTask(Context context) {
		YandexTaskInfo mCurTaskInfo;
		TaskInfoGroup curTaskInfoGroup;
		
		if (mTaskInfoGroupsList!=null) {
			if (DBG) Log.d(TAG,"onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
			for (int i=0; i < mTaskInfoGroupsList.size() ; i++) {
				curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
				
				if (DBG) Log.d(TAG,"onGetUnfinishTask mCurTaskInfo.fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
			}
		}
		
		if (mOnlyWifiGroupsList!=null) {
			if (DBG) Log.d(TAG,"onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
			for (int i=0; i < mOnlyWifiGroupsList.size() ; i++) {
				curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
				
				if (DBG) Log.d(TAG,"onGetUnfinishTask mCurTaskInfo.fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
			}
		}
		
		return;
	}

	/**
	 * Replies with one UnFinishTaskObj for each queued group's current task. A reply is sent even
	 * when both lists are empty, in which case the msgObj goes back without a task array.
	 */
	@Override
	void onQueryUnfinishTask(Context context, Message msg) {
		YandexTaskInfo mCurTaskInfo;
		TaskInfoGroup curTaskInfoGroup;
		
		Bundle resultData = msg.getData();
		resultData.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj) resultData.getParcelable("bundle_key_msgobj");
		if (msgObj == null) {
			Log.e(TAG, "onQueryUnfinishTask msgObj == null");
			return;
		}
		
		// Both sizes are captured up front so that the Wi-Fi entries can be placed after the
		// general ones: with 2 general groups and 1 Wi-Fi group, the array has length 3, and the
		// Wi-Fi group lands at index 0 + 2 = 2.
		final int taskInfoLen = mTaskInfoGroupsList.size();
		final int onlyWifiLen = mOnlyWifiGroupsList.size();
		final int len = taskInfoLen + onlyWifiLen;
				
		if (len > 0) {
			
			if (DBG) Log.d(TAG, "onQueryUnfinishTask len:" + len);
			MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
			
			for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
				curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo) curTaskInfoGroup.currentTask();
				
				if (DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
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
			
			for (int i=0 ; i<mOnlyWifiGroupsList.size() ; i++) {
				curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				mCurTaskInfo = (YandexTaskInfo) curTaskInfoGroup.currentTask();
				
				if (DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" +mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
				unFinishTasks[i+taskInfoLen] = new MsgObj.UnFinishTaskObj();
				unFinishTasks[i+taskInfoLen].setStorageType(mCurTaskInfo.storageType);
				unFinishTasks[i+taskInfoLen].setNetType(mCurTaskInfo.getGroup().getNetType());
				unFinishTasks[i+taskInfoLen].setTaskId(mCurTaskInfo.taskId);
				unFinishTasks[i+taskInfoLen].setFileName(mCurTaskInfo.fileName);
				unFinishTasks[i+taskInfoLen].setSrcPath(mCurTaskInfo.srcPath);
				unFinishTasks[i+taskInfoLen].setDestPath(mCurTaskInfo.dstPath);
				unFinishTasks[i+taskInfoLen].setProgress(mCurTaskInfo.progress);
				unFinishTasks[i+taskInfoLen].setSize(mCurTaskInfo.size);
				unFinishTasks[i+taskInfoLen].setStatus(mCurTaskInfo.status);
				unFinishTasks[i+taskInfoLen].setErrCode(mCurTaskInfo.errorCode);
				unFinishTasks[i+taskInfoLen].setErrMsg(mCurTaskInfo.errorMsg);
				unFinishTasks[i+taskInfoLen].setTaskType(mCurTaskInfo.taskType);
				unFinishTasks[i+taskInfoLen].setMsgId(mCurTaskInfo.msgId);
				unFinishTasks[i+taskInfoLen].setAppName(mCurTaskInfo.getGroup().getAppName());

			}
			
			msgObj.setUnFinishTasks(unFinishTasks);
		}
		sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
		return;
	}

	/**
	 * Re-sends the active task's progress for the notification bar; nothing is sent while there is
	 * no current task.
	 */
	@Override
	void onUpdateNotificationBar(Context context) {
		if (mCurTask != null) {
			if (DBG)
				Log.d(TAG, "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,
					mCurTask.taskInfo.progress);
		}
	}

	/**
	 * The first call creates the provider and loads the saved groups on the add-task executor.
	 * Later calls only re-announce a paused current task. Because mDBProvider is assigned before
	 * the load is queued, a second call made during loading returns early and does not load twice.
	 */
	@Override
	void initDb(final Context context, final Handler cfsMessenger) {
		mContext = context;
		if (mDBProvider != null) {
			if (mCurTask != null) {
				if (mCurTask.taskInfo.status == 3)
					mCurTask.setStatus(3, true);
			}
			return;
		}

		mDBProvider = new DBProvider(context);

		AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>> initDbTask = new AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>>() {

			@Override
			protected ArrayList<YandexTaskInfoGroup> doInBackground(Void... params) {
				return readTaskGroupFromDB(context);
			}

			@Override
			protected void onPostExecute(
					ArrayList<YandexTaskInfoGroup> result) {
				// Runs on the main thread after loading. Whether to start a task is decided from
				// each list's size before the loaded groups are merged in, because a non-empty
				// list means a task from an earlier request is already queued or running.
				if (result != null && result.size() > 0) {
					Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
					boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
					boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
					
					// The loaded groups are merged first and then pruned of groups whose account
					// is no longer signed in, so a task is only picked from what remains.
					addToGroupList(result);
					cancelAllTaskByLoginAccount(context);
					
					Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" +bShouldRun);
					Log.d(TAG, "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" +bShouldRun_onlyWifi);
					// The general list takes precedence: a Wi-Fi group from the database starts
					// here only when no general group was picked.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)curTaskInfoGroup.currentTask());
						Log.d(TAG, "fileName:" +mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"+mCurTask.taskInfo.status + " mCurTask.isPause():"+mCurTask.isPause());
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						}else {
							Log.d(TAG, "initDb 1111111");
							mCurTask.setStatus(3, true);
						}
					}else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
						TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)curTaskInfoGroup.currentTask());
						Log.d(TAG, "fileName:" +mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"+mCurTask.taskInfo.status + " mCurTask.isPause():"+mCurTask.isPause());
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						}else {
							Log.d(TAG, "initDb 1111111");
							mCurTask.setStatus(3, true);
						}
					}else if (mCurTask != null && mCurTask.taskInfo.isError()) {
						Log.d(TAG,"initDb 22222");
						executeTask(mCurTask, false);
						
					}else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
						Log.d(TAG,"initDb 33333");
						mCurTask.setStatus(3, true);

					}
				}
			}
		};

		initDbTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Routes each loaded group by net type, so that 1 goes to the Wi-Fi list and any other value
	 * goes to the general list, keeping the order in which the database returned them.
	 */
	private void addToGroupList(ArrayList<YandexTaskInfoGroup> result) {
		YandexTaskInfoGroup curTaskInfoGroup;
		
		for (int i = 0; i < result.size(); i++) {
			curTaskInfoGroup = result.get(i);
			if (curTaskInfoGroup.getNetType() == 1) {
				mOnlyWifiGroupsList.add(curTaskInfoGroup);
			}else {
				mTaskInfoGroupsList.add(curTaskInfoGroup);
			}
		}
	}

	/**
	 * Checks the request on the caller's thread: message object, token, file list, target folder
	 * and storage name, and each failure is reported through sendOnAddTaskError. The request is
	 * then expanded on the add-task executor into one type-1 task per local file or folder.
	 */
	@Override
	void upload(final Context context, Message msg) {
		Log.d(TAG,"upload");
		mContext = context;
		Bundle resultData = msg.getData();
		resultData.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) resultData.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(null, replyto, 1, 999, "Invalid MsgObj");
			return;
		}

		// The account value must be a JSON string with a "token" key; createYandexTokens returns
		// null for anything else, and that null rejects the request.
		final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
		if (token == null) {
			Log.e(TAG, "token == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {

			@Override
			protected YandexTaskInfoGroup doInBackground(Void... params) {
				YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context,
						TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				
				if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName()
						+ ", appType:" + newGroup.getAppType()
						+ ", isShowNotification:"+msgObj.isShowNotificationBar()
						+ ", msgObj.getNetType():" + msgObj.getNetType());

				MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();

				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				// The target FileObj's fileId is used as the remote folder that the top-level
				// entries are uploaded into.
				final String topDstDir = targetfile.getFileId();
				final String msgId = msgObj.getMsgId();
				
				// expandFiles flattens the chosen local files and folders into one list. The
				// parent of its first entry identifies the top-level picks, so this code requires
				// that list to be non-empty.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility
						.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());

				String topFileParentPath = expandFilesInfo.expandfiles.get(0)
						.getParent();
				Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);

				for (File expandfile : expandFilesInfo.expandfiles) {
					YandexTaskInfo taskInfo = new YandexTaskInfo(
							1, newGroup);

					taskInfo.setFileName(expandfile.getName());
					taskInfo.setSrcPath(expandfile.getAbsolutePath());
					taskInfo.setDirectory(expandfile.isDirectory());
					taskInfo.setParentPath(expandfile.getParent());
					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setReplyto(replyto);
					
					if (DBG) Log.d(TAG, "upload taskInfo.getPath():" + expandfile.getPath()
							+ " getAbsolutePath:" +expandfile.getAbsolutePath());

					// only top-level entries get the target folder now; children get it once their parent folder is created
					if (DBG) Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath()
							+ " topFileParentPath:" +topFileParentPath);
					// Example: picking "/sdcard/a.txt" and the folder "/sdcard/docs" gives both
					// the top parent "/sdcard", so both get topDstDir, while "/sdcard/docs/b.txt"
					// has parent "/sdcard/docs" and waits for updateDirectory.
					if (taskInfo.getParentPath().equals(topFileParentPath)) {
						taskInfo.setDstPath(topDstDir);
					}

					// Only regular files get a size; folder tasks keep the default value, so they
					// add nothing here.
					if (!expandfile.isDirectory()) {
						taskInfo.setSize(expandfile.length());
					}
					
					if (DBG) Log.d(TAG,"upload file.getName():" + expandfile.getName() + " isdir:" + expandfile.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());

					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
					newGroup.addTask(taskInfo);
				}

				// Only the first task's source path is checked for a removed SD card; a failure
				// yields a null group, which onPostExecute reports as "empty group".
				if (newGroup.getCount() > 0) {
					if (isExternalSdcardRemoved(context,newGroup.getChildAt(0).srcPath)) {
						Log.e(TAG, "upload, external sdcard is Removed!");
						return null;
					}
					
					// Both database writes run on this background thread before the group becomes
					// visible in either list, so setStatus updates queued later on the same
					// executor find the rows already present.
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);

					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}

				return null;
			}

			@Override
			protected void onPostExecute(final YandexTaskInfoGroup result) {
				if (result == null) {
					Log.e(TAG, "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
				}else {
					// If no account of this type remains signed in, the rows just written are
					// deleted on the add-task executor, the error is reported, and the group never
					// enters a list.
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
						return;
					}
					
					// Computed before the new group is added: a task starts at once only when its
					// list was empty and the current task is not running. Example: with an empty
					// general list, a paused Wi-Fi group and an idle mCurTask, a new general
					// upload becomes mCurTask and starts immediately.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					
					Log.d(TAG, "upload bShouldRun:" + bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);					
					}else {
						mTaskInfoGroupsList.add(result);
					}
					
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)result.currentTask());
						Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause()+ " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							executeUploadTask(mCurTask);
						}else {
							mCurTask.setStatus(3, true);
						}
					}else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)result.currentTask());
						Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause()+ " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							// A Wi-Fi-only group still becomes mCurTask without Wi-Fi, but it only
							// shows a toast; onNetworkConnection later runs executeTask for it
							// when it is idle.
							if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeUploadTask(mCurTask);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						}else {
							mCurTask.setStatus(3, true);
						}
					} else {
						// notify new task
						Log.d(TAG,"upload add new task");
						// State 7 is sent for the new group's first task while it waits behind the
						// current one.
						sendOnTaskStateChanged((YandexTaskInfo)result.currentTask(),
								7);
						// Adding a request also retries a current task whose record reports
						// isError(), or re-announces a paused one.
						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						}else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);

						}
					}
				}
			}
		};

		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Starts the upload of the current record. The source must still exist and be at least as long
	 * as the saved progress: a file now 2,000 bytes long with progress 3,000 fails with code 104,
	 * and its group is dropped.
	 */
	private void executeUploadTask(final YandexIOTask task) {
		final String desPath = task.taskInfo.getDstPath();
		Log.d(TAG,"executeUploadTask desPath:" + desPath +" getSrcPath:"+task.taskInfo.getSrcPath()+",fileName:"+task.taskInfo.getFileName());

		File file = new File(task.taskInfo.getSrcPath());
		if (file != null && file.exists() && file.length() >= task.taskInfo.progress) {
			// If the SD card holding the source has been removed, clients get state 2 for this
			// task and the whole group is dropped, which also starts the next group.
			if (isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath())) {
				Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			
			task.setStatus(1, true);
			
			// errorCode and errorString are written on the worker thread and read in onPostExecute
			// on the main thread. folderId holds the remote path of the created folder or uploaded
			// file and becomes the record's fileId.
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				private volatile int errorCode;
				private volatile String errorString;
				private volatile String folderId;
				// Progress already reported to clients; used to throttle sendOnTaskProcess calls.
				private long lastProcess = 0;
					
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					TransportClient client = null;
					
					try {
						Log.d(TAG,"task.getGroup().getAccountName():"+task.getGroup().getAccountName());
						String userId = task.getGroup().getAccountName();
						Credentials credentials = new Credentials(userId,task.getGroupToken());
						client = TransportClient.getUploadInstance(mContext, credentials);
						
						// A folder task only creates the remote folder named destination plus file
						// name; its children get that path afterwards through updateDirectory.
						if (task.taskInfo.isDirectory) {
							if (task.taskInfo.getDstPath().equals(ROOT)) {
								folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
								Log.d(TAG, "is root folderId:" + folderId);
							}else {
								folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
								Log.d(TAG, "is other folderId:" + folderId);

							}							
							client.makeFolder(folderId);
			            } else {
			            	SSLContext sc = null;
			            	// A failure to obtain or initialise the TLS context is rethrown as an
			            	// IOException, which the catch below turns into error 206.
			            	try {
								sc = SSLContext.getInstance("SSL");
								sc.init(null, null, new SecureRandom());
			            	} catch(Exception ex) {
			            		throw new java.io.IOException(ex);
			            	}
			            	
			            	if (task.taskInfo.getDstPath().equals(ROOT)) {
			            		folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
			            		Log.d(TAG, "is root fileId:" + folderId);
			            	}else {
			            		folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
			            		Log.d(TAG, "is other fileId:" + folderId);
			            	}
			            	
			            	// The file is sent into the destination folder, and folderId, the
			            	// remote path built above, is recorded as its fileId on success.
			            	client.uploadFile(task.taskInfo.getSrcPath(), task.taskInfo.getDstPath(),new ProgressListener() {
			            		@Override
							    public boolean hasCancelled() {
			            			if (task.isCancel() || task.isPause()) {
			            				Log.d(TAG,"executeUploadTask hasCancelled");
			            				return true;
			            			}
			            			return false;
							    }

			            		@Override
			            		public void updateProgress(long curProcess, long total) {
			            			task.taskInfo.progress = curProcess;
			        				// Reports only when progress advanced by more than 1% of the
			        				// total or by more than 512 KiB. For a 10 MiB file, 1% is
			        				// about 104,858 bytes, so it reports roughly every 100 KB; for
			        				// 1 GiB, the 524,288-byte limit is reached first.
			        				if (curProcess - lastProcess > total*0.01 || curProcess - lastProcess > 512*1024) {
			        					sendOnTaskProcess(task.taskInfo, total, curProcess);
			        					lastProcess = curProcess;
			        				}
			            		}
			            	});
			            }
						result = true;
					} catch (CancelledUploadingException e) {
						Log.d(TAG, "CancelledUploadingException:" + e.toString());
						errorCode = transformErrorCode((Exception)e);
					}  catch (IOException e) {
						Log.d(TAG, "IOException:" + e.toString());	
						errorCode = 206;
					} catch (WebdavException e) {
						Log.d(TAG, "WebdavException:" + e.toString());
						// A folder that already exists counts as success; folderId is already set,
						// so the children still receive the remote path, and the finally block
						// still shuts the client down.
						if (e instanceof DuplicateFolderException) {
							return true;
						}
						errorCode = transformErrorCode((Exception)e);
					} catch (Exception e) {
						Log.d(TAG, "Exception:" + e.toString());
						errorCode = 999;
					} finally {
						TransportClient.shutdown(client);
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (DBG) Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
					if (DBG) Log.d(TAG, "  result:" + result);
					if (DBG) Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					if (DBG) Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					if (DBG) Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
					if (DBG) Log.d(TAG, "  errorCode   = " + errorCode);
					if (DBG) Log.d(TAG, "  errorString = " + errorString);
					if (DBG) Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");					

					// The handle is cleared before the stop check, so a paused task can be given a
					// new upload operation when it resumes.
					task.uploadOperation = null;

					if (task.isCancel() || task.isPause()) {
						return;
					}

					// Success: progress is forced to size of size, the status becomes 5, a folder
					// passes its remote path down to its children, and the next task of the group
					// starts.
					if (result) {
						task.taskInfo.setFileId(folderId);
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						task.setStatus(5, true);
						if (task.taskInfo.isDirectory()) {
							updateDirectory(task,folderId);
						}
						startNewTask(task);
					} else {
						// Codes in class 0 (5, 201, 209) and class 2 (code 2) mark the task with
						// status 6 and drop the group. Any other code, such as 206 from an
						// IOException, leaves the group queued with status 6, so a later
						// executeTask can retry it.
						if (isRemovedByErrorCode(errorCode) == 0)
						{
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else if (isRemovedByErrorCode(errorCode) == 2)
						{
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
						}
					}

				}

			};

			task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
		} else {
			Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
			Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.e(TAG, "  status = " + task.taskInfo.getStatus());
			Log.e(TAG, "  desPath= " + desPath);
			Log.e(TAG, "  file.exists() = " + file.exists());
			Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
			// Code 104 is recorded for a source that is missing or shorter than the saved
			// progress, and the group is dropped.
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
		}
	}

	/**
	 * Moves to the group's next record and runs it through executeTask, so the net-type rules
	 * apply to every file. When the group has no next record it is finished, and it is removed.
	 */
	private void startNewTask(YandexIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new YandexIOTask(task.context, (YandexTaskInfo)nextTaskInfo);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}

	/**
	 * Takes a group out of its list and queues the deletion of its database rows. It neither
	 * touches mCurTask nor starts anything, so callers must handle the active task themselves.
	 */
	private void removeGroup(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "----- [removeGroup] start ------");
			Log.d(TAG, "before mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
			Log.d(TAG, "  group.getId() = " + group.getUuid() +
					", group.getNetType():" + group.getNetType());
		}

		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		}else {
			mTaskInfoGroupsList.remove(group);
		}
		
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if (DBG) {
			Log.d(TAG, "after mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
			Log.d(TAG, "----- [removeGroup] end ------");
		}
	}

	/**
	 * Removes a finished or failed group and starts the next one. The first group of a list
	 * becomes mCurTask, but a paused task is only assigned and does not run; if both lists are
	 * empty, mCurTask becomes null.
	 */
	private void removeGroupAndStartNewOne(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
			Log.d(TAG, "  group.getId() = " + group.getUuid());
			Log.d(TAG, "  group.getNetType() = " + group.getNetType());
			Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
		}

		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		}else {
			mTaskInfoGroupsList.remove(group);
		}
		
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});

		if (DBG) Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());
		// When the removed group is the active one and its current record reports isError(), the
		// active task is cancelled so that its AsyncTasks stop.
		if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())) {
			if (group.currentTask().isError()) {
				if (DBG) Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
				mCurTask.cancel();
			}
		}

		if (DBG) Log.d(TAG, "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
		// Removing a Wi-Fi group prefers the next Wi-Fi group and then the general list; removing
		// any other group prefers the general list and then the Wi-Fi list.
		if (group.getNetType() == 1) {
			if (mOnlyWifiGroupsList.size() > 0) {
				YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());

				if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}
			}else if (mTaskInfoGroupsList.size() > 0) {
				YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());

				if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}
			} else {
				mCurTask = null;
			}
		}else if (mTaskInfoGroupsList.size() > 0) {
			YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
			mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());

			if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
			if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

			if (!mCurTask.isPause()) {
				executeTask(mCurTask, true);
			}
		}else if (mOnlyWifiGroupsList.size() > 0) {
			YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
			mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());

			if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
			if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

			if (!mCurTask.isPause()) {
				executeTask(mCurTask, true);
			}
		}else {
			mCurTask = null;
		}

		if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
	}
	

	/**
	 * After a folder upload, gives the remote folder path to every later task whose local parent
	 * is that folder, and saves each new destination. Only tasks after the current progress index
	 * are scanned, so a child must follow its folder in the group's order.
	 */
	private void updateDirectory(YandexIOTask task, final String fileId) {
		if (DBG) Log.d(TAG,"updateDirectory fileId:"+fileId + " task.taskInfo.getSrcPath():" +task.taskInfo.getSrcPath());
		for (int i=task.taskInfo.getGroup().getProgressIndex()+1; i<task.getGroup().getCount(); i++) {
		
			final YandexTaskInfo item = (YandexTaskInfo)task.getGroup().getChildAt(i);
			
			if (DBG) Log.d(TAG,"item.taskInfo.getParentPath():"+item.getParentPath() + " getFileName:"+item.getFileName());
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				if (DBG) Log.d(TAG,"updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
				item.setDstPath(fileId);
				item.setFileId(fileId);
				// The database update is queued on the add-task executor, keeping it in order with
				// the other writes for the same task row.
				mAddTaskExecutor.execute(new Runnable() {
					public void run() {
						updateTaskDstPath(item,fileId);
					}
				});
			}
		}
	}
	
	/**
	 * Stores the new destination for one task row, matched by task_id; zero updated rows is only
	 * logged.
	 */
	private void updateTaskDstPath(YandexTaskInfo item, String dstPath){
		if (mDBProvider != null) {
			String where = "(task_id = ?)";
			String[] whereArgs = { item.getTaskId()};

			ContentValues values = new ContentValues();
			values.put("file_dst_path", dstPath);
			
			int d = mDBProvider.update("yandex_resume_table", values, where, whereArgs);
			if (d == 0) {
				Log.e(TAG, "updateTaskDstPath failed, filename = "
						+ item.fileName + " dstPath = " + dstPath);
			}
		}
	}
	
	/**
	 * Sends a record to the upload path (task type 1) or the download path (task type 0); any
	 * other task type does nothing. For net type 1 without Wi-Fi, nothing starts, and the toast
	 * appears only when isShowToast is set.
	 */
	private void executeTask(final YandexIOTask task, final boolean isShowToast) {
		if (DBG) {
			Log.d(TAG, "----- [executeTask] start ------");
			Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.d(TAG, "  status = " + task.taskInfo.getStatus());
			Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
			Log.d(TAG, "  netType = " + task.getGroup().getNetType());
			Log.d(TAG, "----- [executeTask] end ------");
		}

		if (task.taskInfo.getTaskType() == 1) {
			if (task.getGroup().getNetType() == 1) {
				if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
					executeUploadTask(task);	
				} else {
					if (isShowToast) {
						DownloadAndUploadManager.getInstance().showToast();
					}
				}
			}else {
				executeUploadTask(task);
			}
		} else if (task.taskInfo.getTaskType() == 0) {
			if (task.getGroup().getNetType() == 1) {
				if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
					executeDownLoadTask(task, null);
				} else {
					if (isShowToast) {
						DownloadAndUploadManager.getInstance().showToast();
					}
				}
			}else {
				executeDownLoadTask(task, null);
			}
		}
	}

	/**
	 * Fetches each picked remote entry's details and then expands folders recursively. If any
	 * single lookup fails, the whole result is null, which download reports as "get file info
	 * failed". The starting parent "" makes every destination begin with "/name".
	 */
	public ArrayList<YandexTaskInfo> expandFiles(
			Credentials credentials, MsgObj.FileObj copyFileObj[],
			String parentPath, YandexTaskInfoGroup group) throws Exception {
		if (DBG)
			Log.d(TAG, "expandFiles");
		ArrayList<YandexTaskInfo> taskInfos = new ArrayList<YandexTaskInfo>();
		ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			MsgObj.FileObj returnFiles = getFileInfo(fileObj.getFileId(), credentials);
			if (returnFiles == null) {
				return null;
			}
			
			files.add(returnFiles);
		}

		return expandFiles(credentials, files, taskInfos, parentPath, group);
	}

	/**
	 * Depth-first expansion: each entry is added before its folder's contents, so folders come
	 * before their children. Example: folder "docs" holding "a.txt" gives "/docs" and then
	 * "/docs/a.txt". srcPath and fileId both keep the remote full path.
	 */
	private ArrayList<YandexTaskInfo> expandFiles(Credentials credentials,
			ArrayList<MsgObj.FileObj> files,
			ArrayList<YandexTaskInfo> taskInfos, String parentPath,
			YandexTaskInfoGroup group) throws Exception {
		if (DBG)
			Log.d(TAG, "ArrayList<YandexTaskInfo> expandFiles");

		if (files != null && files.size()>0) {
			if (DBG)
				Log.d(TAG, "files.size():" + files.size());
			for (MsgObj.FileObj file : files) {
				String destPath = parentPath + "/" + file.getFileName();
				if (DBG) {
					Log.d(TAG,
							"fileInfo.getLastModified()="
									+ file.getLastModified());
					Log.d(TAG, "fileInfo.getFileName()="
							+ file.getFileName());
					Log.d(TAG, "fileInfo.getFileId()="
							+ file.getFileId());
					Log.d(TAG, "destPath=" + destPath);
					Log.d(TAG, "fileInfo.getIsDirectory()"
							+ file.getIsDirectory());
					Log.d(TAG,
							"fileInfo.getFileSize()="
									+ file.getFileSize());
				}
				YandexTaskInfo newTaskInfo = new YandexTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(file.getLastModified() + "");
				newTaskInfo.setFileName(file.getFileName());
				newTaskInfo.setFileId(file.getFileId());
				newTaskInfo.setDstPath(destPath);
				newTaskInfo.setDirectory(file.getIsDirectory());
				newTaskInfo.setSrcPath(file.getFileId());
				newTaskInfo.setSize((long) file.getFileSize());
				taskInfos.add(newTaskInfo);

				// The recursive call appends to the same taskInfos list, so its return value is
				// not needed. A listing failure inside childList yields an empty list, and that
				// folder then contributes no children.
				if (file.getIsDirectory() == true) {
					expandFiles( credentials,
							childList(file.getFileId(), credentials), taskInfos,
							destPath, group);
				}
			}
		}else {
			Log.e(TAG,"files == null || && files.size() = 0");
		}

		return taskInfos;
	}
	
	/**
	 * Asks the server for one path's details and converts the item into a FileObj. Any exception,
	 * or a reply with no page, makes it return null.
	 */
	private MsgObj.FileObj getFileInfo(String path, Credentials credentials) {
		if (DBG) Log.d(TAG, "getFileInfo");
		TransportClient client = null;
		MsgObj.FileObj returnFileObj = null;
		final List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
		
		try {
			client = TransportClient.getInstance(mContext, credentials);
			client.getFileInfo(path, new ListParsingHandler() {
				
				// Keeps the last item seen, which onPageFinished converts.
				private ListItem listitme;
				
				@Override
				public boolean handleItem(ListItem item) {
					this.listitme = item;
					return true;
				}
				
				@Override
				public void onPageFinished(int itemsOnPage) {	
				if (DBG) Log.d(TAG,"item: " + listitme.toString());
					String nameString = listitme.getDisplayName();
					String fullPathString = listitme.getFullPath();
					boolean isDirectory = listitme.isCollection();
					String mimeType = listitme.getContentType();
					String fileParentPathString = null;
					if (null != fullPathString) {
						// The parent is the full path up to its last segment: "/docs/a.txt" splits
						// with "a.txt" last and gives "/docs/". For a path ending in "/", the last
						// segment is empty, lastIndexOf("") returns the path's length, and the
						// parent is the whole path.
						String[] names = fullPathString.split("/",-1);
						if (names != null && names.length != 0) {
							String fileName = names[names.length-1];
							int index = fullPathString.lastIndexOf(fileName);
							fileParentPathString = fullPathString.substring(0,index);
						}
					}

					// The Etime value is multiplied by 1000 before it is stored as the create
					// time, while getLastUpdated is used as returned.
					long createTime = listitme.getEtime() * 1000L;
					long modifyTime = listitme.getLastUpdated();
					long size = listitme.getContentLength();
					// The permission string is "DWR" for folders and "-WR" for files.
					MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory, size, modifyTime, isDirectory ? "DWR" : "-WR", false);
					fileObj.setFileId(fullPathString);
					fileObj.setCreateTime(createTime);
					fileObj.setMimeType(mimeType);
					fileObjList.add(fileObj);
				}
			});
		} catch (WebdavException e) {
			Log.e(TAG, "WebdavException e.toString():" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException e.toString():" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception e.toString():" + e.toString());
		} finally {
			TransportClient.shutdown(client);
		}
		
		if (fileObjList != null && fileObjList.size()>0) {
			if (DBG) Log.d(TAG, "fileObjList.size():" + fileObjList.size());
			returnFileObj = fileObjList.get(0);
		}
		
		return returnFileObj;
	}
	
	/**
	 * Lists a remote folder in pages of ITEMS_PER_REQUEST and converts each child to a FileObj.
	 * Whatever was collected before an exception is still returned, so a failed listing gives a
	 * partial or empty list rather than an error.
	 */
	private ArrayList<MsgObj.FileObj> childList(String dir, Credentials credentials) {
		if (DBG) Log.d(TAG, "GetFolderList");
		TransportClient client = null;
		final List<ListItem> fileItemList = new ArrayList<ListItem>();
		final ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
		
		try {
			client = TransportClient.getInstance(mContext, credentials);
			client.getList(dir, ITEMS_PER_REQUEST, new ListParsingHandler() {
				// fileItemList grows across pages, while offset marks where the current page's
				// items begin inside it.
				boolean ignoreFirstItem = true;
				int offset = 0;
				
				@Override
				public boolean handleItem(ListItem item) {
					// the first item of each page is the folder itself
					if (ignoreFirstItem) {
						ignoreFirstItem = false;
						return false;
					}
					fileItemList.add(item);
					return true;
				}
				
				@Override
				public void onPageFinished(int itemsOnPage) {
				// Re-armed at the end of every page, so the leading folder entry of the next page
				// is skipped as well.
				ignoreFirstItem = true;
				for (int i = 0; i < itemsOnPage; i++) {
					// Example with 450 children: the pages hold 200, 200 and 50 items, read from
					// fileItemList indices 0 to 199, 200 to 399 and 400 to 449.
					ListItem item = fileItemList.get(i + offset);
					String nameString = item.getDisplayName();
					String fullPathString = item.getFullPath();
					boolean isDirectory = item.isCollection();
					String mimeType = item.getContentType();
					String fileParentPathString = null;
					if (null != fullPathString) {
						String[] names = fullPathString.split("/",-1);
						if (names != null && names.length != 0) {
							String fileName = names[names.length-1];
							int index = fullPathString.lastIndexOf(fileName);
							fileParentPathString = fullPathString.substring(0,index);
						}
					}

					long createTime = item.getEtime() * 1000L;
					long modifyTime = item.getLastUpdated();
					long size = item.getContentLength();
					MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory, size, modifyTime, isDirectory ? "DWR" : "-WR", false);
					fileObj.setFileId(fullPathString);
					fileObj.setCreateTime(createTime);
					fileObj.setMimeType(mimeType);
					fileObjs.add(fileObj);
				}
				
				// The offset only moves on after a full page; a shorter page is treated as the
				// last one.
				if (itemsOnPage == ITEMS_PER_REQUEST) {
					offset = offset + ITEMS_PER_REQUEST;
				}
			}
			});
		} catch (WebdavException e) {
			Log.e(TAG, "WebdavException e.toString():" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException e.toString():" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception e.toString():" + e.toString());
		} finally {
			TransportClient.shutdown(client);
		}
		
		return fileObjs;
	}

 	/**
 	 * Tests a local target folder by creating a probe subdirectory in it, checking canWrite, and
 	 * deleting the probe when it was created here. If the probe already exists, only canWrite is
 	 * checked. Any exception counts as not writable.
 	 */
 	private boolean isFolderWritable(String fullPath) {
		try {
			if (DBG) Log.d(TAG, "download fullPath:" + fullPath);
			
			String path = fullPath + File.separator + "jdoe";
			if (DBG) Log.d(TAG, "download path:" + path);
			
		    File file = new File(path);
		    if (!file.exists()) {
		    	file.mkdirs();
		    	if (!file.canWrite()) {
		    		Log.e(TAG, "download file.canWrite():" + file.canWrite());
				    return false;
				} else {
					if (DBG) Log.d(TAG, "download file.canWrite()");
					file.delete();
				    return true;
				}
		    } else {
				if (file.canWrite()) {
				    return true;
				} else {
					Log.e(TAG, "111 download file.canWrite():" + file.canWrite());
				    return false;
				} 
		    }
		}catch (Exception e) {
			Log.e(TAG, "download exception");
			return false;
		}
		
	}

	/**
	 * Canonicalizes both paths and compares them by prefix, with the base forced to end in a
	 * separator. "/sdcard/Download/../x" resolves to "/sdcard/x" and fails, and
	 * "/sdcard/Download2/x" fails against the base "/sdcard/Download/".
	 */
	private boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	/**
	 * Sorts error codes for the completion handlers: 5, 201 and 209 give 0, and 2 gives 2, which
	 * both drop the group; everything else gives 1, which keeps the group queued for a retry.
	 * Example: transformErrorCode returns 2 for WebdavNotAuthorizedException, so an authorization
	 * failure removes the group.
	 */
	private int isRemovedByErrorCode(int errorCode) {
		Log.d(TAG,"isRemovedByErrorCode errorCode:" + errorCode);
		switch (errorCode) {
		case 5:
		case 201:
		case 209:
			return 0;
		case 2:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * Pulls the "token" string out of an account value that must be a JSON string; a non-string
	 * account, unparseable JSON or a missing key all give null.
	 */
	private String createYandexTokens(Object accountMsg) {
		if (accountMsg == null) {
			return null;
		}

		String token;
		if (accountMsg instanceof String == true) {
			try {
				JSONObject tokenJson = new JSONObject(
						(String) accountMsg);

				token = null;
				if (tokenJson.has("token")) {
					token = (String) tokenJson.get("token");
				}

				if (token == null) {
					return null;
				}

				return token;
			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * Same checks as upload, with errors reported for task type 0. In the background it expands
	 * the remote picks, keeps every destination inside the local target folder, assigns temporary
	 * paths, and saves the group before queuing it.
	 */
	@Override
	void download(final Context context,Message msg) {
		Log.d(TAG,"download");
		mContext = context;
		Bundle resultData = msg.getData();
		resultData.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) resultData.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(null, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
		if (token == null) {
			Log.e(TAG, "token == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
			
			// Fields written on the worker thread and read in onPostExecute; msgId is kept so that
			// onPostExecute can repeat the cancel check and clean up canceList.
			private volatile String msgId;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected YandexTaskInfoGroup doInBackground(Void... params) {
				// First cancel check, made before any network or disk work for this request.
				msgId = msgObj.getMsgId();
				if (msgId!=null && msgId.length()>0) {
					if (canceList.contains(msgId)) {
						Log.e(TAG,"cancel task!!");
						return null;
					}
				}
				
				if (DBG) Log.d(TAG, "download(), start at = " + System.currentTimeMillis());
				
				YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context,
						TaskInfoGroup.createGroupId(), token);
				
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				
				if (DBG) Log.d(TAG, "download appName:" + msgObj.getAppName()
						+ ", appType:" + newGroup.getAppType()
						+ ", isShowNotification:" + msgObj.isShowNotificationBar()
						+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
						+ ", msgObj.getNetType():" + msgObj.getNetType());


				// create task for file to download
				final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();

				// Local folder that receives the download; each task's relative destination is
				// appended to it, for example "/sdcard/Download" plus "/docs/a.txt".
				final String targetFolder = copyDir.getFullPath();
				long totalFileSize = 0;
				
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
					errorCode = 999;
					errorString = "folder not writable";
					return null;
				}else {
					try {
						ArrayList<YandexTaskInfo> taskInfoList;

						String userId = msgObj.getStorageObj().getStorageName();
						Credentials credentials = new Credentials(userId, token);

		                // The account's storage name is the user id, and together with the token
		                // it forms the credentials used for every lookup and listing in this
		                // expansion.
		                taskInfoList = expandFiles(credentials, copyFileObj, "",newGroup);

						if (taskInfoList == null) {
							errorCode = 999;
							errorString = "get file info failed";
						}
						if (taskInfoList != null) {
							for (YandexTaskInfo taskInfo : taskInfoList) {
								String dstPath = taskInfo.getDstPath();
								// One entry whose name would resolve outside the target folder
								// rejects the whole request with "Invalid file name".
								if (!isInsideFolder(targetFolder, targetFolder + dstPath)) {
									Log.e(TAG, "download invalid file name:" + taskInfo.getFileName());
									errorCode = 999;
									errorString = "Invalid file name";
									return null;
								}
								taskInfo.setDstPath(targetFolder + dstPath);
								
								// The temporary path is the destination plus "_", the current time
								// as HHmmss and ".tmp"; at 14:23:05, "/sdcard/Download/a.txt" gets
								// "/sdcard/Download/a.txt_142305.tmp".
								SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
								taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

								taskInfo.setReplyto(replyto);
								taskInfo.setCopyDir(copyDir);
								taskInfo.setCopyfile(copyFileObj);
								taskInfo.setMsgId(msgId);
								
								taskInfo.setMsgObj(msgObj);
								newGroup.addTask(taskInfo);
								totalFileSize += taskInfo.getSize();
							}
						}
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						errorCode = 206;
						errorString = e.getMessage();
						return null;
						
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						return null;
					}

				}
				
				Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount());
				// Second cancel check, after the expansion, which makes one server call per picked
				// entry and one listing per folder.
				if (msgId != null && msgId.length() > 0) {
					if (canceList.contains(msgId)) {
						Log.e(TAG,"11 cancel task!!");
						return null;
					}
				}
				
				if (newGroup.getCount() > 0) {
					// Only the first task's local destination is checked for a removed SD card.
					if (isExternalSdcardRemoved(context,newGroup.getChildAt(0).dstPath)) {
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
			protected void onPostExecute(final YandexTaskInfoGroup result) {
				if (result == null) {
					Log.e(TAG, "download, result is null");
					
					// A cancelled id is removed from canceList once handled, so the list does not
					// keep it.
					if (msgId != null && msgId.length() > 0) {
						if (canceList.contains(msgId)) {
							if (DBG) Log.d(TAG,"onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);					        	
						}
					}
					
					sendOnAddTaskError(msgObj, replyto, 0,
							errorCode, errorString);
				}else {
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
						return;
					}
					
					// A cancellation that arrives while the background work is running is caught
					// here: the saved rows are deleted, the id is removed, and the request is
					// reported as failed.
					if (msgId != null && msgId.length() > 0) {
						if (canceList.contains(msgId)) {
							if (DBG) Log.d(TAG,"onPostExecute cancel task!!");
							canceList.remove(msgId);
							mAddTaskExecutor.execute(new Runnable() {
								public void run() {
									removeGroupFomeDbByUUID(result.getUuid());
									removeTaskByGroupUUId(result.getUuid());
								}
							});
							sendOnAddTaskError(msgObj, replyto, 0,
									errorCode, errorString);
							return;
						}
					}
					
					// Same start rule as upload: a new group starts at once only if its list was
					// empty and the current task is not running; otherwise clients get state 7 for
					// it.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					
					Log.d(TAG, "download bShouldRun:" + bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					}else {
						mTaskInfoGroupsList.add(result);
					}
					
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause()+ " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask, msgObj);
						}else {
							mCurTask.setStatus(3, true);
						}
					}else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
						mCurTask = new YandexIOTask(context,(YandexTaskInfo)result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause()+ " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeDownLoadTask(mCurTask, msgObj);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						}else {
							mCurTask.setStatus(3, true);
						}
					} else {
						// notify new task
						Log.d(TAG,"download add new task");
						sendOnTaskStateChanged((YandexTaskInfo)result.currentTask(),
								7);
						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						}else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);

						}
					}
				}
			}
		};

		addTask.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * Returns true for a missing or empty account name, or when no account of this type exists on
	 * the device; it returns false as soon as any such account exists, whatever its name.
	 */
	private boolean isLoginAccountRemoved(Context context, final String accountName) {
		if (accountName == null || accountName.length()==0) {
			return true;
		}
		
		TokenUtils util = TokenUtils.getInstance(context);
		String[] yandexAccountList = util.getAccountNamesByType("com.teltario.account.ydcloud");
		if (yandexAccountList != null && yandexAccountList.length!=0) {
			if (DBG) Log.d(TAG, "isLoginAccountRemoved YandexAccountList");
			return false;
		}

		if (DBG) Log.d(TAG, "isLoginAccountRemoved yandexAccountList.length == 0 remove Yandex data!");
		
		return true;		
	}

	/**
	 * Starts the current download record. An empty destination records code 104 and drops the
	 * group. Folders are created locally and completed at once without a network call. Files go to
	 * the local cache or to the server.
	 */
	private void executeDownLoadTask(final YandexIOTask task, final MsgObj msgObj) {

		final String path = task.taskInfo.getDstPath();
		if (DBG) Log.d(TAG,"executeDownLoadTask DstPath : " + path);
		if (DBG) Log.d(TAG,"executeDownLoadTask srcpath : " + task.taskInfo.srcPath);

		if (path == null || path.length() == 0) {
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		// A removed SD card under the destination sends state 2 and drops the group, which also
		// starts the next one.
		if (isExternalSdcardRemoved(task.context,path)) {
			Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		File file = new File(path);
		// Parent directories are created first, so the folder branch and the later move both have
		// an existing parent.
		String parentPath = file.getParent();
		File parentFile = new File(parentPath);
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		if (task.taskInfo.isDirectory) {
			if (DBG) {
				Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
				Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
				Log.d(TAG, "  status = " + task.taskInfo.getStatus());
				Log.d(TAG, "  file.exists() = " + file.exists());
				Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
			}
			if (!file.exists()) {
				file.mkdir();
			}
			
			// A folder task completes with status 5 as soon as the directory exists, and the group
			// moves on to its next record.
			task.setStatus(5, true);
			startNewTask(task);

			return;
		}else {
			if (DBG) {
				Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
				Log.d(TAG, "  srcPath = " + task.taskInfo.getSrcPath());
				Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
				Log.d(TAG, "  status = " + task.taskInfo.getStatus());
				Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
			}

			task.setStatus(1, true);
			
			// setStatus does not change a cancelled task, so this check keeps a cancelled or
			// paused task from starting a transfer.
			if (task.isCancel() || task.isPause()) {
				return;
			}
			
			// The cache lookup is keyed by remote path, modified time and storage type, so a
			// changed remote file with a new modified time is not served from the cache.
			CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
					.getCacheFilePath(task.taskInfo.getSrcPath(),
							task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType());

			if (cacheData == null) {
				Log.d(TAG, "cacheData == null, begin to download");
				executeDownloadFile(task, msgObj);
			} else {
				if (DBG) {
					Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  cachePath = " + cacheData.cachePath);
					Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
					Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
				
				// Above 20 * 1024 * 1024 = 20,971,520 bytes, the cached copy is first checked
				// against its stored hash in the background; smaller files are copied as long as
				// the cache file exists.
				if (task.taskInfo.size > 20*1024*1024) {
					executeDownLoad(task, msgObj, cacheData);
				}else {
					if (cacheData.cachePath!=null
							&& cacheData.cachePath.length()>0
							&& (new File(cacheData.cachePath)).exists()) {
						task.taskInfo.cached = true;
						executeCopyTask(task, cacheData.cachePath);
					} else {
						executeDownloadFile(task, msgObj);
					}
				}
			}
		}
	}

	/**
	 * Verifies a large cached file before reusing it. It computes the SHA-512 of the cached file
	 * as hex and compares it with the stored cacheData.md5; a match copies from the cache, while a
	 * mismatch, a missing file or any hashing error falls back to a network download.
	 */
	private void executeDownLoad(final YandexIOTask task, final MsgObj msgObj, final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (cacheData.cachePath!=null
						&& cacheData.cachePath.length()>0
						&& (new File(cacheData.cachePath)).exists()) {
					Log.d(TAG, "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
					MessageDigest md = null;
					DigestInputStream dis = null;
					String md5 = null;
					try {
						md = MessageDigest.getInstance("SHA-512");
						dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
						// The stream is read in 256 KiB blocks only to feed the digest, and the
						// loop stops early if this AsyncTask is cancelled.
						byte[] buff = new byte[256 * 1024];
						while(dis.read(buff)>0 && !isCancelled()) {
							
						}

						md = dis.getMessageDigest();
						byte[] checksum = md.digest();

						md5 = byteArrayToHex(checksum);
						if (DBG) Log.d(TAG, "md5:" + md5);
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, e.toString());
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}finally {
						try {
							// Close errors are swallowed, including the case where the stream was
							// never opened.
							dis.close();
						}catch (Exception e) {
						}
					}

					// reuse the cached copy only if its checksum still matches
					if(cacheData.md5!=null
							&& cacheData.md5.length()>0
							&& cacheData.md5.equals(md5)) {
						return true;
					}
					
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) Log.d(TAG, "executeDownLoad result:" + result);
				task.executeDownloadOperation = null;
				
				if (task.isCancel() || task.isPause()) {
					return;
				}
				
				if (result) {
					executeCopyTask(task, cacheData.cachePath);
				}else {
					executeDownloadFile(task, msgObj);
				}
			}
		};
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Downloads the remote file into the record's temporary path and then moves it into place.
	 * Failures are sorted by isRemovedByErrorCode: classes 0 and 2 end the group, and other errors
	 * are retried while the network is up, for up to 100 attempts.
	 */
	private void executeDownloadFile(final YandexIOTask task,
			final MsgObj msgObj) {



		final File constTmpFile = new File(task.taskInfo.getTmpPath());

		if (DBG) {
			Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d(TAG, "  size = " + task.taskInfo.getSize());
			Log.d(TAG, "  status = " + task.taskInfo.getStatus());
			Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d(TAG, "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
			Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}
		
		Log.d(TAG,"executeDownloadFile fileName = "+ task.taskInfo.getFileName());

		task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

			private volatile int errorCode;
			private volatile String errorString;
			private long curProcess = 0;
			private long lastProcess = 0;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				TransportClient client = null;
				
				try {
					Credentials credentials = new Credentials(task.getGroup().getAccountName(),task.getGroupToken());
					client = TransportClient.getInstance(mContext, credentials);
					// Same cancel polling and progress throttling as the upload: it reports after
					// more than 1% of the total or more than 512 KiB of new data.
					client.downloadFile(task.taskInfo.getSrcPath(), constTmpFile, new ProgressListener() {
						@Override
				        public boolean hasCancelled() { 
							if (task.isCancel() || task.isPause()) {
				                Log.d(TAG,"executeDownloadFile hasCancelled");
				                return true;
				            }
				            return false;
				        }


			            @Override
			            public void updateProgress(long curProcess, long total) { 
			            	task.taskInfo.progress = curProcess;
			        		if(curProcess - lastProcess > total*0.01 || curProcess - lastProcess > 512*1024) {
			        			sendOnTaskProcess(task.taskInfo, total, curProcess);
			        			lastProcess = curProcess;
			        		}
						}
					});
					result = true;
				} catch (IOException e) {
					Log.e(TAG, "IOException e.toString():" + e.toString());
					errorCode = 206;
				} catch (WebdavException e) {
					Log.e(TAG, "WebdavException e.toString():" + e.toString());
					errorCode = transformErrorCode((Exception) e);
				} catch (Exception e) {
					Log.e(TAG, "Exception e.toString():" + e.toString());
					errorCode = 999;
				} finally {
					if (client!=null) {
						client.shutdown();
					}
				}
				
				return result;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}

				curProcess = values[0];
				task.taskInfo.progress = curProcess;
				mCurTask.taskInfo.progress = curProcess;

				if(curProcess - lastProcess > values[1]*0.01 || curProcess - lastProcess > 512*1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			// AsyncTask calls this instead of onPostExecute after cancel(true); resetting the
			// retry counter gives a paused or cancelled download a fresh count of attempts.
			@Override
			protected void onCancelled() {
				Log.d(TAG,"downloadOperation onCancelled");
				task.taskInfo.setTryCounter(0);
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG,"downloadOperation onPostExecute result:"+result);
				if (DBG) {
					Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
					Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted end ------");
				}
				
				
				task.downloadOperation = null;

				if (task.isCancel() || task.isPause()) {
					return;
				}

                // On success, the retry counter is cleared, progress is reported as complete, the
                // parent folder is made sure to exist, and the temporary file is moved to the
                // destination.
                if (result) {
                	task.taskInfo.setTryCounter(0);
                	sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                	
                	File file = new File(task.taskInfo.getDstPath());
            		String parentPath = file.getParent();
            		File parentFile = new File(parentPath);
            		if (!parentFile.exists()) {
            			parentFile.mkdirs();
            		}
            		
                    executeMoveTask(task, constTmpFile, file);
                } else {
                	// Class 0 errors also delete the temporary file before the group is dropped;
                	// class 2 drops the group and leaves the temporary file in place.
                	if (isRemovedByErrorCode(errorCode) == 0)
                	{
                		task.taskInfo.setTryCounter(0);
                		task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);

                        removeGroupAndStartNewOne(task.getGroup());
					} else if (isRemovedByErrorCode(errorCode) == 2)
					{
						task.taskInfo.setTryCounter(0);
						task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        
                        removeGroupAndStartNewOne(task.getGroup());
                	} else {
                		// Other errors are retried: while the network is connected and the counter
                		// is 100 or less, status 6 is set without a callback and resume restarts
                		// the current task. Yandex.resume reruns it only when the id matches
                		// mCurTask and that task is neither cancelled nor running. The 101st
                		// straight failure reports status 6.
                		task.taskInfo.setTryCounter( task.taskInfo.tryCounter+1);
                		if (DBG) Log.d(TAG,"downloadOperation tryCounter:"+task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
                		if (isNetworkConnected(task.context) && task.taskInfo.tryCounter<=100) {
                			task.setStatus(6, false);
                			resume(mCurTask.taskInfo.taskId);
                		} else {
                			task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                		}	
                    }
                }
			}
		};

		task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Moves a finished temporary download to its destination. If that name is taken,
	 * FileUtility.getNextAvailableFileName is applied until an unused name appears, and the
	 * matching copyfile entry is renamed so that replies show the final name. rename is tried
	 * first and copyFile is the fallback.
	 */
	private void executeMoveTask(final YandexIOTask task, final File oriFile, File dstFile) {
		new AsyncTask<File, Void, Boolean>() {
			private volatile int errorCode;
			private volatile String errorString;
			private File destFile;

			@Override
			protected Boolean doInBackground(File... params) {

				destFile = params[0];
				if (destFile.exists()) {
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while(destFile.exists()){
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}
					
					Log.d(TAG, "executeMoveTask destFile.getName():" + destFile.getName());
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj!=null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d(TAG, "executeMoveTask equals");
								fileObj.setFileName(destFile.getName());
							}
						}
						
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}

				// The record's destination is updated before the move, so the cache entry saved on
				// success points at the final file.
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				boolean renameSuccess = oriFile.renameTo(destFile);
				if (DBG) Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
				if (!renameSuccess) {
					boolean copySuccess = copyFile(oriFile, destFile);
					if (!copySuccess) {
						errorCode = 206;
						errorString = "copy error!";
					} else {
						return true;
					}
				} else {
					return true;
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
					if (destFile != null) {
						Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
					}
					Log.d(TAG, "  errorCode   = " + errorCode);
					Log.d(TAG, "  errorString = " + errorString);
					Log.d(TAG, "  task.isCancel():" + task.isCancel()+" task.isPause():"+task.isPause());
					Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
				}

				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (DBG) Log.d(TAG, "executeMoveTask result:" + result);
				if (result) {			
					// add file to cache
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(
							task.taskInfo.getDstPath(),
							task.taskInfo.getTaskId(),
							task.taskInfo.getSrcPath(),
							task.taskInfo.getSize(),
							task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType(),
							task.taskInfo.getFileName());
					
					// The record takes the final name only after the cache entry was saved, so the
					// cache is stored under the name the task had before any renaming.
					task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
			
		}.executeOnExecutor(mIOTaskExecutor, new File[] { dstFile });
	}

	/**
	 * Places a cached file at the record's destination. It checks space, picks a free name, and
	 * tries a rename; if the rename fails it copies the file in 4 KiB blocks and publishes
	 * progress. Space, missing-file and I/O failures map to codes 3, 104, 206 and 999.
	 */
	private void executeCopyTask(final YandexIOTask task, final String cachePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected Boolean doInBackground(Void... params) {

				File srcFile = new File(cachePath);
				File dstFile = new File(task.taskInfo.getDstPath());

				long size = 0;
				if (srcFile!=null) {
					// The length is shifted right by 10 before the comparison, so a 5,242,880-byte
					// file counts as 5120 against getAvailSpace for the destination.
					size = srcFile.length()>>10;
				}
				
				if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e(TAG, "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}
				
				if (dstFile.exists()) {
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					while(dstFile.exists()){
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}
					
					Log.d(TAG, "executeMoveTask dstFile.getName():" + dstFile.getName());
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj!=null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d(TAG, "executeMoveTask equals");
								fileObj.setFileName(dstFile.getName());
							}
						}
						
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}

				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				task.taskInfo.setFileName(dstFile.getName());
				// When the rename succeeds, the cache file is moved to the destination rather than
				// duplicated.
				boolean renameSuccess = srcFile.renameTo(dstFile);
				if (DBG) Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess);
				if (!renameSuccess) {
					int len = 0;
					byte b[] = new byte[4096];
					long process = 0;
					long total = 0;
					BufferedInputStream inBuff = null;
					BufferedOutputStream outBuff = null;
					try {
						inBuff = new BufferedInputStream(new FileInputStream(
								srcFile));
						outBuff = new BufferedOutputStream(
								new FileOutputStream(dstFile));
						total = srcFile.length();

						while ((len = inBuff.read(b)) != -1 && !isCancelled()) {
							outBuff.write(b, 0, len);
							process += len;
							// Every block publishes the bytes copied so far and the total, which
							// onProgressUpdate throttles the same way as transfers.
							publishProgress(process, total);
						}

						outBuff.flush();
						return true;
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.toString());
						errorCode = 104;
						errorString = e.getMessage();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						errorCode = 206;
						errorString = e.getMessage();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						errorCode = 999;
						errorString = e.getMessage();
					} finally {
						if (inBuff != null) {
							try {
								inBuff.close();
							} catch (Exception e) {
							}
						}
						
						if (outBuff != null) {
							try {
								outBuff.close();
							} catch (Exception e) {
							}
						}
					}
				} else {
					return true;
				}

				return false;
			}
			
			// State for throttling the progress reports of the block copy.
			private long curProcess = 0;
			private long lastProcess = 0;

			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}

				curProcess = values[0];
				task.taskInfo.progress = curProcess;

				if(curProcess - lastProcess > values[1]*0.01 || curProcess - lastProcess > 512*1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  cachePath = " + cachePath);
					Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
				}

				task.copyOperation = null;
				
				if (task.isCancel() || task.isPause()) {
					return;
				}

				// Success reports full progress, sets status 5 and moves to the group's next
				// record; a failure leaves the group queued with status 6.
				if (result) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5,true);
					startNewTask(task);
				}else {
					task.taskInfo.setErrorCode(errorCode);
		            task.taskInfo.setErrorMsg(errorString);
		            task.setStatus(6, true);
				}
			}			
		};
		
		task.copyOperation.executeOnExecutor(mIOTaskExecutor);
	}

	@Override
	void onNetworkConnection() {
		// add to run in main thread 
		runInMainThread(new Runnable() {
			// Restarts the current task only if it is idle, meaning neither cancelled, paused nor
			// running. The retry counter is reset so that the 100-attempt budget starts again, and
			// executeTask still checks Wi-Fi for Wi-Fi-only groups.
			public void run() {
				if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
					mCurTask.taskInfo.setTryCounter(0);
					executeTask(mCurTask, false);
				}
			}
		});
	}

	/**
	 * Prunes queued work against the signed-in accounts of this type. With no such account, every
	 * group in both lists is reported with state 2 and removed; otherwise only groups whose
	 * account name is absent are removed. It never starts a new task, and it logs and swallows any
	 * exception.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		try {
			TokenUtils util = TokenUtils.getInstance(context);
			String[] yandexAccount = util.getAccountNamesByType("com.teltario.account.ydcloud");

			YandexTaskInfoGroup curGroup;
			int size = mTaskInfoGroupsList.size();
			int onlyWifiSize = mOnlyWifiGroupsList.size();
			
			String accountName;
			if (yandexAccount==null || yandexAccount.length == 0) {
				if (size>0 || onlyWifiSize>0) {
					if (mCurTask!=null) {
						mCurTask.cancel();
						// A download's temporary file is deleted along with the cancelled active
						// task, so no partial file is left behind.
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
	        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
						}
					}
					
					if (size>0) {
						for (int i=0; i<size; i++) {
							curGroup = mTaskInfoGroupsList.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup((YandexTaskInfoGroup)curGroup);
							// After removeGroup shifts the list left, both the index and the bound
							// step back: with size 3, removing index 0 brings i back to 0 on the
							// next pass and size down to 2.
							i--;
							size--;
						}
					}

					if (onlyWifiSize>0) {
						for (int i=0; i<onlyWifiSize; i++) {
							curGroup = mOnlyWifiGroupsList.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup((YandexTaskInfoGroup)curGroup);
							i--;
							onlyWifiSize--;
						}
					}
				}
				
				return;
			}

			if (size>0) {
				for (int i=0; i<size; i++) {
					curGroup = mTaskInfoGroupsList.get(i);
					accountName = curGroup.getAccountName();
					if (isContainsAccountName(yandexAccount, accountName)) {
						if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
					}else {
						if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
						if (mCurTask!=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
							if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
		        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup((YandexTaskInfoGroup)curGroup);
						i--;
						size--;
					}
				}
			}
			
			if (onlyWifiSize>0) {
				for (int i=0; i<onlyWifiSize; i++) {
					curGroup = mOnlyWifiGroupsList.get(i);
					accountName = curGroup.getAccountName();
					if (isContainsAccountName(yandexAccount, accountName)) {
						if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
					}else {
						if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
						if (mCurTask!=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
							if (DBG) Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
		        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup((YandexTaskInfoGroup)curGroup);
						i--;
						onlyWifiSize--;
					}
				}
			}
			
		}catch (Exception e) {
			Log.e(TAG, "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
	}
	
	/**
	 * Exact, case-sensitive match against each signed-in account name; accountName must not be
	 * null.
	 */
	private boolean isContainsAccountName(String[] account, final String accountName) {
		for (int i=0; i<account.length; i++) {
			if(accountName.equals(account[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops every group whose current task touches a removed SD card. For downloads (type 0) the
	 * path checked is the destination; for other types it is the source. If the active group was
	 * among those removed, the next task is picked afterwards.
	 */
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
		YandexTaskInfoGroup curGroup;
		boolean isStartNewTask = false;

		if (DBG) {
			Log.d(TAG, "----- [onSdcardRemoved] start ------");
			Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		if (mTaskInfoGroupsList.size() > 0) {
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				curGroup = mTaskInfoGroupsList.get(i);
				
				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				}else {
					destPath = curGroup.currentTask().srcPath;
				}
				
				if (isRemoveGroup(mRemovedSdcardList, destPath)) {
					if (DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
					
					if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) Log.d(TAG, "onSdcardRemoved remove mCurTask");
						isStartNewTask = true;	
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
	        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
						}
					}
					
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					// Steps the index back because removeGroup has shifted the next group into
					// this slot.
					i--;
				}else {
					if (DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
				}
			}
		}

		if (mOnlyWifiGroupsList.size() > 0) {
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				curGroup = mOnlyWifiGroupsList.get(i);
				
				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				}else {
					destPath = curGroup.currentTask().srcPath;
				}
				
				if (isRemoveGroup(mRemovedSdcardList, destPath)) {
					if (DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
					
					if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) Log.d(TAG, "onSdcardRemoved remove mCurTask");
						isStartNewTask = true;	
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
	        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
						}
					}
					
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					i--;
				}else {
					if (DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
				}
			}
		}

		if (DBG) Log.d(TAG, "  mTaskInfoGroupsList.size() = "
				+ mTaskInfoGroupsList.size()
				+ "  mOnlyWifiGroupsList.size() = "
				+ mOnlyWifiGroupsList.size()
				+ " isStartNewTask:"
				+ isStartNewTask);
		
		// A new task starts only when the active group was removed, and the general list is
		// preferred over the Wi-Fi list.
		if (mTaskInfoGroupsList.size() > 0) {
			if (isStartNewTask) {
				YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());
				if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			}else {
				if (DBG) Log.d(TAG,"don't need to start new task!");
			}
		}else if (mOnlyWifiGroupsList.size() > 0) {
			if (isStartNewTask) {
				YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new YandexIOTask(newGroup.getContext(),(YandexTaskInfo)newGroup.currentTask());

				if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			}else {
				if (DBG) Log.d(TAG,"don't need to start new task!");
			}
		} else {
			// Both lists are now empty, so no task remains current.
			mCurTask = null;
		}

		if (DBG)
			Log.d(TAG, "----- [onSdcardRemoved] end ------");
	}
	
	/**
	 * Searches every record of every group, not just the current ones, in the general list and
	 * then the Wi-Fi list. On a match, clients get state 2 for that record and the whole group is
	 * dropped. For the active group, the running task is also cancelled, its temporary download
	 * file deleted and the next group started.
	 */
	@Override
	void cancel(String taskId) {

		YandexTaskInfoGroup curGroup;
		boolean bFound = false;

		if (DBG) {
			Log.d(TAG, "----- [cancel] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		if (mTaskInfoGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
			for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
				curGroup = mTaskInfoGroupsList.get(i);
				for (int j=0 ; j<curGroup.getCount() ; j++) {
					if (DBG) Log.d(TAG, "taskId=" + taskId                            
							+ " curGroup.getCount():" + curGroup.getCount()
							+ " curGroup.getUuid:" +curGroup.getUuid());
					if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
							+ " name:" + curGroup.getChildAt(j).getFileName() );
					if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
						if (DBG) Log.d(TAG, "cancel notify cancel action");
						sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
						bFound = true;
						break;
					}
				}
				
				if (bFound) {
					if (DBG) Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
					if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) Log.d(TAG, "cancel removeGroupAndStartNewOne");
						if(mCurTask!=null) {
					    	mCurTask.cancel();
					    	if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
		        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}

						removeGroupAndStartNewOne((YandexTaskInfoGroup)curGroup);
					}else {
						if (DBG) Log.d(TAG, "cancel removeGroup");
						removeGroup((YandexTaskInfoGroup)curGroup);
					}

					break;
				}else {
					if (DBG) Log.d(TAG, "  bFound == false");
				}
			}
		}
		
		if (!bFound) {
			if (mOnlyWifiGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
				for (int i=0 ; i<mOnlyWifiGroupsList.size() ; i++) {
					curGroup = mOnlyWifiGroupsList.get(i);
					for (int j=0 ; j<curGroup.getCount() ; j++) {
						if (DBG) Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId                            
								+ " curGroup.getCount():" + curGroup.getCount()
								+ " curGroup.getUuid:" +curGroup.getUuid());
						if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
								+ " name:" + curGroup.getChildAt(j).getFileName() );
						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							if (DBG) Log.d(TAG, "cancel notify cancel action");
							sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
							bFound = true;
							break;
						}
					}
					
					if (bFound) {
						if (DBG) Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
						if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
							if (DBG) Log.d(TAG, "cancel removeGroupAndStartNewOne");
							if(mCurTask!=null) {
						    	mCurTask.cancel();
						    	if (mCurTask.taskInfo.getTaskType() == 0) {
									File file = new File(mCurTask.taskInfo.getTmpPath());
									boolean isSuccess = file.delete();
			        				if (DBG) Log.d(TAG, "isSuccess:" + isSuccess);
								}
							}

							removeGroupAndStartNewOne((YandexTaskInfoGroup)curGroup);
						}else {
							if (DBG) Log.d(TAG, "cancel removeGroup");
							removeGroup((YandexTaskInfoGroup)curGroup);
						}

						break;
					}else {
						if (DBG) Log.d(TAG, "  bFound == false");
					}
				}
			}
		}
		
		if (DBG) Log.d(TAG, "----- [cancel] end ------");
	}

	/**
	 * Pauses a task by id. For the active download, the record in the group is then replaced by a
	 * clone with cached cleared, wrapped in a fresh YandexIOTask. Late callbacks from the
	 * cancelled AsyncTasks hold the old record, so they only write to an object that is no longer
	 * in the group.
	 */
	@Override
	void pause(final String taskId) {
		YandexTaskInfoGroup curGroup;

		boolean bFound = false;

		if (DBG) {
			Log.d(TAG, "----- [pause] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
				&& !mCurTask.isPause()) {
			if (DBG) Log.d(TAG, " @@ found @@ ");
			mCurTask.pause();
			if(mCurTask.isDownLoadTask()) {
				YandexTaskInfo taskInfo = (YandexTaskInfo) mCurTask.taskInfo.clone();
				taskInfo.cached = false;
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				mCurTask = new YandexIOTask(mCurTask.context, taskInfo);
			}
		} else {
			if (mTaskInfoGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
				for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
					curGroup = mTaskInfoGroupsList.get(i);
					for (int j=0 ; j<curGroup.getCount() ; j++) {
						if (DBG) Log.d(TAG, "taskId=" + taskId                            
								+ " curGroup.getCount():" + curGroup.getCount()
								+ " curGroup.getUuid:" +curGroup.getUuid());
						if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
								+ " name:" + curGroup.getChildAt(j).getFileName() );
						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}
					
					if (bFound) {
						if (DBG) Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
						// For a queued group, the group's current record, not necessarily the
						// matched child, is marked with status 3 without notifying clients.
						YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
						mTask.setStatus(3, false);
						break;
					}else {
						if (DBG) Log.d(TAG, "  bFound == false " + " @@ not found @@ ");
					}
				}
			}
			
			if (!bFound) {
				if (mOnlyWifiGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
					for (int i=0 ; i<mOnlyWifiGroupsList.size() ; i++) {
						curGroup = mOnlyWifiGroupsList.get(i);
						for (int j=0 ; j<curGroup.getCount() ; j++) {
							if (DBG) Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId                            
									+ " curGroup.getCount():" + curGroup.getCount()
									+ " curGroup.getUuid:" +curGroup.getUuid());
							if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
									+ " name:" + curGroup.getChildAt(j).getFileName() );
							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						
						if (bFound) {
							if (DBG) Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
							YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
							mTask.setStatus(3, false);
							break;
						}else {
							if (DBG) Log.d(TAG, "  bFound == false " + " @@ not found @@ ");
						}
					}
				}
			}
		}

		if (DBG)
			Log.d(TAG, "----- [pause] end ------");

	}

	/**
	 * For the active idle task, status 4 is set and the task is started at once, with a toast if
	 * Wi-Fi is missing. For a queued group, its current record is marked 4 without a callback and
	 * runs once its group becomes current, since it no longer counts as paused.
	 */
	@Override
	void resume(String taskId) {
		YandexTaskInfoGroup curGroup;

		boolean bFound = false;

		if (DBG) {
			Log.d(TAG, "----- [resume] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
				&& !mCurTask.isCancel() && !mCurTask.isRunning()) {
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {
			if (mTaskInfoGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
				for (int i=0 ; i<mTaskInfoGroupsList.size() ; i++) {
					curGroup = mTaskInfoGroupsList.get(i);
					for (int j=0 ; j<curGroup.getCount() ; j++) {
						if (DBG) Log.d(TAG, "taskId=" + taskId                            
								+ " curGroup.getCount():" + curGroup.getCount()
								+ " curGroup.getUuid:" +curGroup.getUuid());
						if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
								+ " name:" + curGroup.getChildAt(j).getFileName() );
						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}
					
					if (bFound) {
						if (DBG) Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
						YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
						mTask.setStatus(4, false);
						break;
					}else {
						if (DBG) Log.d(TAG, "  bFound == false " + " @@ not found @@ ");
					}
				}
			}
			
			if (!bFound) {
				if (mOnlyWifiGroupsList.size()>0 && taskId != null && taskId.length() > 0) {
					for (int i=0 ; i<mOnlyWifiGroupsList.size() ; i++) {
						curGroup = mOnlyWifiGroupsList.get(i);
						for (int j=0 ; j<curGroup.getCount() ; j++) {
							if (DBG) Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId                            
									+ " curGroup.getCount():" + curGroup.getCount()
									+ " curGroup.getUuid:" +curGroup.getUuid());
							if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
									+ " name:" + curGroup.getChildAt(j).getFileName() );
							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						
						if (bFound) {
							if (DBG) Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" +mCurTask.getGroup().getUuid());
							YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
							mTask.setStatus(4, false);
							break;
						}else {
							if (DBG) Log.d(TAG, "  bFound == false " + " @@ not found @@ ");
						}
					}
				}
			}
			
		}

		if (DBG)
			Log.d(TAG, "----- [resume] end ------");
	}

	/**
	 * Persists the record's status by task_id. For statuses 6 and 3, it also stores progress and
	 * upload URL, so a stopped task keeps its progress across a reload; newStatus is used only in
	 * the failure log.
	 */
	private void updateTaskStatus(YandexIOTask task, int newStatus) {
		if (mDBProvider != null) {
			String where = "(task_id = ?)";
			String[] whereArgs = { task.taskInfo.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);
			
			if (DBG) Log.d(TAG,"updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
			if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
				if (DBG) Log.d(TAG,"updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
				values.put("task_progress", task.taskInfo.progress);
				values.put("task_upload_url", task.taskInfo.uploadUrl);
			}

			int d = mDBProvider.update("yandex_resume_table", values, where,
					whereArgs);
			if (d == 0) {
				Log.e(TAG, "updateTaskStatus failed, filename = "
						+ task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}

	/**
	 * Writes or updates the group row keyed by uuid: a query decides between insert and update.
	 * The token, size, app, net type and account are stored so that readTaskGroupFromDB can
	 * rebuild the group.
	 */
	private void writeGroupToDB(YandexTaskInfoGroup group) {
		if (DBG)
			Log.d(TAG, "---- writeGroupToDB() start ----");
		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			boolean hasExit = false;
			Cursor cur = mDBProvider.query("yandex_task_group_table",
					ConstantValue.COLS_YANDEX_TASK_GROUP, selection,
					selectionArgs, null, null, null);
			if (cur != null) {
				if (cur.moveToNext()) {
					hasExit = true;
				}

				if (null != cur) {
					cur.close();
					cur = null;
				}
			}

			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			values.put("group_file_size", group.getTotalFileSize(false));
			values.put("group_app_name", group.getAppName());
			values.put("group_app_type", group.getAppType());
			values.put("group_net_type", group.getNetType());
			values.put("group_account_name", group.getAccountName());
			
			if (DBG)
				Log.d(TAG, "  group.getId()    =" + group.getUuid());
			if (DBG)
				Log.d(TAG, "  group.getTotalFileSize(false) ="
						+ group.getTotalFileSize(false));
			if (DBG)
				Log.d(TAG, "  group.getAppName() ="
						+ group.getAppName());
			if (DBG)
				Log.d(TAG, "  group.getAppType() ="
						+ group.getAppType());
			if (DBG)
				Log.d(TAG, "  group.getNetType() ="
						+ group.getNetType());
			if (!hasExit) {
				long count = mDBProvider.insert("yandex_task_group_table", values);
				if (count < 0) {
					Log.e(TAG, "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				int d = mDBProvider.update("yandex_task_group_table", values,
						selection, selectionArgs);
				if (d == 0) {
					Log.e(TAG, "writeGroupToDB, update db fail");
					return;
				}
			}
		}

		if (DBG)
			Log.d(TAG, "---- writeGroupToDB() end ----");
	}

	/**
	 * Inserts one row per task using one writable database handle. It stops at the first failed
	 * insert, keeping the rows inserted before it, and because it always inserts, it runs once per
	 * group.
	 */
	private void writeTaskToDB(YandexTaskInfoGroup group) {
		if (mDBProvider != null) {
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			if (db == null) {
				return;
			}

			for (int i = 0; i < group.getCount(); i++) {
				YandexTaskInfo taskinfo = (YandexTaskInfo) group.getChildAt(i);

				ContentValues values = new ContentValues();
				values.put("task_id", taskinfo.taskId);
				values.put("task_state", taskinfo.status);
				values.put("task_type", taskinfo.taskType);
				values.put("directory", taskinfo.isDirectory ? 1 : 0);
				values.put("file_scr_path", taskinfo.srcPath);
				values.put("file_tmp_path", taskinfo.tmpPath);
				values.put("file_parent_path", taskinfo.parentPath);
				values.put("file_size", taskinfo.size);
				values.put("file_name", taskinfo.fileName);
				values.put("file_id", taskinfo.fileId);
				values.put("task_group_uuid", taskinfo.getGroup().getUuid());
				values.put("task_msg_id", taskinfo.msgId);
				values.put("task_progress", taskinfo.progress);
				values.put("task_upload_url", taskinfo.uploadUrl);
				values.put("file_dst_path", taskinfo.dstPath);
				

				long count = mDBProvider.insert(db, "yandex_resume_table", values);
				if (count < 0) {
					Log.e(TAG, "insert db fail");
					return;
				}
			}
		}
	}

	/**
	 * Deletes a group row by its _id; readTaskGroupFromDB uses it for invalid rows whose uuid may
	 * be missing.
	 */
	private void removeGroupFomeDbByID(int id) {
		if (DBG)
			Log.d(TAG, "removeGroupFomeDbByID for " + id);
		if (mDBProvider != null) {
			int lines = 0;
			String where = "(_id = ?)";
			String[] whereArgs = { id + "" };

			lines = mDBProvider.delete("yandex_task_group_table", where, whereArgs);
			if (DBG)
				Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
		}
	}

	private void removeGroupFomeDbByUUID(String groupId) {
		if (DBG)
			Log.d(TAG, "removeGroupFomeDbByUUID for " + groupId);
		if (mDBProvider != null) {
			int lines = 0;
			String where = "(group_uuid = ?)";
			String[] whereArgs = { groupId };

			lines = mDBProvider.delete("yandex_task_group_table", where, whereArgs);
			if (DBG)
				Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
		}

	}

	private void removeTaskByGroupUUId(String groupId) {
		if (DBG)
			Log.d(TAG, "removeTaskByGroupId for " + groupId);
		if (mDBProvider != null) {
			int lines = 0;
			String where = "(task_group_uuid = ?)";
			String[] whereArgs = { groupId };

			lines = mDBProvider.delete("yandex_resume_table", where,
					whereArgs);
			if (DBG)
				Log.d(TAG, "removeTaskByGroupId lines = " + lines);
		}
	}

	/**
	 * Rebuilds the saved groups. Columns are read by position in COLS_YANDEX_TASK_GROUP: _id,
	 * uuid, token, total size, app name, app type, net type and account. A group without uuid or
	 * token, or one left with no tasks, is collected and deleted after the cursor is closed.
	 */
	private ArrayList<YandexTaskInfoGroup> readTaskGroupFromDB( Context context) {
		ArrayList<YandexTaskInfoGroup> taskInfoGroups = new ArrayList<YandexTaskInfoGroup>();
		if (mDBProvider != null) {
			YandexTaskInfoGroup newGroup;
			Cursor cur = mDBProvider.query("yandex_task_group_table", ConstantValue.COLS_YANDEX_TASK_GROUP,
							null, null, null, null, null);
			
			int id;
			String uuid;
			String token;
			long totalFileSize ;
			String appName;
			int appType;
			int netType;
			String accountName;
			ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					id = cur.getInt(0);
					uuid = cur.getString(1);
					token =  cur.getString(2);
					totalFileSize = cur.getLong(3);
					appName = cur.getString(4);
					appType =  cur.getInt(5);
					netType = cur.getInt(6);
					accountName = cur.getString(7);
					
					if (uuid == null || uuid.length()==0
							  || token == null || token.length()==0) {
						Log.e(TAG, "readTaskGroupFromDB(), invalid group");
						
						invalidGroupIds.add(Integer.valueOf(id));
						invalidGroupsUUIDs.add(uuid);
						continue;
					}

					newGroup = new YandexTaskInfoGroup(context, uuid, token);
					newGroup.setTotalFileSize(totalFileSize);
					newGroup.setAppName(appName);
					newGroup.setAppType(appType);
					newGroup.setNetType(netType);
					newGroup.setAccountName(accountName);
					
					readTaskFromDB(newGroup);
					if (newGroup.getCount() > 0) {
						taskInfoGroups.add(newGroup);
					}else {
						invalidGroupIds.add(Integer.valueOf(id));
						invalidGroupsUUIDs.add(uuid);
						Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
					}
				}
			}

			if (null != cur) {
				cur.close();
				cur = null;
			}

			if (DBG)
				Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = "
						+ invalidGroupIds.size());
			if (invalidGroupIds.size() > 0) {
				for (int i = 0; i < invalidGroupIds.size(); i++) {
					int invalidId = invalidGroupIds.get(i).intValue();
					String invalidUuid = invalidGroupsUUIDs.get(i);
					if (DBG)
						Log.d(TAG, "invalidGroup " + i + " id=" + invalidId + " uuid="
								+ invalidUuid);
					removeGroupFomeDbByID(invalidId);
					// The task rows are deleted only when a uuid exists, because they are linked
					// to the group through task_group_uuid.
					if (invalidUuid != null && invalidUuid.length() > 0) {
						removeTaskByGroupUUId(invalidUuid);
					}
				}
			}
		}
		return taskInfoGroups;
	}

	/**
	 * Rebuilds a group's tasks in database row order, reading columns by position in COLS_YANDEX;
	 * position 12 is not read. A single row with status 2 empties the group and stops reading, so
	 * the caller deletes the group. Status-5 rows are counted into the progress index, and their
	 * file sizes are summed.
	 */
	private void readTaskFromDB( YandexTaskInfoGroup group) {
		if (mDBProvider != null && group != null && group.getUuid()!=null && group.getUuid().length()>0) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			Cursor cur = mDBProvider.query("yandex_resume_table", ConstantValue.COLS_YANDEX,
					selection, selectionArgs, null, null, null);
			if (cur != null) {
				YandexTaskInfo taskInfo;
				int progressIndex = 0;
				long progressSize = 0;
				while (cur.moveToNext()) {
					int tasktype = cur.getInt(3);
					
					taskInfo = new YandexTaskInfo(tasktype, group);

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
					taskInfo.uploadUrl = cur.getString(15);
					
					if (DBG) {
						Log.d(TAG, "----- [readTaskFromDB]  start ------");
						Log.d(TAG, "  fileName = " + taskInfo.getFileName());
						Log.d(TAG, "  status = " + taskInfo.getStatus());
						Log.d(TAG, "----- [readTaskFromDB]  end ------");
					}
					
					if (taskInfo.status == 2) {
						if (DBG) Log.w(TAG, "group is canceled");
						group.removeAll();
						break;
					} else if (taskInfo.status == 5) {
						// Example: rows with status 5 for a folder, 5 for a 100-byte file and 6
						// for a 200-byte file give progressIndex 2 and progressSize 100, because
						// folders add no size.
						progressIndex = progressIndex + 1;
						if (!taskInfo.isDirectory()) {
							progressSize = progressSize + taskInfo.getSize();
						}
					}
					group.addTask(taskInfo);

				}

				if (group.getCount() > 0) {
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}

				if (DBG)
					Log.d(TAG, "readTaskFromDB(), progressIndex="
							+ group.getProgressIndex()
							+ " ProgressSize="
							+ group.getProgressSize());
			}

			if (null != cur) {
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * Maps client exceptions to the numeric error codes used above; null and any unlisted type
	 * give 999. Since instanceof also matches subclasses, the first matching branch decides the
	 * code. Authorization failures give 2, and precondition or range failures give 5, which
	 * isRemovedByErrorCode treats as removing the group.
	 */
	private int transformErrorCode(Exception ex) {
		if (ex == null) {
			return 999;
		}
		
		if (ex instanceof CancelledDownloadException) {
			Log.e(TAG, "transformErrorCode CancelledDownloadException");
			return 999;
		} else if (ex instanceof CancelledPropfindException) {
			Log.e(TAG, "transformErrorCode CancelledPropfindException");
			return 999;
		} else if (ex instanceof CancelledUploadingException) {
			Log.e(TAG, "transformErrorCode CancelledUploadingException");
			return 999;
		} else if (ex instanceof DownloadNoSpaceAvailableException) {
			Log.e(TAG, "transformErrorCode DownloadNoSpaceAvailableException");
			return 3;
		} else if (ex instanceof DownloadNoSpaceAvailableException) {
			Log.e(TAG, "transformErrorCode DownloadNoSpaceAvailableException");
			return 3;
		} else if (ex instanceof DuplicateFolderException) {
			Log.e(TAG, "transformErrorCode DuplicateFolderException");
			return 999;
		} else if (ex instanceof FileNotModifiedException) {
			Log.e(TAG, "transformErrorCode FileNotModifiedException");
			return 999;
		} else if (ex instanceof FilesLimitExceededServerException) {
			Log.e(TAG, "transformErrorCode FilesLimitExceededServerException");
			return 301;
		} else if (ex instanceof FileTooBigServerException) {
			Log.e(TAG, "transformErrorCode FileTooBigServerException");
			return 301;
		} else if (ex instanceof InsufficientStorageException) {
			Log.e(TAG, "transformErrorCode InsufficientStorageException");
			return 3;
		} else if (ex instanceof IntermediateFolderNotExistException) {
			Log.e(TAG, "transformErrorCode IntermediateFolderNotExistException");
			return 103;
		} else if (ex instanceof PreconditionFailedException) {
			Log.e(TAG, "transformErrorCode PreconditionFailedException");
			return 5;
		} else if (ex instanceof RangeNotSatisfiableException) {
			Log.e(TAG, "transformErrorCode RangeNotSatisfiableException");
			return 5;
		} else if (ex instanceof RemoteFileNotFoundException) {
			Log.e(TAG, "transformErrorCode RemoteFileNotFoundException");
			return 104;
		} else if (ex instanceof RequestInterruptedException) {
			Log.e(TAG, "transformErrorCode RequestInterruptedException");
			return 999;
		} else if (ex instanceof ServerException) {
			Log.e(TAG, "transformErrorCode ServerException");
			return 205;
		} else if (ex instanceof ServerWebdavException) {
			Log.e(TAG, "transformErrorCode ServerWebdavException");
			return 205;
		} else if (ex instanceof ServiceUnavailableWebdavException) {
			Log.e(TAG, "transformErrorCode ServiceUnavailableWebdavException");
			return 205;
		} else if (ex instanceof SharingException) {
			Log.e(TAG, "transformErrorCode SharingException");
			return 999;
		} else if (ex instanceof UnknownServerWebdavException) {
			Log.e(TAG, "transformErrorCode UnknownServerWebdavException");
			return 205;
		} else if (ex instanceof UnsupportedMediaTypeException) {
			Log.e(TAG, "transformErrorCode UnsupportedMediaTypeException");
			return 204;
		} else if (ex instanceof WebdavClientInitException) {
			Log.e(TAG, "transformErrorCode WebdavClientInitException");
			return 203;
		} else if (ex instanceof WebdavFileNotFoundException) {
			Log.e(TAG, "transformErrorCode WebdavFileNotFoundException");
			return 104;
		} else if (ex instanceof WebdavForbiddenException) {
			Log.e(TAG, "transformErrorCode WebdavForbiddenException");
			return 203;
		} else if (ex instanceof WebdavInvalidUserException) {
			Log.e(TAG, "transformErrorCode WebdavInvalidUserException");
			return 2;
		} else if (ex instanceof WebdavIOException) {
			Log.e(TAG, "transformErrorCode WebdavIOException");
			return 206;
		} else if (ex instanceof WebdavNotAuthorizedException) {
			Log.e(TAG, "transformErrorCode WebdavNotAuthorizedException");
			return 2;
		} else if (ex instanceof WebdavSharingForbiddenException) {
			Log.e(TAG, "transformErrorCode WebdavSharingForbiddenException");
			return 999;
		} else if (ex instanceof WebdavUserNotInitialized) {
			Log.e(TAG, "transformErrorCode WebdavUserNotInitialized");
			return 203;
		} else {
			return 999;
		}
	}
}
