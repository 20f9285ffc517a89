/*
 * Keeps a queue of transfer groups and drives it across three threads. Requests are checked on the
 * caller's thread. They are expanded into tasks and written to the database on a single add-task
 * executor. The queue itself (mGroups, mCurTask) is changed through runInMainThread. startNext
 * picks the current task of the first group that is not paused or failed, and execute hands its
 * transfer to a single I/O executor. finish, back on the main thread, advances the group, records
 * the error or drops the group, then calls startNext again. Status changes made through setStatus
 * are written back to the task's row, so initDb can reload unfinished groups after a restart.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.FinishBinaryUploadHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.InitBinaryUploadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The AsusWebStorage (type 5) side of the download/upload manager. Each request becomes one group
 * of tasks (folders expanded to their files), kept in the asuswebstorage tables until it ends;
 * groups run in turn, one task at a time. A file goes up through the web relay's binary upload
 * (init, resume with the bytes, finish), whose transaction id and checksum stay with the task so
 * that a retry goes on where it stopped; a file comes down from the web relay's direct download
 * into its temp file, which is then moved onto the destination. The group token is the account
 * as the accounts app hands it (the JSON that AsusWebStorageService reads).
 */
public class AsusWebStorage extends CloudBase {
	private static final String TAG = "AsusWebStorage.java";
	private static final boolean DBG = MgrLog.DBG;
	private static final String ACCOUNT_TYPE = "com.teltario.account.asusservice";
	/**
	 * Sent as the group-aware flag on each folder create, init and finish upload call, and as the
	 * igw query of the resume URL.
	 */
	private static final String IS_GROUP_AWARE = "1";
	/**
	 * Entries per browse page when a download folder is expanded.
	 */
	private static final int PAGE_SIZE = 200;
	/** What a transfer answers when its task was cancelled or paused while it ran. */
	private static final int CANCELLED = -2;

	/** A task of this cloud, with the upload's attribute block, checksum and transaction id. */
	final class AwsTaskInfo extends TaskInfo {
		/**
		 * Local folder that holds an upload's source; finish matches it against a finished folder
		 * task's source path to hand its children the new cloud folder id.
		 */
		private String parentPath;
		private String attribute;
		/**
		 * MD5 of the upload source, computed once and stored with the task so that a retry or
		 * restart reuses it.
		 */
		private String checkSum;
		/**
		 * Transaction id of a binary upload not finished yet; it is passed to init again so the
		 * upload continues, and it is cleared once finish succeeds.
		 */
		private String translationId;

		AwsTaskInfo(int taskType, TaskInfoGroup group) {
			super(taskType, AsusWebStorage.this.getCloudType(), group);
		}
	}

	/** A group with the account that its transfers use. */
	final class AwsTaskInfoGroup extends TaskInfoGroup {
		/**
		 * The account string the request carried; each transfer builds its ApiConfig from it, and
		 * it is stored with the group so a reloaded group can still transfer.
		 */
		private final String token;

		AwsTaskInfoGroup(Context context, String uuid, String token) {
			super(context, AsusWebStorage.this.getCloudType(), uuid);
			this.token = token;
		}
	}

	/** Groups not ended yet, in the order they run; touched on the main thread only. */
	private final ArrayList<AwsTaskInfoGroup> mGroups = new ArrayList<AwsTaskInfoGroup>();
	/** Message ids cancelled before their group was made. */
	private final java.util.List<String> mCancelList = java.util.Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Both executors are single-threaded. Group building and database writes run in submit order
	 * on one thread, and transfers run one after another on the other.
	 */
	private final ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	private final ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	private DBProvider mDBProvider;
	/**
	 * The task whose transfer was last started and not yet cleared by finish, pause or
	 * cancelGroup; startNext starts nothing while it is set.
	 */
	private AwsTaskInfo mCurTask;

	public AsusWebStorage() {
		super(true, true);
	}

	@Override
	public int getCloudType() {
		return 5;
	}

