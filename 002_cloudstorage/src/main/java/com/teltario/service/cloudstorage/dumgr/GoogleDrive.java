/*
 * Queues, runs and stores Google Drive uploads and downloads, one file transfer at a time. Each
 * request becomes a group of per-file tasks: a download expands remote folders through the Drive
 * API, and an upload expands local files. Each group is written to two SQLite tables and added to
 * either the regular list or, for net type 1, the Wi-Fi-only list. mCurTask wraps the single task
 * in progress; when a file completes, startNewTask moves to the group's next task, and a finished,
 * failed or cancelled group is dropped by removeGroupAndStartNewOne, which starts the head of a
 * list. Group creation and database writes run on one single-thread executor and transfers on
 * another, so initDb must run first, because every database helper does nothing while mDBProvider
 * is null.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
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
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {
	/**
	 * The if (DBG) blocks below only log; turning the flag off changes no behaviour.
	 */
	static final boolean DBG = MgrLog.DBG;
	private static final String TAG = "GoogleDrive.java";

	/**
	 * Account type handed to TokenUtils.getAccountNamesByType when checking which accounts are
	 * still signed in; download builds its Account with the same literal.
	 */
	private static final String GOOGLE_TYPE = "com.google";

	/**
	 * A task group for one upload or download request. upload and download pass the storage
	 * (account) name as the token, and executeDownLoadTask later builds the Drive account from
	 * getToken(). Groups restored by readTaskGroupFromDB take the token from the group_token
	 * column, and rows with an empty token are discarded there.
	 */
	final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
		public GoogleDriveTaskInfoGroup(Context aContext, String aId,
				String aToken) {
			super(aContext, GoogleDrive.this.getCloudType(), aId);
			this.token = aToken;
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
	 * One file or folder of a group. For downloads srcPath holds the remote download or export URL
	 * and dstPath the local target; for uploads srcPath is the local file and dstPath the remote
	 * parent folder id. The storage type comes from getCloudType() through the constructor.
	 */
	final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
		public GoogleDriveTaskInfo(int aTaskType, TaskInfoGroup aGroup) {
			super(aTaskType, GoogleDrive.this.getCloudType(), aGroup);
		}

		@Override
		public void setTaskId(String aTaskId) {
			this.taskId = aTaskId;
		}

		/**
		 * Local parent directory of an upload source. upload compares it with the top-level
		 * parent, and updateDirectory matches it against a just-created folder's local path to
		 * hand that folder's id to its children.
		 */
		private String parentPath = null;
		/**
		 * Set when a download is served straight from the local cache; pause(String) clears it on
		 * the clone it swaps into the group.
		 */
		private boolean cached = false;

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}
		
		/**
		 * Field-by-field copy used by pause(String) to put a fresh task object into the group. The
		 * group, msgObj, replyto and copy targets are shared with the original rather than
		 * duplicated, and tryCounter and errorCode are not copied, so the copy keeps whatever the
		 * constructor gives them.
		 */
		@Override
		protected Object clone() {

			GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(
					getTaskType(), getGroup());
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
			newTaskInfo.msgObj = this.msgObj;
			newTaskInfo.replyto = this.replyto;
			newTaskInfo.copyDir = this.copyDir;
			newTaskInfo.copyfile = this.copyfile;
			newTaskInfo.msgId = this.msgId;
			newTaskInfo.uploadUrl = this.uploadUrl;
						
			return newTaskInfo;
		}

		/**
		 * Stored in the task row as task_upload_url and rewritten whenever updateTaskStatus saves
		 * a pause or error state; in this class it is filled only from the database row and by
		 * clone.
		 */
		String uploadUrl = null;
	}

	/**
	 * Runtime wrapper pairing one task with the AsyncTasks working on it, so cancel() and pause()
	 * can stop whichever stage is active. A new wrapper is made each time a task becomes current;
	 * the status lives in the shared taskInfo, so wrappers built around the same task see each
	 * other's changes.
	 */
	class GoogleDriveIOTask {
		Context context;
		GoogleDriveTaskInfo taskInfo;

		/**
		 * Handles of the stage in flight: digest check of a large cached file, network download,
		 * cache copy and upload. The download-side callbacks clear their own handle on completion,
		 * and cancel() and pause() cancel and null any that are still set.
		 */
		AsyncTask<Void, Long, Boolean> executeDownloadOperation;
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;
		AsyncTask<Void, Long, Boolean> uploadOperation;

		GoogleDriveIOTask(Context aContext, GoogleDriveTaskInfo aTaskInfo) {
			this.context = aContext;
			this.taskInfo = aTaskInfo;
		}

		public GoogleDriveTaskInfoGroup getGroup() {
			return (GoogleDriveTaskInfoGroup) ((GoogleDriveTaskInfoGroup) taskInfo
					.getGroup());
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
		 * Moves the task to newState, stores it and optionally tells the client. Once the status
		 * is 2 (what isCancel checks) every later call returns at once, so a cancelled task can't
		 * be revived through this taskInfo. A repeated state is not stored again, but a repeated 3
		 * (what isPause checks) still resends the callback, which is how initDb and the add paths
		 * re-announce a paused current task.
		 */
		void setStatus(final int newState, boolean aSendCallback) {
			if (DBG) {
				Log.d(TAG, "----- [GoogleDriveIOTask] setStatus start ------");
				Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
				Log.d(TAG, "  last status = " + taskInfo.getStatus());
				Log.d(TAG, "  new  status = " + newState);
				Log.d(TAG, "----- [GoogleDriveIOTask] setStatus end ------");
			}

			if (isCancel()) {
				return;
			}

			if (taskInfo.getStatus() != newState) {
				taskInfo.setStatus(newState);

				// The row update is queued on the single-thread mAddTaskExecutor, behind any
				// pending group inserts, and stores taskInfo.status as it is when the runnable
				// runs rather than newState.
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskStatus(GoogleDriveIOTask.this, newState);
					}
				});

				if (aSendCallback) {
					sendOnTaskStateChanged(taskInfo, newState);
				}

			} else {
				if (taskInfo.getStatus() == 3) {
					if (aSendCallback) {
						sendOnTaskStateChanged(taskInfo, newState);
					}
				} 
			}

			return;
		}

		boolean isCancel() {
			if (taskInfo.getStatus() == 2) {
				return true;
			}
			return false;
		}

		boolean isPause() {
			if (taskInfo.getStatus() == 3) {
				return true;
			}
			return false;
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
		 * Stops whatever stage is active for a running task, then marks it 2; a task that is not
		 * running just gets the status change. A download may have a digest check, a network read
		 * and a cache copy pending, so all three handles are cancelled; after cancel(true)
		 * AsyncTask calls onCancelled instead of onPostExecute, and the download loop sees
		 * isCancelled().
		 */
		void cancel() {
			if (DBG) {
				Log.d(TAG, "----- [GoogleDriveIOTask] cancel start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [GoogleDriveIOTask] cancel end ------");
			}

			// Only a running task has stages to stop; the task type decides which handles are
			// relevant.
			if (isRunning()) {
				if (isDownLoadTask()) {

					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}

					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}

					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}

				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
			}

			// State 2 is stored and reported even when nothing was in flight; callers delete a
			// download's temp file and drop the group themselves.
			setStatus(2, true);
		}

		/**
		 * Same stopping logic as cancel(), ending in state 3 instead of 2.
		 */
		void pause() {
			if (DBG) {
				Log.d(TAG, "----- [GoogleDriveIOTask] pause start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  progress = " + taskInfo.getProgress());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [GoogleDriveIOTask] pause end ------");
			}

			// Acts on a running task and also on one whose status is 0; any other idle state is
			// left untouched and no callback is sent.
			if (isRunning()
					|| taskInfo.getStatus() == 0) {
				if (isDownLoadTask()) {

					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}

					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}

					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}

				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
				setStatus(3, true);
			}
		}

		/**
		 * Marks the task 4 unless it is cancelled; it starts nothing itself, so resume(String)
		 * calls executeTask right after it.
		 */
		void resume() {
			if (DBG) {
				Log.d(TAG, "----- [GoogleDriveIOTask] resume start ------");
				Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				Log.d(TAG, "  status = " + taskInfo.getStatus());
				Log.d(TAG, "  isRunning() = " + isRunning());
				Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
						+ " downloadOperation = " + downloadOperation);
				Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
						+ " uploadOperation   = " + uploadOperation);
				Log.d(TAG, "----- [GoogleDriveIOTask] resume end ------");
			}

			if (isCancel()) {
				return;
			}

			setStatus(4, true);
		}
	}

	
	/**
	 * Maximum children requested per page by childList; larger folders are fetched page after
	 * page.
	 */
	private static final int PAGE_SIZE = 200;

	/**
	 * The single task being transferred or waiting to be; start, stop and notification paths go
	 * through it. Removal paths set it to null when they leave both lists empty.
	 */
	GoogleDriveIOTask mCurTask;
	private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList;
	/**
	 * Groups created with net type 1; executeTask starts their tasks only while
	 * DownloadAndUploadManager reports Wi-Fi, and removeGroupAndStartNewOne prefers this list
	 * after removing a group of the same kind.
	 */
	private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList;
	/**
	 * Runs group creation, restoration and every database write one at a time, so a group's rows
	 * are inserted before status updates queued later for it reach the table.
	 */
	private ExecutorService mAddTaskExecutor;
	/**
	 * Runs transfers one at a time: upload, digest check, download, move and copy AsyncTasks all
	 * queue here, so a new task waits until the previous stage finishes.
	 */
	private ExecutorService mIOTaskExecutor;
	private DBProvider mDBProvider;
	/**
	 * Message ids the client asked to cancel while their download group was still being built.
	 * Synchronized because download's doInBackground reads it on the executor thread; download's
	 * onPostExecute removes an entry once it has acted on it.
	 */
	private final java.util.List<String> canceList = java.util.Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Both executors are single-threaded, which is what serializes transfers and database work.
	 */
	public GoogleDrive() {
		super(false, false);
		mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
		mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
		mAddTaskExecutor = Executors.newSingleThreadExecutor();
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int getCloudType() {
		return 2;
	}

	/**
	 * Only records the id; download checks canceList before and after expanding the remote listing
	 * and drops the request if the id is present. Groups already queued are not touched here.
	 */
	@Override
	void cancelTaskByMsgId(String aMsgId) {
		Log.d(TAG, "addCancelList msgId:" + aMsgId);
		canceList.add(aMsgId);
	}

	/**
	 * Returns the task info whose msgId matches, searching regular groups and then Wi-Fi-only
	 * ones. Only the current task of each group is compared, so a matching task not yet reached in
	 * its group is not found, and null comes back when nothing matches.
	 */
	@Override
	TaskInfo getTaskId(Context aContext, String aMsgId) {
		if (mTaskInfoGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"
						+ mTaskInfoGroupsList.size() + " msgId:" + aMsgId);
			}
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();
				if (DBG) {
					Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}
				if (DBG) {
					Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:"
							+ mCurTaskInfo.taskId);
				}
				// aMsgId must not be null; the stored msgId may be.
				if (aMsgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}

		if (mOnlyWifiGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():"
						+ mOnlyWifiGroupsList.size() + " msgId:" + aMsgId);
			}

			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();
				if (DBG) {
					Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}
				if (DBG) {
					Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:"
							+ mCurTaskInfo.taskId);

				}

				if (aMsgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Sends one callback per queued group, regular list first, describing the group's current task
	 * with its stored progress.
	 */
	@Override
	void onGetUnfinishTask(Context aContext) {

		if (mTaskInfoGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"
						+ mTaskInfoGroupsList.size());
			}
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();
				if (DBG) {
					Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
							+ mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}
				sendOnResponseUnFinishTask(mCurTaskInfo,
						mCurTaskInfo.progress);
			}

		}

		if (mOnlyWifiGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():"
						+ mOnlyWifiGroupsList.size());
			}

			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();

				if (DBG) {
					Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
							+ mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}
				sendOnResponseUnFinishTask(mCurTaskInfo,
						mCurTaskInfo.progress);
			}
		}

		return;

	}

	/**
	 * Answers a client query with one entry per queued group, each describing that group's current
	 * task; with no groups the MsgObj goes back without tasks set.
	 */
	@Override
	void onQueryUnfinishTask(Context aContext, Message aMsg) {
		Bundle bundle = aMsg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		if (msgObj == null) {
			Log.e(TAG, "onQueryUnfinishTask msgObj == null");
			return;
		}

		int taskInfoLen = mTaskInfoGroupsList.size();
		int onlyWifiLen = mOnlyWifiGroupsList.size();

		// Regular groups fill the array from index 0 and Wi-Fi-only groups follow at taskInfoLen +
		// i; e.g. 2 regular and 1 Wi-Fi-only group give entries 0 and 1, then 2.
		int len = taskInfoLen + onlyWifiLen;

		if (len > 0) {
			if (DBG) {
				Log.d(TAG, "onQueryUnfinishTask len:" + len);
			}
			MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];

			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();

				if (DBG) {
					Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"
							+ mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}
				unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
				unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
				unFinishTasks[i].setNetType(mCurTaskInfo.getGroup()
						.getNetType());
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

			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList
						.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup
						.currentTask();
				if (DBG) {
					Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"
							+ mCurTaskInfo.fileName
							+ " curTaskInfoGroup.getUuid():"
							+ curTaskInfoGroup.getUuid());
				}

				unFinishTasks[taskInfoLen + i] = new MsgObj.UnFinishTaskObj();
				unFinishTasks[taskInfoLen + i]
						.setStorageType(mCurTaskInfo.storageType);
				unFinishTasks[taskInfoLen + i].setNetType(mCurTaskInfo
						.getGroup().getNetType());
				unFinishTasks[taskInfoLen + i].setTaskId(mCurTaskInfo.taskId);
				unFinishTasks[taskInfoLen + i]
						.setFileName(mCurTaskInfo.fileName);
				unFinishTasks[taskInfoLen + i].setSrcPath(mCurTaskInfo.srcPath);
				unFinishTasks[taskInfoLen + i].setDestPath(mCurTaskInfo.dstPath);
				unFinishTasks[taskInfoLen + i]
						.setProgress(mCurTaskInfo.progress);
				unFinishTasks[taskInfoLen + i].setSize(mCurTaskInfo.size);
				unFinishTasks[taskInfoLen + i].setStatus(mCurTaskInfo.status);
				unFinishTasks[taskInfoLen + i]
						.setErrCode(mCurTaskInfo.errorCode);
				unFinishTasks[taskInfoLen + i].setErrMsg(mCurTaskInfo.errorMsg);
				unFinishTasks[taskInfoLen + i]
						.setTaskType(mCurTaskInfo.taskType);
				unFinishTasks[taskInfoLen + i].setMsgId(mCurTaskInfo.msgId);
				unFinishTasks[taskInfoLen + i].setAppName(mCurTaskInfo.getGroup().getAppName());
			}

			msgObj.setUnFinishTasks(unFinishTasks);
		}

		sendOnResponseQueryUnFinishTask(msgObj, aMsg.replyTo);
	}

	/**
	 * Refreshes the notification with the current task's progress; nothing is sent when no task is
	 * current.
	 */
	@Override
	void onUpdateNotificationBar(Context aContext) {
		if (mCurTask != null) {
			if (DBG) {
				Log.d(TAG, "onUpdateNotificationBar");
			}
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,
					mCurTask.taskInfo.progress);
		}
		return;
	}

	/**
	 * Sets up the database once and restores unfinished groups; later calls only re-announce a
	 * paused current task. The first call creates DBProvider, reads groups on mAddTaskExecutor,
	 * then on the main thread appends them, drops groups whose account is gone and starts the
	 * first restored head if its list had been empty.
	 */
	@Override
	void initDb(final Context aContext, Handler aCfsHandler) {
		if (mDBProvider != null) {

			if (mCurTask != null
					&& mCurTask.taskInfo.status == 3) {
				mCurTask.setStatus(3, true);
			}
			return;
		}

		mDBProvider = new DBProvider(aContext);

		// Reading on mAddTaskExecutor keeps this database access on the same thread as every other
		// write.
		new AsyncTask<Void, Void, ArrayList<GoogleDriveTaskInfoGroup>>() {
			@Override
			protected ArrayList<GoogleDriveTaskInfoGroup> doInBackground(
					Void... params) {

				return readTaskGroupFromDB(aContext);
			}

			@Override
			protected void onPostExecute(
					ArrayList<GoogleDriveTaskInfoGroup> aResult) {
				// A null or empty result leaves the lists and mCurTask as they are.
				if (aResult != null && aResult.size() > 0) {
					Log.d(TAG, "initDb before mTaskInfoGroupsList.size():"
							+ mTaskInfoGroupsList.size()
							+ ", mOnlyWifiGroupsList.size():"
							+ mOnlyWifiGroupsList.size());

					// Sampled before the merge, so groups queued by an earlier upload or download
					// call keep their place; if a list already held groups, nothing is started
					// from it here and the restored groups wait behind them.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;

					addToGroupList(aResult);

					// Runs after the merge so restored groups of accounts that have since been
					// removed are cancelled and deleted before anything starts.
					cancelAllTaskByLoginAccount(aContext);

					Log.d(TAG, "initDb after mTaskInfoGroupsList.size():"
							+ mTaskInfoGroupsList.size() + " bShouldRun:"
							+ bShouldRun);
					Log.d(TAG, "initDb after mOnlyWifiGroupsList.size():"
							+ mOnlyWifiGroupsList.size()
							+ " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

					// The regular list is tried first; the Wi-Fi-only head is considered only when
					// the regular branch does not apply. A restored task stored as 3 becomes
					// current but stays paused and its state is re-sent.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
								.get(0);
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) curTaskInfoGroup
										.currentTask());
						if (DBG) {
							Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName
									+ " mCurTask.taskInfo.status:"
									+ mCurTask.taskInfo.status
									+ " mCurTask.isPause():"
									+ mCurTask.isPause());
						}

						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						} else {
							if(DBG){
								Log.d(TAG,"initDb 1111111");
							}
							mCurTask.setStatus(3, true);
						}
					} else if (bShouldRun_onlyWifi
							&& mOnlyWifiGroupsList.size() > 0) {
						GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList
								.get(0);
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) curTaskInfoGroup
										.currentTask());
						if (DBG) {
							Log.d(TAG, "mOnlyWifiGroupsList fileName:"
									+ mCurTask.taskInfo.fileName
									+ " mCurTask.taskInfo.status:"
									+ mCurTask.taskInfo.status
									+ " mCurTask.isPause():"
									+ mCurTask.isPause());
						}

						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						} else {
							if(DBG){
								Log.d(TAG,"initDb 1111111");
							}
							mCurTask.setStatus(3, true);
						}
					} else if (mCurTask != null && mCurTask.taskInfo.isError()) {
						if(DBG){
							Log.d(TAG,"initDb 22222");
						}
						executeTask(mCurTask, false);
					} else if (mCurTask != null
							&& mCurTask.taskInfo.status == 3) {
						if(DBG){
							Log.d(TAG,"initDb 33333");
						}
						mCurTask.setStatus(3, true);
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Splits restored groups by net type: 1 goes to the Wi-Fi-only list, any other value to the
	 * regular list, keeping the order they were read in.
	 */
	private void addToGroupList(ArrayList<GoogleDriveTaskInfoGroup> result) {
		for (int i = 0; i < result.size(); i++) {
			GoogleDriveTaskInfoGroup curTaskInfoGroup = result.get(i);
			if (curTaskInfoGroup.getNetType() == 1) {
				mOnlyWifiGroupsList.add(curTaskInfoGroup);
			} else {
				mTaskInfoGroupsList.add(curTaskInfoGroup);
			}
		}
	}

	/**
	 * Builds a Drive client for the named account with the full Drive OAuth2 scope, an Android
	 * HTTP transport and Jackson JSON. GoogleAccountCredential fetches the token when a request
	 * runs, so an account problem shows up as UserRecoverableAuthIOException from execute() rather
	 * than here.
	 */
	final Drive createGoogleDriveDevice(Context object, String aaccountName) {
		GoogleAccountCredential credential_n = GoogleAccountCredential
				.usingOAuth2(
						object,
						Arrays.asList("https://www.googleapis.com/auth/drive"));

		if (DBG) {
			Log.d(TAG, "credential_n.getScope()="
					+ credential_n.getScope());
		}

		// The credential is bound to this account name directly; no account picker is involved.
		credential_n.setSelectedAccountName(aaccountName);

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = new JacksonFactory();

		// the API's address is the setting teltario.drive.url, as for GoogleDriveService
		return new Drive.Builder(transport, jsonFactory, credential_n)
				.setRootUrl(System.getProperty("teltario.drive.url", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Validates the request, then on mAddTaskExecutor expands the local selection into a group of
	 * upload tasks and stores it, and on the main thread queues it and possibly starts it.
	 */
	@Override
	void upload(final Context aContext, Message aMsg) {
		Log.d(TAG, "upload");
		Bundle data = aMsg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data
				.getParcelable("bundle_key_msgobj");
		final Messenger replyto = aMsg.replyTo;
		// Bad requests are rejected before anything is queued: the client gets sendOnAddTaskError
		// and no group or row is created.
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
			return;
		}

		final String storageName = msgObj.getStorageObj().getStorageName();
		if (storageName == null) {
			Log.e(TAG, "storageName == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999,
					"Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5,
					"Invalid fileObj");
			return;
		}

		// storageName was already null-checked above; this also rejects an empty name, with code 5
		// instead of 999.
		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG,
					"msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5,
					"Invalid fileObj");
			return;
		}

		// doInBackground runs on mAddTaskExecutor and does the file walking and database inserts;
		// onPostExecute runs on the main thread and is where the lists and mCurTask change.
		AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
			@Override
			protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
			
				GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
						aContext, TaskInfoGroup.createGroupId(), storageName);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(aContext,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

				if (DBG) {
					Log.d(TAG, "upload appName:" + msgObj.getAppName()
							+ ", appType:" + newGroup.getAppType()
							+ ", isShowNotification:"
							+ msgObj.isShowNotificationBar()
							+ ", msgObj.getNetType():" + msgObj.getNetType());
				}

				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				// The target folder's file id; uploads address remote folders by id, not by path.
				String topDstDir = targetfile.getFileId();
				String msgId = msgObj.getMsgId();

				// Expands the selection into individual files and folders, unless the client says
				// it already did, and reports their total size.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(
						copyFileObj, msgObj.getIsAlreadyExpanded());
				// The parent of the first expanded entry is taken as the top level; e.g. for
				// expanded entries /sdcard/A and /sdcard/A/b.txt it is /sdcard, so /sdcard/A
				// uploads straight into topDstDir.
				String topFileParentPath = expandFilesInfo.expandfiles.get(0)
						.getParent();

				if (DBG) {
					Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);
				}

				for (File file : expandFilesInfo.expandfiles) {
					GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(
							1, newGroup);

					taskInfo.setFileName(file.getName());
					taskInfo.setSrcPath(file.getAbsolutePath());
					taskInfo.setDirectory(file.isDirectory());
					taskInfo.setParentPath(file.getParent());
					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setReplyto(replyto);

					if (DBG) {
						Log.d(TAG, "upload taskInfo.getPath():" + file.getPath()
								+ " getAbsolutePath:" + file.getAbsolutePath());
					}

					if (DBG) {
						Log.d(TAG, "upload taskInfo.getParentPath():"
								+ taskInfo.getParentPath()
								+ " topFileParentPath:" + topFileParentPath);
					}

					// Only top-level entries get a destination now. Deeper entries keep a null
					// dstPath until updateDirectory gives them their folder's remote id;
					// executeUploadTask fails a task whose dstPath is still empty.
					if (taskInfo.getParentPath().equals(topFileParentPath)) {
						taskInfo.setDstPath(topDstDir);
					}

					// Folders get no size here; only file lengths are recorded.
					if (!file.isDirectory()) {
						taskInfo.setSize(file.length());
					}

					if (DBG) {
						Log.d(TAG, "upload file.getName():" + file.getName()
								+ " isdir:" + file.isDirectory()
								+ " taskInfo.getDstPath():"
								+ taskInfo.getDstPath());
					}
					// Uploads use the app cache directory as tmpPath.
					taskInfo.setTmpPath(aContext.getCacheDir()
							.getAbsolutePath());
					newGroup.addTask(taskInfo);
				}

				// Only the first source is checked against a removed SD card; when it fails the
				// group is never stored and the client gets an empty group error.
				if (newGroup.getCount() > 0) {
					if(isExternalSdcardRemoved(aContext,newGroup.getChildAt(0).srcPath)){
						Log.e(TAG,"upload, external sdcard is Removed!");
						return null;
					}
					
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
					// Task rows are inserted before the group row, both on this executor thread,
					// before the group is handed to the main thread.
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);

					return newGroup;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
				if (result == null) {
					Log.e(TAG, "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
				} else {
					// Checked on the main thread after the rows were written, so for a removed
					// account the just-inserted rows are deleted again on mAddTaskExecutor and the
					// group is never queued.
					if (isLoginAccountRemoved(result.getContext(),
							result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 1, 999,
								"account is removed");
						return;
					}

					// Emptiness is sampled before adding, as in initDb. If its list already had groups,
					// or a transfer runs, the new group only waits in its list and the client is sent
					// state 7.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());

					Log.d(TAG, "upload bShouldRun:" + bShouldRun
							+ ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}

					// When both flags hold, the regular list wins. In the Wi-Fi-only branch the
					// task becomes current even without Wi-Fi; it then only shows a toast and
					// stays idle until onNetworkConnection or a later executeTask starts it.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) result.currentTask());
						Log.d(TAG, "upload !mCurTask.isPause():"
								+ (!mCurTask.isPause())
								+ " mCurTask.taskInfo.fileName:"
								+ mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							executeUploadTask(mCurTask);
						} else {
							mCurTask.setStatus(3,true);
						}

					} else if (bShouldRun_onlyWifi
							&& mOnlyWifiGroupsList.size() > 0) {
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) result.currentTask());
						Log.d(TAG, "upload !mCurTask.isPause():"
								+ (!mCurTask.isPause())
								+ " mCurTask.taskInfo.fileName:"
								+ mCurTask.taskInfo.fileName);

						if (!mCurTask.isPause()) {
							if (DownloadAndUploadManager.getInstance()
									.isWifiConnected()) {
								executeUploadTask(mCurTask);
							} else {
								DownloadAndUploadManager.getInstance()
										.showToast();
							}
						} else {
							mCurTask.setStatus(3,true);
						}

					} else {
						Log.d(TAG, "upload add new task");
						sendOnTaskStateChanged(
								(GoogleDriveTaskInfo) result.currentTask(), 7);
						// A group queued behind others still revives a stalled current task: one
						// left in an error state is re-executed with toasts allowed, and a paused
						// one re-sends state 3.
						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						} else if (mCurTask != null
								&& mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3,true);
						}
					}
				}
			}
		};

		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Checks the upload can run and starts UploadOperation on mIOTaskExecutor. A missing
	 * destination id, a missing source, or a source now shorter than the saved progress (e.g.
	 * progress 4096 on a 1000-byte file) fails the task with code 104 and state 6 and drops its
	 * group; a removed SD card reports state 2 and drops the group.
	 */
	private void executeUploadTask(final GoogleDriveIOTask task) {
		File file = new File(task.taskInfo.getSrcPath());
		String desPath = task.taskInfo.getDstPath();

		if (DBG) {
			Log.d(TAG, "executeUploadTask desPath:" + desPath
					+ ", getSrcPath:" + task.taskInfo.getSrcPath()
					+ ", filename:" + task.taskInfo.getFileName());
		}

		// check error
		if (desPath == null || desPath.length() == 0 || file == null
				|| (!file.exists()) || file.length() < task.taskInfo.progress) {

			Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
			Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.e(TAG, "  status = " + task.taskInfo.getStatus());
			Log.e(TAG, "  desPath= " + desPath);
			Log.e(TAG, "  file.exists() = " + file.exists());
			Log.e(TAG, "----- [executeUploadTask] checkerror end ------");

			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		if(isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath())){
			Log.e(TAG,"executeUploadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		task.setStatus(1, true);

		// Keeping the handle lets cancel() and pause() stop the upload.
		task.uploadOperation = (AsyncTask<Void, Long, Boolean>) new UploadOperation(
				GoogleDrive.this, task, file, desPath).executeOnExecutor(
				mIOTaskExecutor, new Void[0]);
	}

	/**
	 * Called after a task finishes: runs the group's next task with toasts allowed, or, when none
	 * is left, drops the group and starts the next one.
	 */
	final void startNewTask(GoogleDriveIOTask curTask) {
		if (curTask.getGroup().hasNext()) {
			TaskInfo nextTaskInfo = curTask.taskInfo.getGroup().nextTask();
			mCurTask = new GoogleDriveIOTask(curTask.context,
					(GoogleDriveTaskInfo) nextTaskInfo);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(curTask.getGroup());
		}
	}

	/**
	 * Drops a group from its list and deletes its rows on mAddTaskExecutor without touching
	 * mCurTask; callers that may remove the current group decide themselves what runs next.
	 */
	private void removeGroup(final GoogleDriveTaskInfoGroup group) {

		if (DBG) {
			Log.d(TAG, "----- [removeGroup] start ------");
			Log.d(TAG, "before mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d(TAG, "  group.getId() = " + group.getUuid()
					+ ", group.getNetType():" + group.getNetType());
		}

		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}

		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Deletes run on mAddTaskExecutor, after any writes already queued for the same
				// group, so those writes can't bring the rows back.
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});

		if (DBG) {
			Log.d(TAG, "after mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d(TAG, "----- [removeGroup] end ------");
		}
	}

	/**
	 * Drops a group, deletes its rows and makes the head of a list current, running it unless it
	 * is paused. The removed group's own list is preferred: a Wi-Fi-only removal tries the
	 * Wi-Fi-only list first, any other tries the regular list first. When both lists are empty
	 * mCurTask becomes null.
	 */
	final void removeGroupAndStartNewOne(final GoogleDriveTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
			Log.d(TAG, "  group.getId() = " + group.getUuid());
			Log.d(TAG, "  group.getNetType() = " + group.getNetType());
			Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
		}

		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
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
			Log.d(TAG, "group.currentTask().isError():"
					+ group.currentTask().isError());
		}
		// If the removed group is the current one and its task ended in error, that wrapper is
		// cancelled before being replaced, which stops its handles, changes its state to 2 and
		// reports that to the client.
		if (mCurTask != null
				&& mCurTask.getGroup().getUuid().equals(group.getUuid())
				&& group.currentTask().isError()) {
			if (DBG) {
				Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
			}
			mCurTask.cancel();
		}

		if (DBG) {
			Log.d(TAG, "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
		}

		if (group.getNetType() == 1) {
			if (mOnlyWifiGroupsList.size() > 0) {
				GoogleDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());

				if (DBG) {
					Log.d(TAG, "mOnlyWifiGroupsList task file name = "
							+ mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}
				// A paused head becomes current but is left stopped until resume(String) runs it.
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}

			} else if (mTaskInfoGroupsList.size() > 0) {
				GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());

				if (DBG) {
					Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}

			} else {
				mCurTask = null;
			}

		} else {
			if (mTaskInfoGroupsList.size() > 0) {
				GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());

				if (DBG) {
					Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}

			} else if (mOnlyWifiGroupsList.size() > 0) {
				GoogleDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());

				if (DBG) {
					Log.d(TAG, "mOnlyWifiGroupsList task file name = "
							+ mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, true);
				}
			} else {
				mCurTask = null;
			}
		}

		if (DBG) {
			Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
		}
	}

	/**
	 * Hands a just-created remote folder's id to its children: each later task of the group whose
	 * parentPath equals this folder's local srcPath gets fileId as both dstPath and fileId, and
	 * the dstPath is persisted. E.g. once /sdcard/A has id X, /sdcard/A/b.txt gets dstPath X,
	 * while /sdcard/A/C/d.txt waits for C.
	 */
	final void updateDirectory(GoogleDriveIOTask task, final String fileId) {
		if (DBG) {
			Log.d(TAG, "updateDirectory fileId:" + fileId
					+ " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
		}

		// Scanning starts after the progress index, since earlier tasks have already been
		// processed.
		for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task
				.getGroup().getCount(); i++) {
			final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo) task
					.getGroup().getChildAt(i);

			if (DBG) {
				Log.d(TAG, "item.taskInfo.getParentPath():"
						+ item.getParentPath() + " getFileName:" + item.getFileName());
			}

			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				if (DBG) {
					Log.d(TAG, "updateDirectory  task.taskInfo.getFileName():"
							+ task.taskInfo.getFileName());
				}
				item.setDstPath(fileId);
				item.setFileId(fileId);

				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskDstPath(item, fileId);
					}
				});
			}
		}
	}

	/**
	 * Writes the new dstPath into the task's row, matched by task_id, so readTaskFromDB restores
	 * the folder id after a restart; runs on mAddTaskExecutor.
	 */
	private void updateTaskDstPath(final GoogleDriveTaskInfo item, String dstPath) {
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = new String[] { item.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("file_dst_path", dstPath);
			int d = mDBProvider.update("googledrive_resume_table",
					values, selection, selectionArgs);
			if (d == 0) {
				Log.e(TAG, "updateTaskDstPath failed, filename = "
						+ item.fileName + " dstPath = " + dstPath);
			}
		}
	}

	/**
	 * Starts a task by type: 1 uploads, 0 downloads. Net type 1 groups start only while Wi-Fi is
	 * connected; otherwise nothing starts and a toast is shown when isShowToast. Any exception
	 * thrown while starting is caught and ignored here.
	 */
	private void executeTask(final GoogleDriveIOTask curTask,
			boolean isShowToast) {
		if (DBG) {
			Log.d(TAG, "----- [executeTask] start ------");
			Log.d(TAG, "  fileName = " + curTask.taskInfo.getFileName());
			Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
			Log.d(TAG, "  TaskType = " + curTask.taskInfo.getTaskType());
			Log.d(TAG, "  netType = " + curTask.getGroup().getNetType());
			Log.d(TAG, "----- [executeTask] end ------");
		}

		try {
			if (curTask.taskInfo.getTaskType() == 1) {
				if (curTask.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeUploadTask(curTask);
					} else {
						if (isShowToast) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeUploadTask(curTask);
				}

			} else if (curTask.taskInfo.getTaskType() == 0) {
				if (curTask.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeDownLoadTask(curTask, null);
					} else {
						if (isShowToast) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeDownLoadTask(curTask, null);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * MIME type the Drive API gives folders; isGoogleDirectory compares against it to choose
	 * between recursing and downloading.
	 */
	public static final String GOOGLE_FOLDER_MIME = "application/vnd.google-apps.folder";

	private boolean isGoogleDirectory(com.google.api.services.drive.model.File file) {
		return GOOGLE_FOLDER_MIME.equals(file.getMimeType());
	}

	/**
	 * Fetches metadata for each selected remote id, then expands the results recursively into
	 * download tasks. Each failure is logged and rethrown so download can map it to an error code;
	 * one failing id aborts the whole expansion.
	 */
	public ArrayList<GoogleDriveTaskInfo> expandFiles(Drive aDrive,
			MsgObj.FileObj[] aDirs, String aParentPath, GoogleDriveTaskInfoGroup aGroup)
			throws Exception {
		ArrayList<GoogleDriveTaskInfo> taskInfos = new ArrayList<GoogleDriveTaskInfo>();
		ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
		for (MsgObj.FileObj fileObj : aDirs) {

			if (DBG) {
				Log.d(TAG, "expandFiles  fileObj.getFileId():"
						+ fileObj.getFileId());
			}

			com.google.api.services.drive.model.File file = null;
			try {
				Drive.Files.Get myGet = aDrive.files().get(fileObj.getFileId());
				if (DBG) {
					Log.d(TAG, "expandFiles myGet");
				}

				file = myGet.execute();
				Log.d(TAG, "expandFiles file");
			} catch (UserRecoverableAuthIOException e) {
				Log.e(TAG, "expandFiles UserRecoverableAuthIOException");
				throw e;
			} catch (GoogleJsonResponseException e) {
				GoogleJsonError error = e.getDetails();
				int errCode = error.getCode();
				String errMsgString = error.getMessage();
				Log.e(TAG, "expandFiles GoogleJsonResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				throw e;
			} catch (HttpResponseException e) {
				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				Log.e(TAG, "expandFiles HttpResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "expandFiles IOException");
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "expandFiles Exception");
				throw e;
			}

			files.add(file);
		}

		// Tasks are collected into taskInfos in the order the recursion visits them.
		return expandFiles(aDrive, files, taskInfos, aParentPath, aGroup);
	}

	/**
	 * Depth-first, parent before children: an entry's task is added before its folder is listed,
	 * so in the group a folder's task comes before its contents. Paths are built relative to
	 * aParentPath, e.g. folder Photos holding a.jpg under "" gives /Photos and /Photos/a.jpg;
	 * download later prefixes the local target folder.
	 */
	private ArrayList<GoogleDriveTaskInfo> expandFiles(Drive aDrive,
			ArrayList<com.google.api.services.drive.model.File> aDirs,
			ArrayList<GoogleDriveTaskInfo> taskInfos,
			String aParentPath, GoogleDriveTaskInfoGroup aGroup)
			throws Exception {
		if (aDirs != null && aDirs.size() > 0) {

			if (DBG) {
				Log.d(TAG, "files.size():" + aDirs.size());
			}

			for (com.google.api.services.drive.model.File file : aDirs) {
				// Titles are used unchanged, so a title containing a separator or .. ends up in
				// the path as is; download filters the results through isInsideFolder.
				String path = aParentPath + "/" + file.getTitle();
				String downloaderUrl = file.getDownloadUrl();
				// Google-native documents have export links instead of a direct download URL; the
				// first entry of that map is taken, so the exported format depends on the map's
				// iteration order.
				if (file.getDownloadUrl() == null
						&& file.getExportLinks() != null) {
					downloaderUrl = file.getExportLinks().entrySet()
							.iterator().next().getValue();
					if (DBG) {
						Log.d(TAG, "devuser mime : "
								+ file.getExportLinks().entrySet().iterator()
										.next().getKey());
					}
				}

				GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(
						0, aGroup);
				// Modified time in milliseconds, as text; together with fileId and storage type it
				// is the cache lookup key in executeDownLoadTask.
				newTaskInfo.setLastModifidTime(file.getModifiedDate()
						.getValue() + "");
				newTaskInfo.setFileName(file.getTitle());
				newTaskInfo.setFileId(file.getId());
				newTaskInfo.setDstPath(path);
				newTaskInfo.setDirectory(isGoogleDirectory(file));
				newTaskInfo.setSrcPath(downloaderUrl);
				// Folders get no size; a file without a reported size counts as 0, which also adds
				// nothing to the group total.
				if (!isGoogleDirectory(file)) {
					newTaskInfo
							.setSize(file.getFileSize() == null ? 0L : file
									.getFileSize().longValue());
				}

				if (DBG) {
					Log.d(TAG, "file.getId():" + file.getId()
							+ " file.getTitle():" + file.getTitle()
							+ " srcpath:" + downloaderUrl + " isdir:"
							+ isGoogleDirectory(file));
				}

				if (DBG) {
					Log.d(TAG, "file.getModifiedDate().getValue(): despath:"
							+ path);
				}

				taskInfos.add(newTaskInfo);

				// Each folder costs one or more list calls through childList before its siblings
				// are processed.
				if (isGoogleDirectory(file)) {
					expandFiles(aDrive, childList(aDrive, file.getId()),
							taskInfos, path, aGroup);
				}
			}

		} else {
			Log.e(TAG, "files == null || && files.size() = 0");
		}

		return taskInfos;
	}

	/**
	 * Lists the non-trashed children of a folder, following page tokens until none is returned; a
	 * null page or null item list ends the loop with what has been collected so far.
	 */
	private ArrayList<com.google.api.services.drive.model.File> childList(Drive aDrive, String aFileID)
			throws IOException {
		if (DBG) {
			Log.d(TAG, "childList fileID=" + aFileID);
		}

		ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		// The id is placed inside single quotes in the Drive query, e.g. id abc gives trashed =
		// false and 'abc' in parents.
		String query = "trashed = false and '" + aFileID + "' in parents";
		Drive.Files.List request = aDrive.files().list().setQ(query);
		request.setMaxResults(PAGE_SIZE);

		do {
			FileList fileList = request.execute();
			if (fileList == null || fileList.getItems() == null) {
				if (DBG) {
					Log.d(TAG, " get null and break");
				}
				break;
			}

			if (DBG) {
				Log.d(TAG, "childList children size ="
						+ fileList.getItems().size());
			}

			result.addAll(fileList.getItems());

			for (com.google.api.services.drive.model.File file : fileList.getItems()) {

				if (file != null) {
					if (DBG) {
						Log.d(TAG, "   children.getItems() file name ="
								+ file.getTitle());
					}
				}
			}

			String strNextPageToken = fileList.getNextPageToken();
			if (DBG) {
				Log.d(TAG, "fileList.getNextPageToken() != null is "
						+ (strNextPageToken != null));
			}

			if (strNextPageToken == null || strNextPageToken.length() <= 0) {
				break;
			}

			request.setPageToken(strNextPageToken);
		} while (true);
		return result;
	}

	/**
	 * Checks whether the download target accepts new entries by creating a devuser directory under
	 * it. A probe it had to create is deleted again when writable; an existing one is only
	 * checked. Any exception counts as not writable.
	 */
	private boolean isFolderWritable(String aPath) {
		try {
			if (DBG) {
				Log.d(TAG, "download fullPath:" + aPath);
			}

			// The probe name is fixed, and an existing devuser entry under the target is never
			// deleted.
			String path = aPath + File.separator + "devuser";

			if (DBG) {
				Log.d(TAG, "download path:" + path);
			}

			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();

				if (!file.canWrite()) {
					if (DBG) {
						Log.d(TAG, "download file.canWrite():"
								+ file.canWrite());
					}
					return false;

				} else {
					if (DBG) {
						Log.d(TAG, "download file.canWrite()");
					}

					file.delete();

					return true;
				}
			} else {
				if (!file.canWrite()) {
					if (DBG) {
						Log.d(TAG, "download !file.canWrite()");
					}

					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "download exception");
		}

		return false;
	}

	/**
	 * Maps a Drive JSON error's HTTP status to this module's error codes: 401 gives 2, 403 gives
	 * 209, 404 gives 201, 400 gives 5; other statuses, a null exception or missing details give
	 * 999. isRemovedByErrorCode then decides the outcome, e.g. 404 becomes 201, which removes the
	 * group and deletes the temp file.
	 */
	final int getErrMsg(GoogleJsonResponseException e) {
		int errMsg;

		if (e == null) {
			return 999;
		}

		GoogleJsonError error = e.getDetails();
		if (error == null) {
			return 999;
		}

		int errCode = error.getCode();
		Log.d(TAG, "getErrMsg error.getCode()=" + errCode);
		switch (errCode) {
		case 401: {
			errMsg = 2;
		}
			;
			break;

		case 403: {
			errMsg = 209;
		}
			;
			break;

		case 404: {
			errMsg = 201;
		}
			;
			break;

		case 400: {
			errMsg = 5;
		}
			;
			break;

		default: {
			errMsg = 999;
		}
			break;
		}

		return errMsg;
	}

	/**
	 * Codes not listed, including 0, 104, 206 and 999, fall through to 1. A failed download that
	 * never set errorCode (stream ended early, empty srcPath, null stream) keeps 0 and so is
	 * retried.
	 */
	final int isRemovedByErrorCode(int aErrorCode) {
		Log.d(TAG, "isRemovedByErrorCode errorCode:" + aErrorCode);
		// return 0, remove group and delete the temp file
		// return 1, try again
		// return 2, remove group but keep the temp file
		switch (aErrorCode) {

		case 2: {
			return 2;
		}
		case 3:
		case 5:
		case 201:
		case 202:
		case 203:
		case 209: {
			return 0;
		}
		}
		return 1;
	}

	/**
	 * This builds a group from the remote listing, writes it to the database, then queues it. It
	 * starts only if its list was empty and no transfer runs.
	 */
	@Override
	void download(final Context aContext, Message aMsg) {
		Log.d(TAG, "download");

		Bundle data = aMsg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data
				.getParcelable("bundle_key_msgobj");
		final Messenger replyto = aMsg.replyTo;

		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		final String storageName = msgObj.getStorageObj().getStorageName();
		if (storageName == null) {
			Log.e(TAG, "storageName == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid fileObj");
			return;
		}

		// A missing target folder or an empty storage name is reported with code 5; the other
		// checks above use 999.
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5,
					"Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG,
					"msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5,
					"Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
			// Written in doInBackground on the executor thread and read in onPostExecute on the
			// main thread; errorCode stays 0 when no failure sets it.
			private volatile int errorCode;
			private volatile String errorString;
			private volatile String msgId;

			@Override
			protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {

				msgId = msgObj.getMsgId();

				// A cancel recorded before work starts ends the request at once; onPostExecute
				// then removes the id from canceList and reports the error.
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId)) {
					Log.e(TAG, "cancel task!!");
					return null;
				}

				if (DBG) {
					Log.d(TAG, "download(), start at = "
							+ System.currentTimeMillis());
				}

				GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
						aContext, TaskInfoGroup.createGroupId(), storageName);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(aContext,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());

				if (DBG) {
					Log.d(TAG, "download appName:" + msgObj.getAppName()
							+ ", appType:" + newGroup.getAppType()
							+ ", isShowNotification:"
							+ msgObj.isShowNotificationBar()
							+ ", msgObj.getThumbnailType():"
							+ msgObj.getThumbnailType() + ", msgObj.getNetType():"
							+ msgObj.getNetType());
				}

				// Only the account name is used afterwards; the Account object just pairs it with
				// the com.google type.
				Account account = new Account(
						msgObj.getStorageObj().getStorageName(), "com.google");

				Drive drive = createGoogleDriveDevice(aContext, account.name);
				if (drive != null) {

					MsgObj.FileObj copyDir = msgObj.getFileObjPath();
					MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
					String targetFolder = copyDir.getFullPath();
					long totalFileSize = 0;

					// Refused before any network call if the local target can't take new entries.
					if (!isFolderWritable(copyDir.getFullPath())) {
						if (DBG) {
							Log.d(TAG,
									"download !isFolderWritable(copyDir.getFullPath())");
						}

						errorCode = 999;
						errorString = "folder not writable";
						return null;
					}

					// expandFiles either returns the full list or throws; on a throw no task is
					// added, so the auth and JSON cases below fall through to the count check and
					// end in a null result carrying their code.
					try {
						ArrayList<GoogleDriveTaskInfo> taskInfoList = expandFiles(
								drive, copyFileObj, "", newGroup);

						for (GoogleDriveTaskInfo taskInfo : taskInfoList) {
							String dstPath = taskInfo.getDstPath();
							// Entries that would land outside the target after canonicalization
							// are skipped, e.g. a title .. gives targetFolder + /.., which
							// resolves to the target's parent.
							if (!isInsideFolder(targetFolder, targetFolder + dstPath)) {
								Log.e(TAG, "download, skip entry outside target folder: "
										+ taskInfo.getFileName());
								continue;
							}
							taskInfo.setDstPath(targetFolder + dstPath);

							// The temp name is the destination plus the time of day: a.pdf added
							// at 14:30:05 gets a.pdf_143005.tmp beside it. It is stored with the
							// task row, so a resumed download appends to the same file.
							SimpleDateFormat df = new SimpleDateFormat(
									"HH:mm:ss");

							taskInfo.setTmpPath(taskInfo.dstPath
									+ "_"
									+ df.format(new Date()).replaceAll(":", "")
									+ ".tmp");
							taskInfo.setReplyto(replyto);
							taskInfo.setCopyDir(copyDir);
							taskInfo.setCopyfile(copyFileObj);
							taskInfo.setMsgId(msgId);
							taskInfo.setMsgObj(msgObj);

							newGroup.addTask(taskInfo);

							totalFileSize += taskInfo.getSize();
						}

					} catch (UserRecoverableAuthIOException e) {
						Log.e(TAG, e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleAuthException e) {
						Log.e(TAG, e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleJsonResponseException e) {
						Log.e(TAG, e.toString());
						errorCode = getErrMsg(e);
						errorString = e.getMessage();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						// Other I/O errors map to 206 and unexpected ones to 999, and both return
						// at once.
						errorCode = 206;
						errorString = e.getMessage();
						return null;

					} catch (Exception e) {
						Log.e(TAG, e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						return null;

					}

					Log.d(TAG, "download(), newGroup.getCount() = "
							+ newGroup.getCount());

					// Checked again because listing a large tree can take long and a cancel may
					// arrive meanwhile; in that case the group is not written.
					if (msgId != null && msgId.length() > 0
							&& canceList.contains(msgId)) {
						Log.e(TAG, "11 cancel task!!");
						return null;
					}

					if (newGroup.getCount() > 0) {
						// Only the first task's destination is checked; every task added above
						// lies under the same target folder.
						if (isExternalSdcardRemoved(aContext,newGroup.getChildAt(0).dstPath)) {
							Log.e(TAG, "download, external sdcard is Removed!");
							errorCode = 999;
							errorString = "external sdcard is removed";
							return null;
						}

						newGroup.moveToFrist();
						newGroup.setTotalFileSize(totalFileSize);

						if (DBG) {
							Log.d(TAG, "download(), start write db = "
									+ System.currentTimeMillis());
						}

						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);

						if (DBG) {
							Log.d(TAG, "download(), end write db = "
									+ System.currentTimeMillis());
						}

						return newGroup;
					}
				} else {
					Log.e(TAG, "drive == null");
				}
				return null;
			}

			@Override
			protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
				if (result == null) {
					Log.e(TAG, "download, result is null");

					// The cancel entry is removed so the same id is not refused again; the client
					// still gets the add-task error with whatever code was recorded, 0 for a plain
					// cancel.
					if (msgId != null && msgId.length() > 0
							&& canceList.contains(msgId)) {
						if (DBG) {
							Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
						}
						canceList.remove(msgId);
					}

					sendOnAddTaskError(msgObj, replyto, 0, errorCode,
							errorString);
				} else {
					if (isLoginAccountRemoved(result.getContext(),
							result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999,
								"account is removed");
						return;
					}

					// A cancel that arrived after the rows were written: they are deleted again
					// and the request ends with an error instead of being queued.
					if (msgId != null && msgId.length() > 0
							&& canceList.contains(msgId)) {
						if (DBG) {
							Log.d(TAG, "onPostExecute cancel task!!");
						}
						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});

						sendOnAddTaskError(msgObj, replyto, 0,
								errorCode, errorString);
						return;
					}

					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());

					Log.d(TAG, "download bShouldRun:" + bShouldRun
							+ ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}

					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"
								+ (!mCurTask.isPause())
								+ " mCurTask.taskInfo.fileName:"
								+ mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask, msgObj);
						} else {
							mCurTask.setStatus(3, true);
						}
					} else if (bShouldRun_onlyWifi
							&& mOnlyWifiGroupsList.size() > 0) {
						mCurTask = new GoogleDriveIOTask(aContext,
								(GoogleDriveTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"
								+ (!mCurTask.isPause())
								+ " mCurTask.taskInfo.fileName:"
								+ mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
							if (DownloadAndUploadManager.getInstance()
									.isWifiConnected()) {
								executeDownLoadTask(mCurTask, msgObj);
							} else {
								DownloadAndUploadManager.getInstance()
										.showToast();
							}
						} else {
							mCurTask.setStatus(3, true);
						}
					} else {
						Log.d(TAG, "download add new task");
						sendOnTaskStateChanged(
								(GoogleDriveTaskInfo) result.currentTask(), 7);	
						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						} else if (mCurTask != null
								&& mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3,true);
						}
					}
				}
			}
		};
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * True when aPath, after canonicalization, lies strictly below aFolder. A separator is
	 * appended to the folder first, so /sdcard/Dl2/x does not count as inside /sdcard/Dl, and the
	 * folder itself is not inside. An I/O error while resolving counts as outside.
	 */
	private boolean isInsideFolder(String aFolder, String aPath) {
		try {
			String base = new File(aFolder).getCanonicalPath();
			String target = new File(aPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			Log.e(TAG, "isInsideFolder " + e.toString());
			return false;
		}
	}

	/**
	 * True when the name is null or empty, when no com.google account is signed in, or when none
	 * has exactly this name.
	 */
	private boolean isLoginAccountRemoved(Context context, String result) {
		boolean isRemoved = false;
		if (result == null || result.length() == 0) {
			isRemoved = true;
			return isRemoved;
		}
		TokenUtils googledriveTokenUtils = TokenUtils.getInstance(context);
		String[] googledriveAccountList = googledriveTokenUtils
				.getAccountNamesByType(GOOGLE_TYPE);
		if (googledriveAccountList == null
				|| googledriveAccountList.length == 0) {
			isRemoved = true;
			if (DBG) {
				Log.d(TAG,
						"isLoginAccountRemoved googledriveAccountList.length == 0 remove googledrive data!");
			}
		} else {

			if (DBG) {
				Log.d(TAG, "isLoginAccountRemoved googledriveAccountList");
			}

			for (int i = 0; i < googledriveAccountList.length; i++) {
				if (result.equals(googledriveAccountList[i])) {

					if (DBG) {
						Log.d(TAG,
								"accountName.equals(googledriveAccountList[i].name)");
					}

					return false;
				}
			}

			isRemoved = true;
		}

		return isRemoved;
	}

	/**
	 * Runs one download task. A folder task only creates the local directory and moves on. A file
	 * first checks the shared cache by file id, modified time and storage type: with no entry it
	 * downloads; over 20 MiB it verifies the cached copy's digest first; smaller files copy an
	 * existing cached file directly or download if it has gone.
	 */
	private void executeDownLoadTask(final GoogleDriveIOTask curTask,
			final MsgObj msgObj) {
		String path = curTask.taskInfo.getDstPath();
		if (DBG) {
			Log.d(TAG, "executeDownLoadTask DstPath : " + path);
		}

		if (DBG) {
			Log.d(TAG, "executeDownLoadTask srcpath : " + curTask.taskInfo.srcPath);
		}

		// A task without a destination fails with code 104 and state 6 and its group is dropped.
		if (path == null || path.length() == 0) {

			curTask.taskInfo.setErrorCode(104);
			curTask.setStatus(6, true);

			removeGroupAndStartNewOne(curTask.getGroup());
			return;
		}
		
		// A removed SD card cancels the group: the client gets state 2 and the next group starts.
		if(isExternalSdcardRemoved(curTask.context,path)){
			Log.e(TAG,"executeDownLoadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(curTask.taskInfo, 2);
			removeGroupAndStartNewOne(curTask.getGroup());
			return;
		}

		File file = new File(path);
		String parentPath = file.getParent();
		File parentFile = new File(parentPath);

		// Parent directories are created up front, for folders and files alike.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		// Folders finish at once with state 5, even if mkdirs fails, and the next task starts
		// within the same call.
		if (curTask.taskInfo.isDirectory) {

			if (DBG) {
				Log.d(TAG,
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
				Log.d(TAG, "  fileName = " + curTask.taskInfo.getFileName());
				Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
				Log.d(TAG, "  file.exists() = " + file.exists());
				Log.d(TAG,
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
			}

			if (!file.exists()) {
				boolean isSuccess = file.mkdirs();

				if (DBG) {
					Log.d(TAG, "executeDownLoadTask isSuccess:" + isSuccess);
				}
			} else {
				if (DBG) {
					Log.d(TAG, "executeDownLoadTask file.exists()");
				}
			}

			curTask.setStatus(5, true);
			startNewTask(curTask);
		} else {
			if (DBG) {
				Log.d(TAG,
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
				Log.d(TAG, "  fileName = " + curTask.taskInfo.getFileName());
				Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
				Log.d(TAG,
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
			}

			// State 1 is stored and reported before the cache lookup and transfer begin.
			curTask.setStatus(1, true);

			if (curTask.isCancel() || curTask.isPause()) {
				return;
			}

			CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
					.getCacheFilePath(curTask.taskInfo.getFileId(),
							curTask.taskInfo.getLastModifidTime(),
							curTask.taskInfo.getStorageType());

			if (DBG) {
				Log.d(TAG, "executeDownLoadTask getCacheFilePath end");
			}

			// The group token holds the account name, as set by upload and download, so it serves
			// as the Drive account here.
			Account account = new Account(curTask.getGroupToken(), "com.google");
			Drive drive = createGoogleDriveDevice(curTask.context, account.name);

			if (cacheData == null) {
				Log.d(TAG, "cacheData == null, begin to download");

				executeDownloadFile(curTask, drive, msgObj);
			} else {
				if (DBG) {
					Log.d(TAG,
							"----- [executeDownLoadTask]  getCacheFilePath start ------");
					Log.d(TAG, "  fileName = " + curTask.taskInfo.getFileName());
					Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
					Log.d(TAG, "  cachePath = " + cacheData.cachePath);
					Log.d(TAG,
							"  time = " + curTask.taskInfo.getLastModifidTime());
					Log.d(TAG,
							"----- [executeDownLoadTask]  getCacheFilePath end ------");
				}

				// 20 << 20 is 20,971,520 bytes. Larger cached files are checked against the stored
				// digest on mIOTaskExecutor first; smaller ones are copied as soon as the cache
				// file exists.
				if (curTask.taskInfo.size > (20 << 20)) {
					executeDownLoad(curTask, drive, msgObj, cacheData);
				} else {
					if (cacheData.cachePath != null
							&& cacheData.cachePath.length() > 0
							&& new File(cacheData.cachePath).exists()) {
						curTask.taskInfo.cached = true;

						executeCopyTask(curTask, cacheData.cachePath);
					} else {

						executeDownloadFile(curTask, drive, msgObj);
					}
				}
			}
		}
	}

	/**
	 * Chooses between reusing and re-downloading a large cached file. doInBackground hashes the
	 * cache file and returns true only when it exists and its hex digest equals cacheData.md5;
	 * onPostExecute copies it in on a match and downloads otherwise.
	 */
	private void executeDownLoad(final GoogleDriveIOTask curTask,
			final Drive drive, final MsgObj msgObj, final CacheData cacheData) {
		curTask.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (cacheData.cachePath != null
						&& cacheData.cachePath.length() > 0 &&

						new File(cacheData.cachePath).exists()) {

					Log.d(TAG, "executeDownLoad cacheData.cachePath:"
							+ cacheData.cachePath);

					DigestInputStream dis = null;
					MessageDigest md = null;
					String md5 = null;

					try {
						// The digest algorithm is SHA-512; the hex string from byteArrayToHex is
						// compared with the md5 field unchanged.
						md = MessageDigest.getInstance("SHA-512");
						dis = new DigestInputStream(new FileInputStream(
								new File(cacheData.cachePath)), md);
						byte[] buff = new byte[256 * 1024];

						// DigestInputStream updates the digest as bytes pass through, so the empty
						// loop just drains the file in 256 KiB reads; it also stops once the task
						// is cancelled.
						while (dis.read(buff) > 0 && !isCancelled()) {

						}

						md = dis.getMessageDigest();

						byte[] checksum = md.digest();
						md5 = byteArrayToHex(checksum);

						if (DBG) {
							Log.d(TAG, "md5:" + md5);
						}

					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, e.toString());
						return false;
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						return false;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						return false;
					} finally {
						try {
							dis.close();
						} catch (Exception e) {
						}
					}

					// A missing or empty stored digest never matches, which forces a fresh
					// download.
					if (cacheData.md5 != null && cacheData.md5.length() > 0
							&& cacheData.md5.equals(md5)) {
						return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "executeDownLoad result:" + result);
				}

				curTask.executeDownloadOperation = null;

				// A pause or cancel during hashing ends the chain here; resuming re-enters
				// executeDownLoadTask and repeats the cache check.
				if (curTask.isCancel() || curTask.isPause()) {
					return;
				}

				if (result) {
					executeCopyTask(curTask, cacheData.cachePath);
				} else {
					executeDownloadFile(curTask, drive, msgObj);
				}

			}
		}.executeOnExecutor(mIOTaskExecutor, new Void[0]);
	}

	/**
	 * Downloads srcPath into the task's temp file, resuming from the temp file's length, then
	 * hands the finished temp file to executeMoveTask. Failures are sorted by isRemovedByErrorCode
	 * into drop, drop keeping the temp file, or retry.
	 */
	private void executeDownloadFile(final GoogleDriveIOTask curTask,
			final Drive drive, final MsgObj msgObj) {
		// The same temp path comes back from the database after a restart, which is what makes the
		// append-style resume work.
		final File constTmpFile = new File(curTask.taskInfo.getTmpPath());

		if (DBG) {
			Log.d(TAG,
					"----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
			Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d(TAG,
					"  task.taskInfo.getProgress() = "
							+ curTask.taskInfo.getProgress());
			Log.d(TAG,
					"----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}

		Log.d(TAG, "executeDownloadFile fileName = "
				+ curTask.taskInfo.getFileName());

		curTask.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
			private volatile int errorCode;
			private volatile String errorString;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				RandomAccessFile rf = null;
				try {
					if (DBG) {
						Log.d(TAG, "downloadOperation  task.taskInfo.fileId:"
								+ curTask.taskInfo.fileId + " task.taskInfo.srcPath:" + curTask.taskInfo.srcPath);
					}

					// An empty srcPath skips everything and returns false with errorCode 0, which
					// is treated as retryable.
					if (curTask.taskInfo.srcPath != null
							&& curTask.taskInfo.srcPath.length() > 0) {
						rf = new RandomAccessFile(constTmpFile,
								"rw");
						// The temp file's current length is the resume point; bytes already there
						// are kept and new ones appended.
						long progress = rf.length();
						rf.seek(progress);
						
						if(DBG){
							Log.d(TAG,"seek progress:"+progress+" task.taskInfo.progress:"+curTask.taskInfo.progress);
						}

						// Subtraction binds tighter than >>, so this is the remaining bytes
						// divided by 1024: size 5,000,000 with 1,000,000 on disk gives 3,906,
						// compared with getAvailSpace for the destination. Too little space fails
						// with code 3, which drops the group and deletes the temp file.
						long size = curTask.taskInfo.size - progress >> 10;
						if (size > getAvailSpace(curTask.context,
								curTask.taskInfo.dstPath)) {
							Log.e(TAG, "executeDownloadFile insufficient storage");
							errorCode = 3;
							errorString = "insufficient storage";
							if (rf != null) {
								try {
									rf.close();
								} catch (Exception e) {
								}
							}
							return false;
						}

						HttpHeaders header = new HttpHeaders();
						// Asks the server for the rest of the file only, e.g. bytes=1000000- after
						// 1,000,000 bytes.
						header.setRange("bytes=" + progress + "-");

						HttpRequest req = drive.getRequestFactory()
								.buildGetRequest(
										new GenericUrl(
												curTask.taskInfo.srcPath));
						req.setHeaders(header);

						HttpResponse resp = req.execute();

						InputStream in = resp.getContent();

						if (in != null) {
							try {
								byte[] buffer = new byte[10 * 1024];
								int nRead = 0;

								// Copies in 10 KiB chunks, publishing the running total and the
								// expected size after each write; isCancelled() is checked per
								// chunk, so cancel(true) stops the loop within one chunk.
								while ((nRead = in.read(buffer, 0,
										buffer.length)) > 0) {
									rf.write(buffer, 0, nRead);

									progress += nRead;
									publishProgress(new Long[] { progress,
											curTask.taskInfo.size });

									if (isCancelled()) {
										return false;
									}
								}

								if (DBG) {
									Log.d(TAG, "nRead:" + nRead + " total:" + progress
											+ " task.taskInfo.size:" + curTask.taskInfo.size);
								}

								// the stream ended before the whole file arrived
								if (nRead == -1 && progress < curTask.taskInfo.size) {
									return false;
								}

								result = true;

							} finally {
								if (in != null) {
									try {
										in.close();
									} catch (Exception e) {
									}
								}

								if (rf != null) {
									try {
										rf.close();
									} catch (Exception e) {
									}
								}
							}

						} else {
							if (DBG) {
								Log.d(TAG, "downloadOperation - inputStream is null");
							}
							result = false;
						}
					}

				} catch (UserRecoverableAuthIOException e) {
					Log.e(TAG, e.toString());
					errorCode = 2;
					errorString = e.getMessage();
				} catch (GoogleJsonResponseException e) {
					Log.e(TAG, e.toString());
					errorCode = getErrMsg(e);
					errorString = e.getMessage();
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.toString());
					// RandomAccessFile in rw mode throws FileNotFoundException when the temp file
					// can't be created or opened; that maps to 104, a retryable code.
					errorCode = 104;
					errorString = e.getMessage();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					// Network failures surface as IOException and map to 206, which is also
					// retried.
					errorCode = 206;
					errorString = e.getMessage();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					errorCode = 999;
					errorString = e.getMessage();
				} finally {
					if (rf != null) {
						try {
							rf.close();
						} catch (Exception e) {
						}
					}
				}

				return result;
			}

			// Throttling state for progress callbacks, local to this download run.
			private long curProcess = 0;
			private long lastProcess = 0;

			@Override
			protected void onProgressUpdate(Long... values) {
				// Progress arriving after a pause or cancel is dropped, so the client doesn't see
				// it move.
				if (curTask.isCancel() || curTask.isPause()) {
					return;
				}

				curProcess = values[0];

				curTask.taskInfo.progress = curProcess;
				// Also written into mCurTask, which is the same object unless the current task
				// changed while this run was finishing.
				mCurTask.taskInfo.progress = curProcess;

				// A callback is sent when progress moved more than 1% of the size or more than 512
				// KiB since the last one. For 10 MB, 1% is 100,000 bytes, about every 10th 10 KiB
				// chunk; for 100 MB the 524,288-byte limit applies, about every 52nd chunk.
				if ((curProcess - lastProcess) > values[1] * 0.01
						|| (curProcess - lastProcess) > 512 * 1024) {
					sendOnTaskProcess(curTask.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onCancelled() {
				Log.d(TAG, "downloadOperation onCancelled");
				// AsyncTask calls this instead of onPostExecute after cancel(), so the retry
				// counter is reset here for the next run.
				curTask.taskInfo.setTryCounter(0);
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG,
							"----- [executeDownloadFile] onDownloadCompleted start ------");
					Log.d(TAG, "  result = " + result);
					Log.d(TAG, "  fileName = " + curTask.taskInfo.getFileName());
					Log.d(TAG, "  status = " + curTask.taskInfo.getStatus());
					Log.d(TAG,
							"  isfirst = "
									+ (curTask.taskInfo == curTask.getGroup()
											.getChildAt(0)));
					Log.d(TAG,
							"----- [executeDownloadFile] onDownloadCompleted end ------");
				}

				curTask.downloadOperation = null;

				if (curTask.isCancel() || curTask.isPause()) {
					return;
				}

				// Success: retry counter reset, a final 100% progress callback, then the temp file
				// is moved into place.
				if (result) {
					curTask.taskInfo.setTryCounter(0);
					sendOnTaskProcess(curTask.taskInfo, curTask.taskInfo.size,
							curTask.taskInfo.size);

					// Parent directories are created again in case they were removed during the
					// download.
					File file = new File(curTask.taskInfo.getDstPath());
					String parentPath = file.getParent();
					File parentFile = new File(parentPath);

					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					executeMoveTask(curTask, constTmpFile, file);
				} else {
					// Drop codes: error stored, state 6 sent, temp file deleted and the next group
					// started.
					if (isRemovedByErrorCode(errorCode) == 0) {
						curTask.taskInfo.setTryCounter(0);
						curTask.taskInfo.setErrorCode(errorCode);
						curTask.taskInfo.setErrorMsg(errorString);
						curTask.setStatus(6, true);
						File file = new File(curTask.taskInfo.getTmpPath());
						boolean isSuccess = file.delete();

						if (DBG) {
							Log.d(TAG, "isSuccess:" + isSuccess);
						}

						removeGroupAndStartNewOne(curTask.getGroup());
					} else if (isRemovedByErrorCode(errorCode) == 2) {
						curTask.taskInfo.setTryCounter(0);
						curTask.taskInfo.setErrorCode(errorCode);
						curTask.taskInfo.setErrorMsg(errorString);
						curTask.setStatus(6, true);

						removeGroupAndStartNewOne(curTask.getGroup());
					} else {
						// Any other code counts as a retry: tryCounter goes 1, 2, and so on, and
						// the task reruns while a network is connected and the counter is at most
						// 100. So the 101st consecutive failure, or any failure while offline,
						// ends in state 6 with the error reported, and the group stays queued.
						curTask.taskInfo
								.setTryCounter(curTask.taskInfo.tryCounter + 1);

						if (DBG) {
							Log.d(TAG, "downloadOperation tryCounter:"
									+ curTask.taskInfo.tryCounter
									+ " mCurTask.taskInfo.taskId:"
									+ mCurTask.taskInfo.taskId);
						}

						if (isNetworkConnected(curTask.context)
								&& curTask.taskInfo.tryCounter <= 100) {
							// State 6 is stored without a callback, so the client sees no error
							// for an automatic retry, then resume(String) is asked to run the
							// current task again.
							curTask.setStatus(6, false);
							resume(mCurTask.taskInfo.taskId);
						} else {
							curTask.taskInfo.setErrorCode(errorCode);
							curTask.taskInfo.setErrorMsg(errorString);
							curTask.setStatus(6,true);
						}
					}
				}
			}
		}.executeOnExecutor(mIOTaskExecutor, new Void[0]);
	}

	/**
	 * Moves a finished download from its temp file to its destination on mIOTaskExecutor, picking
	 * a free name if the destination exists. Success registers the file in the shared cache, marks
	 * the task 5 and starts the next task; failure stores code 206 and state 6 without dropping
	 * the group.
	 */
	private void executeMoveTask(final GoogleDriveIOTask task, final File oriFile,
			File dstFile) {
		new AsyncTask<File, Void, Boolean>() {
			private File destFile;
			private volatile int errorCode;
			private volatile String errorString;

			@Override
			protected Boolean doInBackground(File... params) {
				destFile = params[0];
				// getNextAvailableFileName is applied repeatedly until it yields a path that does
				// not exist.
				if (destFile.exists()) {
					destFile = new File(
							FileUtility.getNextAvailableFileName(destFile
									.getAbsolutePath()));

					while (destFile.exists()) {
						destFile = new File(
								FileUtility.getNextAvailableFileName(destFile
										.getAbsolutePath()));
					}

					Log.d(TAG, "executeMoveTask destFile.getName():"
							+ destFile.getName());

					// Entries of the request's selection with this task's file id get the new
					// name, so replies carry the name actually used.
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							if (fileObj.getFileId().equals(
									task.taskInfo.getFileId())) {
								if (DBG) {
									Log.d(TAG, "executeMoveTask equals");
								}
								fileObj.setFileName(destFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}

				// dstPath is updated before the move so the cache entry and the reply use the
				// final path.
				task.taskInfo.setDstPath(destFile.getAbsolutePath());

				// renameTo can fail, for example across mount points; copyFile then writes
				// destFile from the temp file.
				boolean renameSuccess = oriFile.renameTo(destFile);
				if (DBG) {
					Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
				}

				if (!renameSuccess) {
					boolean copySuccess = copyFile(oriFile, destFile);
					if (copySuccess) {
						return true;
					} else {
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
					Log.d(TAG,
							"----- [executeMoveTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
					if (destFile != null) {
						Log.d(TAG, "  dstFilePath = "
								+ destFile.getAbsolutePath());
					}

					Log.d(TAG, "  errorCode   = " + errorCode);
					Log.d(TAG, "  errorString = " + errorString);

					Log.d(TAG, "  task.isCancel():" + task.isCancel()
							+ " task.isPause():" + task.isPause());
					Log.d(TAG,
							"----- [executeMoveTask] onPostExecute end ------");
				}
				if (task.isCancel() || task.isPause()) {
					return;
				}
				if (DBG) {
					Log.d(TAG, "executeMoveTask result:" + result);
				}

				if (result) {
					// The cache entry is keyed by file id and modified time, matching the lookup
					// in executeDownLoadTask, and receives the file name from before the next line
					// changes it.
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(
							task.taskInfo.getDstPath(),
							task.taskInfo.getTaskId(),
							task.taskInfo.getFileId(), task.taskInfo.getSize(),
							task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType(),
							task.taskInfo.getFileName());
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
	 * Fills a download from a cached file instead of the network, on mIOTaskExecutor. It uses the
	 * same free-name logic as executeMoveTask, then renames the cache file itself, or makes a
	 * buffered 4 KiB copy with progress when renaming fails. Success marks the task 5 and moves
	 * on; failure stores the code and state 6.
	 */
	private void executeCopyTask(final GoogleDriveIOTask task, final String aCachePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private volatile int errorCode;
			private volatile String errorString;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Needed space in 1024-byte units, e.g. a 3,145,728-byte file gives 3,072.
				long size = task.taskInfo.size >> 10;
				if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e(TAG, "executeCopyTask insufficient storage");

					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}

				File srcFile = new File(aCachePath);
				File dstFile = new File(task.taskInfo.getDstPath());

				if (dstFile.exists()) {
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));

					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}

					Log.d(TAG, "executeMoveTask dstFile.getName():" + dstFile.getName());

					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) {
									Log.d(TAG, "executeMoveTask equals");
								}

								fileObj.setFileName(dstFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}

				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				task.taskInfo.setFileName(dstFile.getName());

				// On success the cached file is moved to the destination rather than duplicated.
				boolean renameSuccess = srcFile.renameTo(dstFile);

				if (DBG) {
					Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess);
				}

				if (!renameSuccess) {
					BufferedInputStream inBuff = null;
					BufferedOutputStream outBuff = null;
					boolean result = false;

					try {
						inBuff = new BufferedInputStream(new FileInputStream(srcFile));
						outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

						byte[] b = new byte[4 * 1024];
						int len;
						long process = 0;
						long total = srcFile.length();
						// The copy loop also ends early on cancel, publishing progress after every
						// 4 KiB block.
						while ((len = inBuff.read(b)) != -1 && (!isCancelled())) {
							outBuff.write(b, 0, len);
							process += len;
							publishProgress(new Long[] { process, total });
						}

						outBuff.flush();
						result = true;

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

					return result;
				} else {
					return true;
				}
			}

			private long curProcess = 0;
			private long lastProcess = 0;

			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}

				curProcess = values[0];

				if (DBG) {
					Log.d(TAG, "executeCopyTask curProcess:" + curProcess
							+ " values[1]:" + values[1]);
				}

				task.taskInfo.progress = curProcess;

				// Same 1% or 512 KiB throttle as the download progress.
				if ((curProcess - lastProcess) > values[1] * 0.01
						|| (curProcess - lastProcess) > 512 * 1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean aResult) {
				if (DBG) {
					Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  cachePath = " + aCachePath);
					Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());

					Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
				}

				task.copyOperation = null;

				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (aResult) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
							task.taskInfo.size);

					task.setStatus(5, true);

					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor, new Void[0]);
	}

	/**
	 * Restarts an idle current task once connectivity returns, with a fresh retry budget; paused,
	 * cancelled or running tasks are left alone. The work is posted through runInMainThread.
	 */
	@Override
	void onNetworkConnection() {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				if (mCurTask != null && !mCurTask.isCancel()
						&& !mCurTask.isPause() && !mCurTask.isRunning()) {
					mCurTask.taskInfo.setTryCounter(0);
					executeTask(mCurTask, false);
				}
			}
		});
	}

	/**
	 * Removes queued groups whose account is no longer signed in. If no com.google account
	 * remains, the current task is stopped, a download's temp file deleted, and each group's
	 * current task is reported as 2 before the group is removed. Otherwise only groups of missing
	 * accounts go, and if the current task was among them, the head of the regular list, else the
	 * Wi-Fi-only list, starts unless paused. Exceptions are logged and swallowed.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context aContext) {

		try {
			TokenUtils googledriveTokenUtils = TokenUtils.getInstance(aContext);
			String[] googledriveAccount = googledriveTokenUtils
					.getAccountNamesByType(GOOGLE_TYPE);

			int size = mTaskInfoGroupsList.size();
			int onlyWifiSize = mOnlyWifiGroupsList.size();
			boolean isStartNewTask = false;

			// removeGroup() shrinks the lists, so walk over copies
			ArrayList<GoogleDriveTaskInfoGroup> groups = new ArrayList<GoogleDriveTaskInfoGroup>(
					mTaskInfoGroupsList);
			ArrayList<GoogleDriveTaskInfoGroup> onlyWifiGroups = new ArrayList<GoogleDriveTaskInfoGroup>(
					mOnlyWifiGroupsList);

			if (googledriveAccount == null || googledriveAccount.length == 0) {
				if (size > 0 || onlyWifiSize > 0) {
					if (mCurTask != null) {
						mCurTask.cancel();
						// Only download tasks (type 0) have a temp file to delete.
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) {
								Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
					}

					if (size > 0) {
						for (int i = 0; i < size; i++) {
							TaskInfoGroup curGroup = groups.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup((GoogleDriveTaskInfoGroup) curGroup);
						}
					}

					if (onlyWifiSize > 0) {
						for (int i = 0; i < onlyWifiSize; i++) {
							TaskInfoGroup curGroup = onlyWifiGroups.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup((GoogleDriveTaskInfoGroup) curGroup);
						}
					}
				}

				return;
			}

			if (size > 0) {
				for (int i = 0; i < size; i++) {
					GoogleDriveTaskInfoGroup curGroup = groups.get(i);
					String accountName = curGroup.getAccountName();
					if (isContainsAccountName(googledriveAccount, accountName)) {
						if (DBG) {
							Log.d(TAG,
									"cancelAllTaskByLoginAccount contains accountName:"
											+ accountName);
						}
					} else {
						if (DBG) {
							Log.d(TAG,
									"cancelAllTaskByLoginAccount not contains, begin to remove "
											+ accountName);
						}

						// The current task is matched by account name, not group id, so it is
						// stopped when any removed group shares its account.
						if (mCurTask != null
								&& mCurTask.getGroup().getAccountName()
										.equals(accountName)) {
							isStartNewTask = true;

							if (DBG) {
								Log.d(TAG,
										"cancelAllTaskByLoginAccount remove mCurTask");
							}

							mCurTask.cancel();

							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(
										mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
								if (DBG) {
									Log.d(TAG, "isSuccess:" + isSuccess);
								}
							}
						}

						sendOnTaskStateChanged(curGroup.currentTask(), 2);

						removeGroup(curGroup);
					}
				}
			}

			if (onlyWifiSize > 0) {
				for (int i = 0; i < onlyWifiSize; i++) {
					GoogleDriveTaskInfoGroup curGroup = onlyWifiGroups.get(i);
					String accountName = curGroup.getAccountName();
					if (isContainsAccountName(googledriveAccount, accountName)) {
						if (DBG) {
							Log.d(TAG,
									"cancelAllTaskByLoginAccount contains accountName:"
											+ accountName);
						}
					} else {
						if (DBG) {
							Log.d(TAG,
									"cancelAllTaskByLoginAccount not contains, begin to remove "
											+ accountName);
						}

						if (mCurTask != null
								&& mCurTask.getGroup().getAccountName()
										.equals(accountName)) {
							isStartNewTask = true;
							if (DBG) {
								Log.d(TAG,
										"cancelAllTaskByLoginAccount remove mCurTask");
							}

							mCurTask.cancel();

							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(
										mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
								if (DBG) {
									Log.d(TAG, "isSuccess:" + isSuccess);
								}
							}
						}

						sendOnTaskStateChanged(curGroup.currentTask(), 2);

						removeGroup(curGroup);
					}
				}
			}
			if (isStartNewTask) {
				GoogleDriveTaskInfoGroup newGroup = null;
				if (mTaskInfoGroupsList.size() > 0) {
					newGroup = mTaskInfoGroupsList.get(0);
				} else if (mOnlyWifiGroupsList.size() > 0) {
					newGroup = mOnlyWifiGroupsList.get(0);
				}

				if (newGroup != null) {
					mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
							(GoogleDriveTaskInfo) newGroup.currentTask());
					if (!mCurTask.isPause()) {
						executeTask(mCurTask, false);
					}
				} else {
					mCurTask = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
	}

	/**
	 * Exact, case-sensitive comparison with the signed-in names; accountName must not be null.
	 */
	private boolean isContainsAccountName(String[] account, String accountName) {
		for (int i = 0; i < account.length; i++) {
			if (accountName.equals(account[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels and removes every group whose local side lies on a removed card, then starts a new
	 * head if the current task was among them. The local side is the destination for downloads
	 * (type 0) and the source for uploads; isRemoveGroup tests it against the removed mount list.
	 */
	@Override
	void onSdcardRemoved(Context aContext, ArrayList<String> mRemovedSdcardList) {

		if (DBG) {
			Log.d(TAG, "----- [onSdcardRemoved] start ------");
			Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d(TAG, "  mCurTask fileName = "
						+ mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		boolean isStartNewTask = false;

		if (mTaskInfoGroupsList.size() > 0) {

			// removeGroup() shrinks the list, so walk over a copy
			ArrayList<GoogleDriveTaskInfoGroup> groups = new ArrayList<GoogleDriveTaskInfoGroup>(
					mTaskInfoGroupsList);
			for (int i = 0; i < groups.size(); i++) {
				GoogleDriveTaskInfoGroup curGroup = groups.get(i);
				String destPath = null;
				// The check uses only the group's current task, whose path stands for the whole
				// group.
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}

				if (isRemoveGroup(mRemovedSdcardList, destPath)) {
					if (DBG) {
						Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+ curGroup.getUuid());
					}
					if (mCurTask != null&& mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {

						if (DBG) {
							Log.d(TAG, "onSdcardRemoved remove mCurTask");
						}
						isStartNewTask = true;

						mCurTask.cancel();

						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) {
								Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
					}

					sendOnTaskStateChanged(curGroup.currentTask(), 2);

					removeGroup(curGroup);
				} else {
					if (DBG) {
						Log.d(TAG, "onSdcardRemoved not contains destPath:"
						+ destPath);
					}
				}
			}
		}

		if (mOnlyWifiGroupsList.size() > 0) {
			ArrayList<GoogleDriveTaskInfoGroup> onlyWifiGroups = new ArrayList<GoogleDriveTaskInfoGroup>(
					mOnlyWifiGroupsList);
			for (int i = 0; i < onlyWifiGroups.size(); i++) {
				GoogleDriveTaskInfoGroup curGroup = onlyWifiGroups.get(i);

				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}

				if (isRemoveGroup(mRemovedSdcardList, destPath)) {

					if (DBG) {
						Log.d(TAG,
								"onSdcardRemoved contains, begin to remove curGroup.getUuid():"
										+ curGroup.getUuid());
					}

					if (mCurTask != null&& mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {

						if (DBG) {
							Log.d(TAG, "onSdcardRemoved remove mCurTask");
						}

						isStartNewTask = true;

						mCurTask.cancel();

						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(
									mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) {
								Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
					}

					sendOnTaskStateChanged(curGroup.currentTask(), 2);

					removeGroup(curGroup);
				} else {
					if (DBG) {
						Log.d(TAG, "onSdcardRemoved not contains destPath:"
								+ destPath);
					}
				}
			}
		}

		if (DBG) {
			Log.d(TAG, "  mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size() + " isStartNewTask:"
					+ isStartNewTask);
		}

		// A new task starts only when the current one was removed; otherwise the current task
		// keeps going. With both lists empty, mCurTask is cleared.
		if (mTaskInfoGroupsList.size() > 0) {
			if (isStartNewTask) {
				GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());
				if (DBG) {
					Log.d(TAG,
							"  task file name = " + mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			} else {
				if (DBG) {
					Log.d(TAG, "don't need to start new task!");
				}
			}
		} else if (mOnlyWifiGroupsList.size() > 0) {
			if (isStartNewTask) {
				GoogleDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new GoogleDriveIOTask(newGroup.getContext(),
						(GoogleDriveTaskInfo) newGroup.currentTask());

				if (DBG) {
					Log.d(TAG,
							"  task file name = " + mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}

				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			} else {
				if (DBG) {
					Log.d(TAG, "don't need to start new task!");
				}
			}
		} else {
			mCurTask = null;
		}

		if (DBG) {
			Log.d(TAG, "----- [onSdcardRemoved] end ------");
		}
	}

	/**
	 * Cancels the whole group containing the task id, searching every child of each regular group,
	 * then the Wi-Fi-only groups if not found. The matching child is reported as state 2. For the
	 * current task's group, the current task is stopped, a download's temp file deleted and the
	 * next group started; any other group is only removed. Only the first match is handled.
	 */
	@Override
	void cancel(String aTaskId) {
		if (DBG) {
			Log.d(TAG, "----- [cancel] start ------");
			Log.d(TAG, "  taskId = " + aTaskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = "
						+ mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		boolean bFound = false;

		if (mTaskInfoGroupsList.size() > 0 && aTaskId != null
				&& aTaskId.length() > 0) {
			TaskInfoGroup curGroup;
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {

				curGroup = mTaskInfoGroupsList.get(i);

				for (int j = 0; j < curGroup.getCount(); j++) {
					if (DBG) {
						Log.d(TAG,
								"taskId=" + aTaskId + " curGroup.getCount():"
										+ curGroup.getCount()
										+ " curGroup.getUuid:"
										+ curGroup.getUuid());
					}
					if (DBG) {
						Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
								+ " name:" + curGroup.getChildAt(j).getFileName());
					}
					if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {

						if (DBG) {
							Log.d(TAG, "cancel notify cancel action");
						}
						sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
						bFound = true;
						break;
					}
				}
				if (bFound) {
					if (DBG) {
						Log.d(TAG,
								"  bFound == true mCurTask.getGroup().getUuid():"
										+ mCurTask.getGroup().getUuid());
					}

					if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) {
							Log.d(TAG, "cancel removeGroupAndStartNewOne");
						}

						if (mCurTask != null) {
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(
										mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
								if (DBG) {
									Log.d(TAG, "isSuccess:" + isSuccess);
								}
							}
						}
						removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup) curGroup);
					} else {
						if (DBG) {
							Log.d(TAG, "cancel removeGroup");
						}

						removeGroup((GoogleDriveTaskInfoGroup) curGroup);
					}

					break;
				} else {
					if (DBG) {
						Log.d(TAG, "  bFound == false");
					}
				}
			}
		}

		if (!bFound && mOnlyWifiGroupsList.size() > 0 && aTaskId != null
				&& aTaskId.length() > 0) {
			TaskInfoGroup curGroup;
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {

				curGroup = mOnlyWifiGroupsList.get(i);

				for (int j = 0; j < curGroup.getCount(); j++) {
					if (DBG) {
						Log.d(TAG,
								"mOnlyWifiGroupsList taskId=" + aTaskId + " curGroup.getCount():"
										+ curGroup.getCount()
										+ " curGroup.getUuid:"
										+ curGroup.getUuid());
					}
					if (DBG) {
						Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
								+ " name:" + curGroup.getChildAt(j).getFileName());
					}
					if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {

						if (DBG) {
							Log.d(TAG, "cancel notify cancel action");
						}

						sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
						bFound = true;
						break;
					}
				}
				if (bFound) {
					if (DBG) {
						Log.d(TAG,
								"  bFound == true mCurTask.getGroup().getUuid():"
										+ mCurTask.getGroup().getUuid());
					}

					if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) {
							Log.d(TAG, "cancel removeGroupAndStartNewOne");
						}

						if (mCurTask != null) {
							mCurTask.cancel();

							if (mCurTask.taskInfo.getTaskType() == 0) {
								File file = new File(
										mCurTask.taskInfo.getTmpPath());
								boolean isSuccess = file.delete();
								if (DBG) {
									Log.d(TAG, "isSuccess:" + isSuccess);
								}
							}
						}
						removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup) curGroup);
					} else {
						if (DBG) {
							Log.d(TAG, "cancel removeGroup");
						}

						removeGroup((GoogleDriveTaskInfoGroup) curGroup);
					}

					break;
				} else {
					if (DBG) {
						Log.d(TAG, "  bFound == false");
					}
				}
			}
		}

		if (DBG) {
			Log.d(TAG, "----- [cancel] end ------");
		}
	}

	/**
	 * Pauses the task with this id. If it is the current task and not already paused, its transfer
	 * stops, and for downloads a clone with cached reset replaces it in the group and a new
	 * wrapper becomes mCurTask. Otherwise the group holding the id is found and its current task,
	 * not necessarily the matched child, is stored as 3 without a callback.
	 */
	@Override
	void pause(String aTaskId) {
		if (DBG) {
			Log.d(TAG, "----- [pause] start ------");
			Log.d(TAG, "  taskId = " + aTaskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = "
						+ mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
								
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		// Only the current task's own id stops a transfer; any other id just updates stored state.
		if (mCurTask != null
				&& mCurTask.taskInfo.getTaskId().equals(aTaskId)
				&& !mCurTask.isPause()) {
			if (DBG) {
				Log.d(TAG, " @@ found @@ ");
			}

			mCurTask.pause();
			if(mCurTask.isDownLoadTask()){
				GoogleDriveTaskInfo taskInfo =  (GoogleDriveTaskInfo) mCurTask.taskInfo.clone();
				taskInfo.cached = false;
				// replaceTask puts the clone at the group's progress index, so later steps work on
				// the fresh object while the cancelled AsyncTasks still hold the old one.
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				mCurTask = new GoogleDriveIOTask(mCurTask.context, taskInfo);				
			}

		} else {
			boolean bFound = false;

			TaskInfoGroup curGroup;

			if (mTaskInfoGroupsList.size() > 0 && aTaskId != null
					&& aTaskId.length() > 0) {

				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {

					curGroup = mTaskInfoGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {
						if (DBG) {
							Log.d(TAG,
									"taskId=" + aTaskId + " curGroup.getCount():"
											+ curGroup.getCount()
											+ " curGroup.getUuid:"
											+ curGroup.getUuid());
						}
						if (DBG) {
							Log.d(TAG,
									"taskid:"
											+ curGroup.getChildAt(j).getTaskId()
											+ " name:"
											+ curGroup.getChildAt(j).getFileName());
						}
						if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {
							bFound = true;
							break;
						}
					}
					if (bFound) {
						if (DBG) {
							Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
											+ mCurTask.getGroup().getUuid());
						}
						// A fresh wrapper is used only to store state 3 for the group's current
						// task; no AsyncTask is touched.
						GoogleDriveIOTask mTask = new GoogleDriveIOTask(
								curGroup.getContext(),(GoogleDriveTaskInfo) curGroup.currentTask());
						mTask.setStatus(3, false);
						break;
					} else {
						if (DBG) {
							Log.d(TAG, "  bFound == false  @@ not found @@ ");
						}

					}
				}
			}
			if (!bFound && mOnlyWifiGroupsList.size() > 0 && aTaskId != null
					&& aTaskId.length() > 0) {
				for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {

					curGroup = mOnlyWifiGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {
						if (DBG) {
							Log.d(TAG,
									"taskId=" + aTaskId + " curGroup.getCount():"
											+ curGroup.getCount()
											+ " curGroup.getUuid:"
											+ curGroup.getUuid());
						}
						if (DBG) {
							Log.d(TAG,
									"taskid:"
											+ curGroup.getChildAt(j).getTaskId()
											+ " name:"
											+ curGroup.getChildAt(j).getFileName());
						}
						if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {
							bFound = true;
							break;
						}
					}
					if (bFound) {
						if (DBG) {
							Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"
											+ mCurTask.getGroup().getUuid());
						}
						GoogleDriveIOTask mTask = new GoogleDriveIOTask(
								curGroup.getContext(),(GoogleDriveTaskInfo) curGroup.currentTask());
						mTask.setStatus(3, false);
						break;
					} else {
						if (DBG) {
							Log.d(TAG, "  bFound == false  @@ not found @@ ");
						}

					}
				}
			}

		}
		if (DBG) {
			Log.d(TAG, "----- [pause] end ------");
		}
	}

	/**
	 * Resumes the task with this id. A matching current task that is neither cancelled nor running
	 * is marked 4 and started with toasts allowed. Otherwise the group holding the id has its
	 * current task stored as 4 without a callback, and removeGroupAndStartNewOne runs it once it
	 * becomes the head.
	 */
	@Override
	void resume(String aTaskId) {
		if (DBG) {
			Log.d(TAG, "----- [resume] start ------");
			Log.d(TAG, "  taskId = " + aTaskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = "
						+ mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		// Besides client requests, the download retry path in executeDownloadFile calls this with
		// the current task's id.
		if (mCurTask != null
				&& mCurTask.taskInfo.getTaskId().equals(aTaskId)
				&& !mCurTask.isCancel() && !mCurTask.isRunning()) {
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {
			boolean bFound = false;

			TaskInfoGroup curGroup;

			if (mTaskInfoGroupsList.size() > 0 && aTaskId != null
					&& aTaskId.length() > 0) {

				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {

					curGroup = mTaskInfoGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {
						if (DBG) {
							Log.d(TAG,
									"taskId=" + aTaskId + " curGroup.getCount():"
											+ curGroup.getCount()
											+ " curGroup.getUuid:"
											+ curGroup.getUuid());
						}
						if (DBG) {
							Log.d(TAG,
									"taskid:"
											+ curGroup.getChildAt(j).getTaskId()
											+ " name:"
											+ curGroup.getChildAt(j).getFileName());
						}
						if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {
							bFound = true;
							break;
						}
					}
					if (bFound) {
						if (DBG) {
							Log.d(TAG,
									" bFound == true mCurTask.getGroup().getUuid():"
											+ mCurTask.getGroup().getUuid());
						}
						// A fresh wrapper is used only to store state 4; nothing is executed for a
						// task that is not current.
						GoogleDriveIOTask mTask = new GoogleDriveIOTask(
								curGroup.getContext(),
								(GoogleDriveTaskInfo) curGroup.currentTask());
						mTask.setStatus(4, false);
						break;
					} else {
						if (DBG) {
							Log.d(TAG, "  bFound == false  @@ not found @@ ");
						}

					}
				}
			}
			if (!bFound && mOnlyWifiGroupsList.size() > 0 && aTaskId != null
					&& aTaskId.length() > 0) {
				for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {

					curGroup = mOnlyWifiGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {
						if (DBG) {
							Log.d(TAG,
									"taskId=" + aTaskId + " curGroup.getCount():"
											+ curGroup.getCount()
											+ " curGroup.getUuid:"
											+ curGroup.getUuid());
						}
						if (DBG) {
							Log.d(TAG,
									"taskid:"
											+ curGroup.getChildAt(j).getTaskId()
											+ " name:"
											+ curGroup.getChildAt(j).getFileName());
						}
						if (curGroup.getChildAt(j).getTaskId().equals(aTaskId)) {
							bFound = true;
							break;
						}
					}
					if (bFound) {
						if (DBG) {
							Log.d(TAG,
									" bFound == true mCurTask.getGroup().getUuid():"
											+ mCurTask.getGroup().getUuid());
						}
						GoogleDriveIOTask mTask = new GoogleDriveIOTask(
								curGroup.getContext(),
								(GoogleDriveTaskInfo) curGroup.currentTask());
						mTask.setStatus(4, false);
						break;
					} else {
						if (DBG) {
							Log.d(TAG, "  bFound == false  @@ not found @@ ");
						}

					}
				}
			}
		}
		if (DBG) {
			Log.d(TAG, "----- [resume] end ------");
		}
	}

	/**
	 * Writes the task's status to its row by task_id; for states 6 and 3 the progress and upload
	 * address are saved too, so they survive a restart. newstatus appears only in the failure log;
	 * the row gets taskInfo.status as it is when this runs.
	 */
	final void updateTaskStatus(GoogleDriveIOTask task, int newstatus) {
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = new String[] { task.taskInfo.getTaskId() };
			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);

			if (DBG) {
				Log.d(TAG, "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
			}

			if (task.taskInfo.status == 6
					|| task.taskInfo.status == 3) {
				
				if (DBG) {
					Log.d(TAG, "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
				}
				
				values.put("task_progress", task.taskInfo.progress);
				values.put("task_upload_url", task.taskInfo.uploadUrl);
			}
			int d = mDBProvider.update("googledrive_resume_table",
					values, selection, selectionArgs);
			if (d == 0) {
				Log.e(TAG, "updateTaskStatus failed, filename = "
						+ task.taskInfo.fileName + " newstatus = " + newstatus);
			}
		}
	}

	/**
	 * Writes the group row keyed by group_uuid, first querying whether it exists to choose between
	 * insert and update. Token, total size, app name and type, net type and account name are
	 * stored; readTaskGroupFromDB reads them back by column position.
	 */
	private void writeGroupToDB(GoogleDriveTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "---- writeGroupToDB() start ----");
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";

			String[] selectionArgs = new String[] { group.getUuid() };

			Cursor cur = mDBProvider.query(
					"google_task_group_table",
					ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, selection,
					selectionArgs, null, null, null);
			boolean hasExit = false;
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

			if (DBG) {
				Log.d(TAG, "  group.getId()    =" + group.getUuid());
			}
			if (DBG) {
				Log.d(TAG,
						"  group.getTotalFileSize(false) ="
								+ group.getTotalFileSize(false));
			}
			if (DBG) {
				Log.d(TAG, "  group.getAppName() =" + group.getAppName());
			}
			if (DBG) {
				Log.d(TAG, "  group.getAppType() =" + group.getAppType());
			}
			if (DBG) {
				Log.d(TAG, "  group.getNetType() =" + group.getNetType());
			}

			if (!hasExit) {
				long count = mDBProvider.insert(
						"google_task_group_table", values);
				if (count < 0) {
					Log.e(TAG, "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				int d = mDBProvider.update(
						"google_task_group_table", values,
						selection, selectionArgs);
				if (d == 0) {
					Log.e(TAG, "writeGroupToDB, update db fail");
					return;
				}
			}

		}

		if (DBG) {
			Log.d(TAG, "---- writeGroupToDB() end ----");
		}
	}

	/**
	 * Inserts one row per task of the group through a single writable database handle, stopping at
	 * the first failed insert. upload and download call it once, when a group is created.
	 */
	private void writeTaskToDB(GoogleDriveTaskInfoGroup group) {

		if (mDBProvider != null) {

			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			if (db == null) {
				return;
			}

			for (int i = 0; i < group.getCount(); i++) {
				GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) group.getChildAt(i);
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

				long count = mDBProvider.insert(db,
						"googledrive_resume_table", values);

				if (count < 0) {
					Log.e(TAG, "insert db fail");
					return;
				}
			}

		}
	}

	/**
	 * Deletes a group row by its _id, which works for rows whose uuid is empty.
	 */
	private void removeGroupFomeDbByID(int groupID) {
		if (DBG) {
			Log.d(TAG, "removeGroupFomeDbByID for " + groupID);
		}

		if (mDBProvider != null) {
			String selection = "(_id = ?)";
			String[] selectionArgs = new String[] { groupID + "" };
			int lines = mDBProvider.delete(
					"google_task_group_table", selection,
					selectionArgs);

			if (DBG) {
				Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
			}
		}
	}

	/**
	 * Deletes the group row with this uuid; its task rows are removed separately by
	 * removeTaskByGroupUUId.
	 */
	private void removeGroupFomeDbByUUID(String groupID) {
		if (DBG) {
			Log.d(TAG, "removeGroupFomeDbByUUID for " + groupID);
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = new String[] { groupID };
			int lines = mDBProvider.delete(
					"google_task_group_table", selection,
					selectionArgs);

			if (DBG) {
				Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
			}
		}
	}

	/**
	 * Deletes every task row belonging to the group uuid.
	 */
	private void removeTaskByGroupUUId(String groupID) {
		if (DBG) {
			Log.d(TAG, "removeTaskByGroupId for " + groupID);
		}

		if (mDBProvider != null) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { groupID };
			int lines = mDBProvider.delete("googledrive_resume_table",
					selection, selectionArgs);

			if (DBG) {
				Log.d(TAG, "removeTaskByGroupId lines = " + lines);
			}
		}
	}

	/**
	 * Rebuilds groups from the group table and their task rows. A row with an empty uuid or token,
	 * or whose group ends up with no tasks, is invalid: its group row is deleted by _id and its
	 * task rows by uuid when one exists. Valid groups are returned in cursor order.
	 */
	private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
		ArrayList<GoogleDriveTaskInfoGroup> taskInfoGroups = new ArrayList<GoogleDriveTaskInfoGroup>();
		if (mDBProvider != null) {

			Cursor cur = mDBProvider.query(
					"google_task_group_table",
					ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, null, null,
					null, null, null);

			ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					// Columns are read by position in ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP,
					// so that array's order must match these indexes.
					int id = cur.getInt(0);
					String uuid = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					int netType = cur.getInt(6);
					String accountName = cur.getString(7);

					if (uuid == null || uuid.length() == 0 || token == null
							|| token.length() == 0) {
						Log.e(TAG, "readTaskGroupFromDB(), invalid group");

						invalidGroupIds.add(id);
						invalidGroupsUUIDs.add(uuid);
						continue;
					}

					GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
							context, uuid, token);
					newGroup.setTotalFileSize(totalFileSize);
					newGroup.setAppName(appName);
					newGroup.setAppType(appType);
					newGroup.setNetType(netType);
					newGroup.setAccountName(accountName);
					readTaskFromDB(newGroup);
					if (newGroup.getCount() > 0) {
						taskInfoGroups.add(newGroup);
					} else {
						invalidGroupIds.add(id);
						invalidGroupsUUIDs.add(uuid);
						Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
					}
				}
			}

			if (null != cur) {
				cur.close();
				cur = null;
			}

			if (DBG) {
				Log.d(TAG,
						"readTaskGroupFromDB(), invalidGroups.size() = "
								+ invalidGroupIds.size());
			}

			if (invalidGroupIds.size() > 0) {
				for (int i = 0; i < invalidGroupIds.size(); i++) {
					int id = invalidGroupIds.get(i);
					String uuid = invalidGroupsUUIDs.get(i);

					if (DBG) {
						Log.d(TAG, "invalidGroup " + i + " id=" + id + " uuid="
								+ uuid);
					}

					removeGroupFomeDbByID(id);

					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}

		return taskInfoGroups;
	}

	/**
	 * Loads a group's task rows by task_group_uuid, counting tasks in state 5 into the progress
	 * index and their file sizes into the progress size, e.g. rows 5 (folder), 5 (300-byte file),
	 * 6 (200-byte file) give index 2 and size 300. A row in state 2 empties the group and stops,
	 * so readTaskGroupFromDB then discards the whole group.
	 */
	private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
		if (mDBProvider != null && group != null && group.getUuid() != null
				&& group.getUuid().length() > 0) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { group.getUuid() };

			Cursor cur = mDBProvider.query("googledrive_resume_table",
					ConstantValue.COLS_GOOGLEDRIVE, selection, selectionArgs,
					null, null, null);
			if (cur != null) {
				GoogleDriveTaskInfo taskInfo = null;
				int progressIndex = 0;
				long progressSize = 0;

				while (cur.moveToNext()) {
					// Columns are read by position in ConstantValue.COLS_GOOGLEDRIVE; index 12 is
					// not read here.
					int tasktype = cur.getInt(3);

					taskInfo = new GoogleDriveTaskInfo(tasktype, group);
					taskInfo.taskId = cur.getString(1);
					taskInfo.status = cur.getInt(2);
					taskInfo.isDirectory = (cur.getInt(4) != 0);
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
						Log.d(TAG,
								"----- [readTaskFromDB]  start ------");
						Log.d(TAG, "  fileName = " + taskInfo.getFileName());
						Log.d(TAG, "  status = " + taskInfo.getStatus());

						Log.d(TAG,
								"----- [readTaskFromDB]  end ------");
					}

					if (taskInfo.status == 2) {
						if (DBG)
							Log.w(TAG, "group is canceled");
						group.removeAll();
						cur.close();
						return;
					}
					if (taskInfo.status == 5) {
						progressIndex++;

						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}

					group.addTask(taskInfo);
				}

				// Only a non-empty group gets the restored counters.
				if (group.getCount() > 0) {
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}
				if (DBG) {
					Log.d(TAG, "readTaskFromDB(), progressIndex="
							+ group.getProgressIndex() + " ProgressSize="
							+ group.getProgressSize());
				}
			}

			if (null != cur) {
				cur.close();
				cur = null;
			}
		}
	}


}