	@Override
	void initDb(final Context context, Handler handler) {
		// A second call keeps the first provider and the groups already loaded.
		if (mDBProvider != null) {
			return;
		}
		mDBProvider = new DBProvider(context);
		// Stored groups are read off the main thread and joined into mGroups on it. Groups of
		// accounts no longer signed in are then cancelled before anything starts.
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				final ArrayList<AwsTaskInfoGroup> stored = readGroupsFromDB(context);
				runInMainThread(new Runnable() {
					public void run() {
						mGroups.addAll(stored);
						cancelAllTaskByLoginAccount(context);
						startNext();
					}
				});
			}
		});
	}

	private static MsgObj getMsgObj(Message msg) {
		Bundle data = msg.getData();
		// The class loader must be set before getParcelable so that the bundle can unmarshal the
		// MsgObj.
		data.setClassLoader(MsgObj.class.getClassLoader());
		return (MsgObj) data.getParcelable("bundle_key_msgobj");
	}

	/** The reason a request can't make a group (an error code), or 0. */
	private static int checkRequest(MsgObj msgObj) {
		// An account string from which no ApiConfig can be built answers 999 before the files are
		// looked at.
		if (AsusWebStorageService.createApiConfig((String) msgObj.getStorageObj().getAccount()) == null) {
			return 999;
		}
		// Code 5 when the request names no files, no target folder or no account name.
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0 || msgObj.getFileObjPath() == null
				|| msgObj.getStorageObj().getStorageName() == null) {
			return 5;
		}
		return 0;
	}

	private AwsTaskInfoGroup newGroup(Context context, MsgObj msgObj) {
		AwsTaskInfoGroup group = new AwsTaskInfoGroup(context, TaskInfoGroup.createGroupId(),
				(String) msgObj.getStorageObj().getAccount());
		group.setAppName(msgObj.getAppName());
		group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
		group.setNetType(msgObj.getNetType());
		group.setAccountName(msgObj.getStorageObj().getStorageName());
		group.setShowNotificationBar(msgObj.isShowNotificationBar());
		group.setThumbnailType(msgObj.getThumbnailType());
		return group;
	}

	private AwsTaskInfo newTask(int taskType, AwsTaskInfoGroup group, MsgObj msgObj, Messenger replyTo) {
		AwsTaskInfo task = new AwsTaskInfo(taskType, group);
		task.setMsgObj(msgObj);
		task.setCopyDir(msgObj.getFileObjPath());
		task.setCopyfile(msgObj.getFileObjFiles());
		task.setMsgId(msgObj.getMsgId());
		task.setReplyto(replyTo);
		return task;
	}

	/** The attribute block of an uploaded entry: its times, in seconds. */
	private static String attribute(long seconds) {
		return "<creationtime>" + seconds + "</creationtime><lastaccesstime>" + seconds
				+ "</lastaccesstime><lastwritetime>" + seconds + "</lastwritetime>";
	}

	@Override
	void upload(final Context context, Message msg) {
		final MsgObj msgObj = getMsgObj(msg);
		final Messenger replyTo = msg.replyTo;
		// A missing MsgObj answers 999 without calling checkRequest; the task type passed with the
		// error is 1 here and 0 in download, the same types newTask gets.
		int error = msgObj == null ? 999 : checkRequest(msgObj);
		if (error != 0) {
			sendOnAddTaskError(msgObj, replyTo, 1, error, "Invalid request");
			return;
		}
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				// A cancelTaskByMsgId that came before this runnable drops the request; remove
				// also clears the mark, so it acts once.
				if (msgObj.getMsgId() != null && mCancelList.remove(msgObj.getMsgId())) {
					return;
				}
				AwsTaskInfoGroup group = newGroup(context, msgObj);
				// Each expanded entry, file or folder, becomes one upload task, in the order
				// expandFiles gives them.
				FileUtility.ExpandFilesInfo expanded = FileUtility.expandFiles(msgObj.getFileObjFiles(),
						msgObj.getIsAlreadyExpanded());
				// The first entry's parent is taken as the top level; entries sharing it are the
				// items the client chose.
				String topParent = expanded.expandfiles.isEmpty() ? null : expanded.expandfiles.get(0).getParent();
				for (File file : expanded.expandfiles) {
					AwsTaskInfo task = newTask(1, group, msgObj, replyTo);
					task.setFileName(file.getName());
					task.setSrcPath(file.getAbsolutePath());
					task.setDirectory(file.isDirectory());
					task.parentPath = file.getParent();
					// only top entries go to the chosen folder now; the others once their folder is made
					if (task.parentPath.equals(topParent)) {
						task.setDstPath(msgObj.getFileObjPath().getFileId());
					}
					if (!file.isDirectory()) {
						task.setSize(file.length());
					}
					// lastModified is in milliseconds, the attribute in seconds; for example,
					// 1234567 ms gives 1234 in all three tags.
					task.attribute = attribute(file.lastModified() / 1000);
					task.setTmpPath(context.getCacheDir().getAbsolutePath());
					group.addTask(task);
				}
				group.setTotalFileSize((long) expanded.totalSize);
				addGroup(group, msgObj, replyTo, 1);
			}
		});
	}

	@Override
	void download(final Context context, Message msg) {
		final MsgObj msgObj = getMsgObj(msg);
		final Messenger replyTo = msg.replyTo;
		int error = msgObj == null ? 999 : checkRequest(msgObj);
		if (error != 0) {
			sendOnAddTaskError(msgObj, replyTo, 0, error, "Invalid request");
			return;
		}
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				if (msgObj.getMsgId() != null && mCancelList.remove(msgObj.getMsgId())) {
					return;
				}
				AwsTaskInfoGroup group = newGroup(context, msgObj);
				// One config serves every browse call while the folder tree is expanded.
				ApiConfig cfg = AsusWebStorageService.createApiConfig(group.token);
				try {
					for (MsgObj.FileObj file : msgObj.getFileObjFiles()) {
						addDownload(cfg, group, msgObj, replyTo, file.getFileId(), file.getFileName(),
								file.getIsDirectory(), (long) file.getFileSize(), msgObj.getFileObjPath().getFullPath());
					}
				} catch (APIException e) {
					// A failed browse drops the whole request; an APIException status of -1 is
					// answered as 206.
					sendOnAddTaskError(msgObj, replyTo, 0, e.status == -1 ? 206 : e.status, e.getMessage());
					return;
				}
				group.refreshTotalFileSize();
				addGroup(group, msgObj, replyTo, 0);
			}
		});
	}

	/** Adds the download of an entry into dstDir, and of all that a folder holds. */
	private void addDownload(ApiConfig cfg, AwsTaskInfoGroup group, MsgObj msgObj, Messenger replyTo, String id,
			String name, boolean isDirectory, long size, String dstDir) throws APIException {
		AwsTaskInfo task = newTask(0, group, msgObj, replyTo);
		task.setFileId(id);
		task.setFileName(name);
		task.setDirectory(isDirectory);
		task.setSize(isDirectory ? 0 : size);
		task.setDstPath(dstDir);
		// The temp file sits hidden beside the destination: a.jpg into /sdcard/D gives
		// /sdcard/D/.a.jpg.download. Its length is where a later download resumes.
		task.setTmpPath(new File(dstDir, "." + name + ".download").getPath());
		group.addTask(task);
		if (!isDirectory) {
			return;
		}
		// A folder's entries go into the local folder of the same name under dstDir.
		String folder = new File(dstDir, name).getPath();
		for (int page = 1;; page++) {
			BrowseFolderResponse list = (BrowseFolderResponse) new BrowseFolderHelper(id, 1, 1, PAGE_SIZE, page).process(cfg);
			if (list.getStatus() != 0) {
				throw new APIException(list.getStatus(), "browse " + id);
			}
			for (B_FolderInfo sub : list.getFolderList()) {
				// Each folder task is added before browsing, so the recursion puts every folder
				// ahead of its contents.
				addDownload(cfg, group, msgObj, replyTo, sub.getId(), sub.getDisplay(), true, 0, folder);
			}
			for (B_FileInfo sub : list.getFileList()) {
				addDownload(cfg, group, msgObj, replyTo, sub.getId(), sub.getDisplay(), false, sub.getSize(), folder);
			}
			// Stops once the pages read cover the total count; with 450 entries, page 3 gives 600
			// ≥ 450, so three pages are read.
			if (page * PAGE_SIZE >= list.getTotalcount()) {
				return;
			}
		}
	}

	/** Keeps a new group (on the add-task executor) and starts it when nothing runs; not one of an account that is not signed in. */
	private void addGroup(final AwsTaskInfoGroup group, MsgObj msgObj, Messenger replyTo, int taskType) {
		// A request that expanded to no tasks answers 999.
		if (group.getCount() == 0) {
			sendOnAddTaskError(msgObj, replyTo, taskType, 999, "empty group");
			return;
		}
		// The account is checked again after the possibly long expansion, against the accounts
		// signed in now.
		if (!accountNames(group.getContext()).contains(group.getAccountName())) {
			sendOnAddTaskError(msgObj, replyTo, taskType, 999, "account is removed");
			return;
		}
		group.moveToFrist();
		// Tasks and group reach the database before the group is visible on the main thread, so a
		// restart can find it.
		writeTasksToDB(group);
		writeGroupToDB(group);
		runInMainThread(new Runnable() {
			public void run() {
				mGroups.add(group);
				// While another task runs, the new group's first task is reported with state 7, as
				// it can't start now.
				if (mCurTask != null) {
					sendOnTaskStateChanged(group.currentTask(), 7);
				}
				startNext();
			}
		});
	}

	/** Starts the current task of the first group that can run, unless a task runs. */
	private void startNext() {
		if (mCurTask != null) {
			return;
		}
		for (AwsTaskInfoGroup group : mGroups) {
			AwsTaskInfo task = (AwsTaskInfo) group.currentTask();
			// Groups whose current task failed or has status 3 (the one pause sets) are skipped,
			// so the groups behind them can still run.
			if (!task.isError() && task.getStatus() != 3) {
				execute(task);
				return;
			}
		}
	}

	/**
	 * The status changes in memory and is sent to the client at once; the database row is updated
	 * later on the add-task executor.
	 */
	private void setStatus(final AwsTaskInfo task, int status) {
		task.setStatus(status);
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				updateTaskInDB(task);
			}
		});
		sendOnTaskStateChanged(task, status);
	}

	private void execute(final AwsTaskInfo task) {
		// mCurTask is set before the transfer is queued, so a startNext in between starts no
		// second one.
		mCurTask = task;
		setStatus(task, 1);
		mIOTaskExecutor.execute(new Runnable() {
			public void run() {
				final int error = transfer(task);
				// The result goes back to the main thread, where finish may change the queue.
				runInMainThread(new Runnable() {
					public void run() {
						finish(task, error);
					}
				});
			}
		});
	}

	/** Does one task; answers 0, CANCELLED, or the error code for the client. */
	private int transfer(AwsTaskInfo task) {
		ApiConfig cfg = AsusWebStorageService.createApiConfig(((AwsTaskInfoGroup) task.getGroup()).token);
		try {
			if (task.isDownLoadType()) {
				if (task.isDirectory()) {
					File dir = new File(task.getDstPath(), task.getFileName());
					// A download folder is only made locally; one that already exists counts as
					// success, and a failure is 104.
					return dir.isDirectory() || dir.mkdirs() ? 0 : 104;
				}
				return download(task, cfg);
			}
			// An upload whose cloud parent id is not known yet answers 5; entries below the top
			// level get their id only when finish handles their folder.
			if (task.getDstPath() == null || task.getDstPath().length() == 0) {
				return 5;
			}
			if (task.isDirectory()) {
				FolderCreateResponse made = new FolderCreateHelper(task.getDstPath(), task.getFileName(), task.attribute,
						IS_GROUP_AWARE).process(cfg);
				if (made.getStatus() != 0) {
					return made.getStatus();
				}
				// The new folder's id is kept so that finish can give it to the folder's entries.
				task.setFileId(String.valueOf(made.getId()));
				return 0;
			}
			return upload(task, cfg);
		} catch (APIException e) {
			Log.e(TAG, "transfer " + task.getFileName() + ": " + e.getMessage());
			// An APIException with status -1 is answered as 206; any other status is passed on as
			// the error code.
			return e.status == -1 ? 206 : e.status;
		} catch (IOException e) {
			Log.e(TAG, "transfer " + task.getFileName() + ": " + e);
			// An I/O failure after a cancel or a pause counts as CANCELLED, so finish does not
			// record an error; any other is 206.
			return task.isCancel() || task.getStatus() == 3 ? CANCELLED : 206;
		}
	}

	/** Copies in to out, telling progress from done on; false when the task was cancelled or paused. */
	private boolean copy(AwsTaskInfo task, InputStream in, OutputStream out, long done) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long reported = done;
		for (int n; (n = in.read(buffer)) > 0;) {
			// Checked before each write, so a pause or cancel stops within one 64 KiB chunk.
			if (task.isCancel() || task.getStatus() == 3) {
				return false;
			}
			out.write(buffer, 0, n);
			done += n;
			task.setProgress(done);
			// A report goes out once more than 1% of the size has passed since the last one; for
			// 10,000,000 bytes that is over 100,000. The floor of 1 keeps small and zero sizes
			// from reporting on every chunk.
			if (done - reported > Math.max(task.getSize() / 100, 1)) {
				sendOnTaskProcess(task, task.getSize(), done);
				reported = done;
			}
		}
		return true;
	}

	private int upload(AwsTaskInfo task, ApiConfig cfg) throws IOException, APIException {
		File file = new File(task.getSrcPath());
		if (!file.isFile()) {
			return 104;
		}
		// The checksum is computed only on the first attempt; a null one fails the task as an I/O
		// error, which transfer turns into 206.
		if (task.checkSum == null) {
			task.checkSum = DownloadAndUploadCache.getCacheInstance().getFileMD5(file.getPath());
			if (task.checkSum == null) {
				throw new IOException("no checksum of " + file);
			}
		}
		// For uploads the destination path holds the cloud parent folder's id, parsed as a number.
		InitBinaryUploadHelper init = new InitBinaryUploadHelper(cfg.token, Long.parseLong(task.getDstPath()),
				task.getFileName(), task.attribute, file.length(), task.checkSum, null, IS_GROUP_AWARE);
		// A kept transaction id asks init to go on with that upload rather than start a new one.
		if (task.translationId != null) {
			init.setTransactionId(task.translationId);
		}
		InitBinaryUploadResponse opened = init.process(cfg);
		if (opened.getStatus() != 0) {
			return opened.getStatus();
		}
		// A positive file id from init is taken as the upload being done, and no bytes are sent.
		if (opened.getFileId() != null && opened.getFileId() > 0) {
			task.setFileId(String.valueOf(opened.getFileId()));
			return 0;
		}
		task.translationId = opened.getTransactionId();
		// The transaction id is stored before any byte goes out, so a restart resumes this
		// transaction.
		updateTaskInDB(task);
		String url = ApiConfig.relayScheme() + cfg.webRelay + "/webrelay/resumebinaryupload/?tk=" + cfg.token + "&tx="
				+ task.translationId + "&dis=" + ApiCookies.sid + "&igw=" + IS_GROUP_AWARE;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Only the bytes after the server's offset are sent: a 10 MB file with a 4 MB offset
		// streams 6 MB.
		conn.setFixedLengthStreamingMode(file.length() - opened.getOffSet());
		InputStream in = new FileInputStream(file);
		try {
			in.skip(opened.getOffSet());
			OutputStream out = conn.getOutputStream();
			// Progress starts at the offset, so the reports count the whole file.
			boolean sent = copy(task, in, out, opened.getOffSet());
			if (!sent) {
				return CANCELLED;
			}
			// Closing the body ends the request before the response code is read.
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return 206;
			}
		} finally {
			in.close();
			conn.disconnect();
		}
		FinishBinaryUploadResponse finished = new FinishBinaryUploadHelper(cfg.token, task.translationId, null,
				IS_GROUP_AWARE).process(cfg);
		if (finished.getStatus() != 0) {
			return finished.getStatus();
		}
		// Cleared once finished, so a later upload of the task starts a new transaction.
		task.translationId = null;
		task.setFileId(String.valueOf(finished.getFileId()));
		return 0;
	}

	private int download(AwsTaskInfo task, ApiConfig cfg) throws IOException {
		File tmp = new File(task.getTmpPath());
		if (tmp.getParentFile() == null || !(tmp.getParentFile().isDirectory() || tmp.getParentFile().mkdirs())) {
			return 104;
		}
		// Bytes left in the temp file by an earlier attempt are asked for from their end with a
		// Range header.
		long have = tmp.isFile() ? tmp.length() : 0;
		String url = ApiConfig.relayScheme() + cfg.webRelay + "/webrelay/directdownload/" + cfg.token + "/?fi="
				+ task.getFileId() + "&fue=1";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Range", "bytes=" + have + "-");
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				// 404 answers 218; any other status except 200 or 206 answers 206.
				return code == HttpURLConnection.HTTP_NOT_FOUND ? 218 : 206;
			}
			// A 200 carries the whole file, so the temp file is overwritten from zero; a 206 is
			// appended after the bytes it holds.
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0;
			}
			// the bytes that the temp file holds are kept when the answer goes on after them
			OutputStream out = new FileOutputStream(tmp, have > 0);
			InputStream in = conn.getInputStream();
			try {
				if (!copy(task, in, out, have)) {
					return CANCELLED;
				}
			} finally {
				in.close();
				out.close();
			}
		} finally {
			conn.disconnect();
		}
		File dst = new File(task.getDstPath(), task.getFileName());
		// An existing destination is replaced; a failed delete or rename answers 104 and leaves
		// the temp file in place.
		if (dst.exists() && !dst.delete() || !tmp.renameTo(dst)) {
			return 104;
		}
		return 0;
	}

	/** After a transfer: the next task, the next group, or the error for the client. */
	private void finish(AwsTaskInfo task, int error) {
		// A pause or cancel may already have cleared mCurTask and started another task, so only
		// this task is cleared.
		if (mCurTask == task) {
			mCurTask = null;
		}
		AwsTaskInfoGroup group = (AwsTaskInfoGroup) task.getGroup();
		// Tasks that were cancelled or paused, or whose group was dropped, keep the state already
		// set, and the queue simply moves on.
		if (task.isCancel() || task.getStatus() == 3 || error == CANCELLED || !mGroups.contains(group)) {
			if (task.isCancel() && task.isDownLoadType() && !task.isDirectory()) {
				// Only a cancelled download loses its partial temp file; a paused one keeps it to
				// resume from.
				new File(task.getTmpPath()).delete();
			}
			startNext();
			return;
		}
		if (error != 0) {
			task.setErrorCode(error);
			task.setErrorMsg("error " + error);
			setStatus(task, 6);
			if (error == 104) {
				// the local file or folder can't be had: nothing is left to resume
				removeGroup(group);
			}
			startNext();
			return;
		}
		if (task.isUpLoadingType() && task.isDirectory()) {
			// the folder's own entries go into the folder just made
			for (int i = 0; i < group.getCount(); i++) {
				final AwsTaskInfo child = (AwsTaskInfo) group.getChildAt(i);
				// Only direct children match: those whose parent path is this folder's source
				// path.
				if (task.getSrcPath().equals(child.parentPath)) {
					child.setDstPath(task.getFileId());
					mAddTaskExecutor.execute(new Runnable() {
						public void run() {
							updateTaskInDB(child);
						}
					});
				}
			}
		}
		// Progress is set to the full size, so the stored row and the reports show the task as
		// complete.
		task.setProgress(task.getSize());
		setStatus(task, 5);
		if (group.hasNext()) {
			group.nextTask();
		} else {
			removeGroup(group);
		}
		startNext();
	}

	private void removeGroup(final AwsTaskInfoGroup group) {
		// Removed from the queue now and from the database later, on the add-task executor.
		mGroups.remove(group);
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				deleteGroupFromDB(group.getUuid());
			}
		});
	}

	/** Cancels the group's current task, drops the group and its temp file. */
	private void cancelGroup(AwsTaskInfoGroup group) {
		AwsTaskInfo task = (AwsTaskInfo) group.currentTask();
		removeGroup(group);
		setStatus(task, 2);
		// The temp file of a running download is not deleted here while its transfer may still be
		// writing it.
		if (task.isDownLoadType() && !task.isDirectory() && mCurTask != task) {
			new File(task.getTmpPath()).delete();
		}
		// mCurTask is cleared so the next group can start at once, even before the old transfer
		// returns.
		if (mCurTask == task) {
			mCurTask = null;
		}
		startNext();
	}

	@Override
	void cancel(final String taskId) {
		runInMainThread(new Runnable() {
			public void run() {
				// Iterates over a copy, since cancelGroup removes groups from mGroups.
				for (AwsTaskInfoGroup group : new ArrayList<AwsTaskInfoGroup>(mGroups)) {
					if (group.currentTask().getTaskId().equals(taskId)) {
						cancelGroup(group);
					}
				}
			}
		});
	}

	/** A paused task keeps its group and its place; a running one stops after its current chunk. */
	@Override
	void pause(final String taskId) {
		runInMainThread(new Runnable() {
			public void run() {
				for (AwsTaskInfoGroup group : mGroups) {
					AwsTaskInfo task = (AwsTaskInfo) group.currentTask();
					// Only a group's current task can be paused; one already at status 3 is left
					// alone.
					if (task.getTaskId().equals(taskId) && task.getStatus() != 3) {
						setStatus(task, 3);
						// Clearing mCurTask lets startNext start the next group while this
						// transfer stops after its current chunk.
						if (mCurTask == task) {
							mCurTask = null;
						}
					}
				}
				startNext();
			}
		});
	}

	/** A paused or failed task runs again, from where it stopped. */
	@Override
	void resume(final String taskId) {
		runInMainThread(new Runnable() {
			public void run() {
				for (AwsTaskInfoGroup group : mGroups) {
					AwsTaskInfo task = (AwsTaskInfo) group.currentTask();
					// Status 4 replaces the status 3 or error state that made startNext skip the
					// task.
					if (task.getTaskId().equals(taskId) && (task.getStatus() == 3 || task.isError())) {
						setStatus(task, 4);
					}
				}
				startNext();
			}
		});
	}

	@Override
	void cancelTaskByMsgId(String msgId) {
		// Read by upload and download just before the group is built; a matching id drops that
		// request there.
		mCancelList.add(msgId);
	}

	/** The names of the accounts that are signed in. */
	private static ArrayList<String> accountNames(Context context) {
		String[] accounts = TokenUtils.getInstance(context).getAccountNamesByType(ACCOUNT_TYPE);
		ArrayList<String> names = new ArrayList<String>();
		// A null account array gives an empty list, so every group then counts as signed out.
		for (int i = 0; accounts != null && i < accounts.length; i++) {
			names.add(accounts[i]);
		}
		return names;
	}

	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		ArrayList<String> names = accountNames(context);
		for (AwsTaskInfoGroup group : new ArrayList<AwsTaskInfoGroup>(mGroups)) {
			if (!names.contains(group.getAccountName())) {
				cancelGroup(group);
			}
		}
	}

	@Override
	void onGetUnfinishTask(Context context) {
		for (AwsTaskInfoGroup group : mGroups) {
			sendOnResponseUnFinishTask(group.currentTask(), group.currentTask().getProgress());
		}
	}

	@Override
	void onQueryUnfinishTask(Context context, Message msg) {
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			return;
		}
		// With no groups, the MsgObj goes back without an unfinished-task array set.
		if (mGroups.size() > 0) {
			MsgObj.UnFinishTaskObj[] tasks = new MsgObj.UnFinishTaskObj[mGroups.size()];
			for (int i = 0; i < tasks.length; i++) {
				TaskInfo task = mGroups.get(i).currentTask();
				tasks[i] = new MsgObj.UnFinishTaskObj();
				tasks[i].setStorageType(task.getStorageType());
				tasks[i].setNetType(task.getGroup().getNetType());
				tasks[i].setTaskId(task.getTaskId());
				tasks[i].setFileName(task.getFileName());
				tasks[i].setSrcPath(task.getSrcPath());
				tasks[i].setDestPath(task.getDstPath());
				tasks[i].setProgress(task.getProgress());
				tasks[i].setSize(task.getSize());
				tasks[i].setStatus(task.getStatus());
				tasks[i].setErrCode(task.getErrorCode());
				tasks[i].setErrMsg(task.getErrorMsg());
				tasks[i].setTaskType(task.getTaskType());
				tasks[i].setMsgId(task.getMsgId());
				tasks[i].setAppName(task.getGroup().getAppName());
			}
			msgObj.setUnFinishTasks(tasks);
		}
		sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
	}

	@Override
	void onUpdateNotificationBar(Context context) {
		if (mCurTask != null) {
			sendOnResponseUpdateNotificationBar(mCurTask, mCurTask.getProgress());
		}
	}

	@Override
	void onSdcardRemoved(Context context, ArrayList<String> removed) {
		for (AwsTaskInfoGroup group : new ArrayList<AwsTaskInfoGroup>(mGroups)) {
			TaskInfo task = group.currentTask();
			// Downloads are matched by destination path, uploads by source path.
			if (isRemoveGroup(removed, task.isDownLoadType() ? task.getDstPath() : task.getSrcPath())) {
				cancelGroup(group);
			}
		}
	}

	/** Tasks that stopped on an error run again once the network is back. */
	@Override
	void onNetworkConnection() {
		for (AwsTaskInfoGroup group : mGroups) {
			if (group.currentTask().isError()) {
				// Unlike setStatus, this neither writes the row nor tells the client.
				group.currentTask().setStatus(0);
			}
		}
		startNext();
	}

	@Override
	TaskInfo getTaskId(Context context, String msgId) {
		for (AwsTaskInfoGroup group : mGroups) {
			// Only each group's current task is matched.
			if (msgId.equals(group.currentTask().getMsgId())) {
				return group.currentTask();
			}
		}
		return null;
	}

	private void writeGroupToDB(AwsTaskInfoGroup group) {
		ContentValues values = new ContentValues();
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_UUID, group.getUuid());
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_TOKEN, group.token);
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_FILE_SIZE, group.getTotalFileSize(false));
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_APP_NAME, group.getAppName());
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_APP_TYPE, group.getAppType());
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_NET_TYPE, group.getNetType());
		values.put(ConstantValue.ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME, group.getAccountName());
		if (mDBProvider.insert(ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_TABLE, values) < 0) {
			Log.e(TAG, "writeGroupToDB failed");
		}
	}

	/**
	 * Columns that change while a task runs; shared by the first insert and by every update.
	 */
	private ContentValues taskValues(AwsTaskInfo task) {
		ContentValues values = new ContentValues();
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_STATE, task.getStatus());
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_DST_PATH, task.getDstPath());
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_ID, task.getFileId());
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_PROGRESS, task.getProgress());
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM, task.checkSum);
		values.put(ConstantValue.ASUSWEBSTORAGE_TASK_TRANSLATION_ID, task.translationId);
		return values;
	}

	private void writeTasksToDB(AwsTaskInfoGroup group) {
		for (int i = 0; i < group.getCount(); i++) {
			AwsTaskInfo task = (AwsTaskInfo) group.getChildAt(i);
			ContentValues values = taskValues(task);
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_ID, task.getTaskId());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_TYPE, task.getTaskType());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_DIRECTORY, task.isDirectory() ? 1 : 0);
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_SRC_PATH, task.getSrcPath());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_TMP_PATH, task.getTmpPath());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH, task.parentPath);
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_SIZE, task.getSize());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_FILE_NAME, task.getFileName());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_UUID, group.getUuid());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_MSG_ID, task.getMsgId());
			values.put(ConstantValue.ASUSWEBSTORAGE_TASK_ATTRIBUTE, task.attribute);
			// Stops at the first failed insert.
			if (mDBProvider.insert(ConstantValue.ASUSWEBSTORAGE_TASK_TABLE, values) < 0) {
				Log.e(TAG, "writeTasksToDB failed");
				return;
			}
		}
	}

	private void updateTaskInDB(AwsTaskInfo task) {
		// The row is found by task id.
		mDBProvider.update(ConstantValue.ASUSWEBSTORAGE_TASK_TABLE, taskValues(task),
				ConstantValue.ASUSWEBSTORAGE_TASK_ID + " = ?", new String[] {task.getTaskId()});
	}

	private void deleteGroupFromDB(String uuid) {
		// Removes the group's row and every task row with its uuid.
		mDBProvider.delete(ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_TABLE, ConstantValue.ASUSWEBSTORAGE_GROUP_UUID + " = ?",
				new String[] {uuid});
		mDBProvider.delete(ConstantValue.ASUSWEBSTORAGE_TASK_TABLE, ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_UUID + " = ?",
				new String[] {uuid});
	}

	/**
	 * The groups kept by an earlier run, each at its first task not done; a task that was running
	 * then runs again.
	 */
	private ArrayList<AwsTaskInfoGroup> readGroupsFromDB(Context context) {
		ArrayList<AwsTaskInfoGroup> groups = new ArrayList<AwsTaskInfoGroup>();
		// Ordered by row id, so groups come back in the order they were stored.
		Cursor cur = mDBProvider.query(ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_TABLE, ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP,
				null, null, null, null, ConstantValue.ASUSWEBSTORAGE_GROUP_ID);
		while (cur != null && cur.moveToNext()) {
			AwsTaskInfoGroup group = new AwsTaskInfoGroup(context, cur.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_UUID),
					cur.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_TOKEN));
			group.setTotalFileSize(cur.getLong(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_FILE_SIZE));
			group.setAppName(cur.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_APP_NAME));
			group.setAppType(cur.getInt(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_APP_TYPE));
			group.setNetType(cur.getInt(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_NET_TYPE));
			group.setAccountName(cur.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME));
			// Tasks are read in row id order, the order they were added to the group.
			Cursor tasks = mDBProvider.query(ConstantValue.ASUSWEBSTORAGE_TASK_TABLE, ConstantValue.COLS_ASUSWEBSTORAGE_TASK,
					ConstantValue.ASUSWEBSTORAGE_TASK_GROUP_UUID + " = ?", new String[] {group.getUuid()}, null, null,
					ConstantValue.ASUSWEBSTORAGE_ID);
			int current = -1;
			while (tasks != null && tasks.moveToNext()) {
				AwsTaskInfo task = new AwsTaskInfo(tasks.getInt(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_TYPE), group);
				task.setTaskId(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_ID));
				int status = tasks.getInt(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_STATE);
				// A task stored as running (1) is reset to 0, since its transfer ended with the
				// earlier run.
				task.setStatus(status == 1 ? 0 : status);
				task.setDirectory(tasks.getInt(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_DIRECTORY) == 1);
				task.setSrcPath(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_SRC_PATH));
				task.setTmpPath(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_TMP_PATH));
				task.parentPath = tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH);
				task.setDstPath(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_DST_PATH));
				task.setSize(tasks.getLong(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_SIZE));
				task.setFileName(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_NAME));
				task.setFileId(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_ID));
				task.setMsgId(tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_MSG_ID));
				task.setProgress(tasks.getLong(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_PROGRESS));
				task.attribute = tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_ATTRIBUTE);
				task.checkSum = tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM);
				task.translationId = tasks.getString(ConstantValue.INDEX_ASUSWEBSTORAGE_TASK_TRANSLATION_ID);
				group.addTask(task);
				// The first task not stopped becomes the group's current one.
				if (current < 0 && !task.isStop()) {
					current = group.getCount() - 1;
				}
			}
			if (tasks != null) {
				tasks.close();
			}
			// A group with no task left to run is deleted rather than reloaded.
			if (current >= 0) {
				group.setProgressIndex(current);
				groups.add(group);
			} else {
				deleteGroupFromDB(group.getUuid());
			}
		}
		if (cur != null) {
			cur.close();
		}
		return groups;
	}
}
