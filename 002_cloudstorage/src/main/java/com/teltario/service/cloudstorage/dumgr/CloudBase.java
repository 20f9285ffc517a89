/*
 * Abstract base for cloud transfer managers. Subclasses implement the task operations: upload,
 * download, cancel, unfinished-task queries, sdcard removal and network reconnect. The base keeps
 * a list of EventCallback listeners and sends every notification to them through runInMainThread.
 * It also offers local helpers: a copy that deletes its source, hex encoding, a network check, a
 * free-space lookup in KB, and checks that match a destination path to mounted or removed storage
 * volumes by path prefix. The pause and resume methods throw unless a concrete class overrides
 * them.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public abstract class CloudBase {
	private static final String TAG = "CloudBase.java";
	private static final boolean DBG = MgrLog.DBG;
	private boolean mSupportDownloadResume; // true , support download resume
	private boolean mSupportUploadResume; // true , support upload resume
	/**
	 * Listeners must not add or remove themselves inside a callback, because the for-each loops in
	 * the send methods iterate this ArrayList directly.
	 */
	private ArrayList<EventCallback> mCallbacks = new ArrayList<EventCallback>();

	// for task callback send to ui need post to main thread
	private Handler mMainHandler = new Handler();

	static class ResultCode {
		public static final int NONE = 0;
		public static final int SUCCESS = 1;
		public static final int ERROR = -1;

		public static final int UPDATE_COPY_PROGRESS = 2;
		public static final int WARNING_COPY_FOLDER = 3;
		public static final int COPY_COMPLETE_CUT_FAIL = 4;
		public static final int QUERY_UNFINISH_TASK = 6;
	}

	public abstract int getCloudType();
	
	abstract void initDb(Context context, Handler handler);

	abstract void upload(Context context, Message msg);

	abstract void download(Context context, Message msg);

	abstract void cancel(String taskId);

	abstract void cancelTaskByMsgId(String msgId);

	abstract void cancelAllTaskByLoginAccount(Context context);

	abstract void onGetUnfinishTask(Context context);

	abstract void onQueryUnfinishTask(Context context, Message msg);

	abstract void onUpdateNotificationBar(Context context);

	abstract void onSdcardRemoved(Context mContext, ArrayList<String> mRemovedSdcardList);

	abstract void onNetworkConnection();

	abstract TaskInfo getTaskId(Context context, String msgId);

	/**
	 * Gives a random 36-character UUID string, so two calls never share an id in practice.
	 */
	protected String createTaskId() {
		return UUID.randomUUID().toString();
	}

	public boolean isSupportDownloadResume() {
		return mSupportDownloadResume;
	}

	public boolean isSupportUpResume() {
		return mSupportUploadResume;
	}

	/**
	 * The base version always throws, so callers must be ready for UnsupportedOperationException
	 * unless the concrete class overrides it.
	 */
	void pause(String taskId) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	void resume(String taskId) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	Handler getMainHandler() {
		return mMainHandler;
	}

	void addEventListener(EventCallback callback) {
		mCallbacks.add(callback);
	}

	void removeEventListener(EventCallback callback) {
		mCallbacks.remove(callback);
	}

	interface EventCallback {

		void onAddTaskError(CloudBase service, MsgObj msgObj, Messenger replyTo, int taskType, int errorCode,
				String errorString);

		void onTaskProcess(CloudBase service, TaskInfo taskInfo, double totalSize, double nowSize);

		void onResponseUnFinishTask(CloudBase service, TaskInfo taskInfo, double progress);

		void onResponseQueryUnFinishTask(CloudBase service, MsgObj msgObj, Messenger replyTo);

		void onResponseUpdateNotificationBar(CloudBase service, TaskInfo taskInfo, double progress);

		void onTaskStateChanged(CloudBase service, TaskInfo taskInfo, int state);

	}

	CloudBase(boolean mSupportDownloadResume, boolean mSupportUploadResume) {
		this.mSupportDownloadResume = mSupportDownloadResume;
		this.mSupportUploadResume = mSupportUploadResume;
	}

	/**
	 * From the main thread the callbacks run before this method returns. From any other thread
	 * they run later, which is why every send method captures its arguments as finals.
	 */
	protected void runInMainThread(Runnable runnable) {
		// 如果目前是在MainThread，直接執行
		// 如果不在mainThread, 就丟到MainThreadLooper去執行
		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			getMainHandler().post(runnable);
		}
	}

	/**
	 * Each send method packs one listener fan-out into a Runnable, so every EventCallback is
	 * invoked only on the handler's thread.
	 */
	protected void sendOnAddTaskError(final MsgObj msgObj, final Messenger replyTo, final int taskType,
			final int errorCode, final String errorString) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onAddTaskError(CloudBase.this, msgObj, replyTo, taskType, errorCode, errorString);
				}
			}
		});
	}

	protected void sendOnTaskStateChanged(final TaskInfo taskInfo, final int taskType) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onTaskStateChanged(CloudBase.this, taskInfo, taskType);
				}
			}
		});
	}

	protected void sendOnTaskProcess(final TaskInfo taskInfo, final double totalSize, final double nowSize) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onTaskProcess(CloudBase.this, taskInfo, totalSize, nowSize);
				}
			}
		});
	}

	protected void sendOnResponseUnFinishTask(final TaskInfo taskInfo, final double progress) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onResponseUnFinishTask(CloudBase.this, taskInfo, progress);
				}
			}
		});
	}

	protected void sendOnResponseQueryUnFinishTask(final MsgObj msgObj, final Messenger replyTo) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onResponseQueryUnFinishTask(CloudBase.this, msgObj, replyTo);
				}
			}
		});
	}

	protected void sendOnResponseUpdateNotificationBar(final TaskInfo taskInfo, final double progress) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				for (EventCallback callback : mCallbacks) {
					callback.onResponseUpdateNotificationBar(CloudBase.this, taskInfo, progress);
				}
			}
		});
	}

	/**
	 * Works as a move: copies src to dum in 8 KB chunks, flushes, then deletes src. It returns
	 * true once the copy succeeds, even if the delete fails. Any exception returns false and can
	 * leave a partly written dum.
	 */
	public boolean copyFile(File src, File dum) {
		boolean isSuccess = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(src));
			bos = new BufferedOutputStream(new FileOutputStream(dum));
			byte[] ary = new byte[8192];
			int index = 0;
			// read returns how many bytes it filled, or -1 at end of stream, so only that count is
			// written; the last chunk is usually shorter than 8192.
			while ((index = bis.read(ary)) != -1) {
				bos.write(ary, 0, index);
			}
			bos.flush();
			// The result of the delete is only logged and does not affect isSuccess.
			boolean isTrue = src.delete();
			if (DBG)
				Log.d(TAG, "copyFile isSuccess:" + isTrue);
			isSuccess = true;
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Encodes each byte as two uppercase hex digits, for example {0x1F, (byte) 0xA0} gives "1FA0".
	 * An empty array gives "".
	 */
	public String byteArrayToHex(byte[] b) {
		int l = b.length;
		char[] out = new char[l * 2];
		int i = 0;

		for (byte v : b) {
			// The byte is sign-extended to an int before the shift, and the 0x0F mask keeps only
			// the high nibble: (byte) 0xA0 gives index 10, the digit 'A'.
			out[i++] = map[(v >>> 4) & 0x0F]; // real values:0-15, so
												// map[0]~map[15]
			out[i++] = map[(v >>> 0) & 0x0F];
		}

		return new String(out);
	}

	private static final char[] map = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Returns false when the connectivity service or the active network is missing, or when the
	 * network is not connected.
	 */
	public boolean isNetworkConnected(Context mContext) {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo;
		if (connManager != null) {
			mNetworkInfo = connManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
		}

		return false;
	}

	/**
	 * Returns free space in KB for the volume that holds dest, or 0 for an empty path. The first
	 * volume that matches decides: an emulated volume when dest is under /sdcard or under its own
	 * path; a removable volume when both dest and the volume sit on one of the three known microSD
	 * roots; or a volume whose path contains "USB" and prefixes dest.
	 */
	public long getAvailSpace(Context context, String dest) {
		Log.d(TAG, "getAvailSpace path:" + dest);
		long availSpace = 0;

		StorageManager mStorageManager = null;
		try {
			if (dest == null || dest.length() == 0)
				return 0;

			if (mStorageManager == null) {
				mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			}

			Object[] storageVolume = StorageManagerHelper.getVolumeList(mStorageManager);
			if (storageVolume != null && storageVolume.length > 0) {
				for (int i = 0; i < storageVolume.length; i++) {
					if (DBG)
						Log.d(TAG, "getAvailSpace storageVolume[i]:" + storageVolume[i]);
					boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
					String path = StorageVolumeHelper.getPath(storageVolume[i]);
					boolean isRemovalbe = StorageVolumeHelper.isRemovable(storageVolume[i]);

					if (isEmulated && (dest.startsWith("/sdcard") || (path != null && dest.startsWith(path)))) {
						// internal storage
						StatFs fs = new StatFs(path);
						// Shifting the block count by 10 before multiplying gives KB. For example,
						// 2048 free blocks of 4096 bytes give 2 * 4096 = 8192 KB. Fewer than 1024
						// free blocks round down to 0, which sends the method to the fallback
						// below.
						availSpace = (fs.getAvailableBlocks() >> 10) * fs.getBlockSize();
						if (DBG)
							Log.d(TAG, "getAvailSpace isEmulated MEDIA_MOUNTED availSpace: " + availSpace + "KB");

					} else if (isRemovalbe
							&& (dest.startsWith("/Removable/MicroSD") || dest.startsWith("/storage/MicroSD") || dest
									.startsWith("/storage/sdcard1"))
							&& path != null
							&& (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
									.equals("/storage/sdcard1"))) { // external
																	// sdcard
						StatFs fs = new StatFs(path);
						availSpace = (fs.getAvailableBlocks() >> 10) * fs.getBlockSize();
						if (DBG)
							Log.d(TAG, "getAvailSpace isRemovable MEDIA_MOUNTED availSpace: " + availSpace + "KB");
					} else if (path != null && path.contains("USB") && dest.startsWith(path)) { // usb
						File mFile = new File(path);
						// getUsableSpace returns bytes, and the shift by 10 turns them into KB.
						availSpace = (long) mFile.getUsableSpace() >> 10;
						if (DBG)
							Log.d(TAG, "getAvailSpace usb MEDIA_MOUNTED availSpace: " + availSpace + "KB");
					} else {
						// Volumes that don't match are skipped, and the break below stops the loop
						// at the first match.
						continue;
					}
					break;
				}

			} else {
				Log.e(TAG, "storageVolume == null || storageVolume.length == 0");
			}
		} catch (Exception e) {
			Log.e(TAG, "getAvailSpace exception:" + e.toString());
		}

		// Runs when no volume matched or the match reported 0. It uses the usable space of dest's
		// parent directory. A dest with no parent throws inside the try and leaves the result at
		// 0.
		if (availSpace == 0) {
			try {
				File file = new File(dest);
				file = file.getParentFile();
				availSpace = (long) file.getUsableSpace() >> 10;
			} catch (Exception e) {
				Log.e(TAG, "getAvailSpace 11 exception:" + e.toString());
			}
		}

		Log.d(TAG, "getAvailSpace availSpace: " + availSpace + "KB");
		return availSpace;
	}

	/**
	 * Returns true when the volume holding dest is not mounted. An empty dest gives false. A
	 * missing StorageManager, or any exception that reaches the catch, gives true. The first
	 * volume that matches dest by the same rules as getAvailSpace decides the answer from its
	 * mount state.
	 */
	public boolean isExternalSdcardRemoved(Context context, String dest) {
		Log.d(TAG, "isExternalSdcardRemoved path:" + dest);
		if (dest == null || dest.length() == 0)
			return false;

		try {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

			if (mStorageManager == null) {
				return true;
			}
			String state;
			Object[] storageVolume = StorageManagerHelper.getVolumeList(mStorageManager);
			if (storageVolume != null && storageVolume.length > 0) {
				for (int i = 0; i < storageVolume.length; i++) {
					if (DBG)
						Log.d(TAG, "isExternalSdcardRemoved storageVolume[i]:" + storageVolume[i]);
					String path = StorageVolumeHelper.getPath(storageVolume[i]);
					if (path != null) {
						state = StorageManagerHelper.getVolumeState(mStorageManager, path);

						if (state.equals(Environment.MEDIA_MOUNTED)) {
							if (DBG)
								Log.d(TAG, path + " is mounted");
							if (dest.startsWith(path)) // internal storage
							{
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED internal storage");
								return false;
							}

							else if ((dest.startsWith("/Removable/MicroSD") || dest.startsWith("/storage/MicroSD") || dest
									.startsWith("/storage/sdcard1"))
									&& (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
											.equals("/storage/sdcard1"))) { // external
																			// sdcard
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED external sdcard");
								return false;
							} else if (path.contains("USB") && dest.startsWith(path)) { // usb
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED usb");
								return false;
							} else {
								continue;
							}
						} else {
							if (DBG)
								Log.d(TAG, path + " is unmounted");
							if (dest.startsWith(path)) // internal storage
							{
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED");
								return true;
							}

							else if ((dest.startsWith("/Removable/MicroSD") || dest.startsWith("/storage/MicroSD") || dest
									.startsWith("/storage/sdcard1"))
									&& (path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path
											.equals("/storage/sdcard1"))) { // external
																			// sdcard
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED external sdcard");
								return true;
							} else if (path.contains("USB") && dest.startsWith(path)) { // usb
								if (DBG)
									Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED usb");
								return true;
							} else {
								continue;
							}
						}
					} else {
						Log.e(TAG, "StorageVolumeHelper.getPath not found");
						continue;
					}
				}
				// A volume list exists but no volume matched dest, so dest is treated as still
				// present.
				return false;
			} else {
				if (DBG)
					Log.d(TAG, "storageVolume == null || storageVolume.length == 0");
			}

			// no volume list: probe writability with a temporary folder beside the target
			File file = new File(dest);
			// This writability probe runs only when the volume list is null or empty.
			String filePath = file.getParent();
			String tmpPath = filePath + File.separator + UUID.randomUUID().toString();
			File tmpFolder = new File(tmpPath);
			// If mkdirs fails, canWrite on the missing folder returns false, so the card counts as
			// removed. The probe folder is deleted only when it was writable.
			tmpFolder.mkdirs();
			if (!tmpFolder.canWrite()) {
				Log.d(TAG, "External sdcard is removed!!!");
				return true;
			} else {
				tmpFolder.delete();
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "isExternalSdcardRemoved exception:" + e.toString());
			return true;
		}

	}

	/**
	 * Returns true when destPath lies on a volume in the removed list, either by prefix or by both
	 * sitting on a known microSD root. For example, destPath "/storage/MicroSD/a.jpg" with
	 * "/Removable/MicroSD" in the list gives true even though the prefixes differ.
	 */
	public boolean isRemoveGroup(ArrayList<String> mRemovedSdcardList, String destPath) {
		if (DBG)
			Log.d(TAG, "isRemoveGroup mRemovedSdcardList.size:" + mRemovedSdcardList.size() + " destPath:" + destPath);

		// An empty or null destPath never counts as removed. Unlike the other checks, the list
		// itself must not be null, because the log line calls size() first.
		if (destPath == null || destPath.length() == 0)
			return false;

		if (mRemovedSdcardList.size() > 0) {
			for (int i = 0; i < mRemovedSdcardList.size(); i++) {
				if (destPath.startsWith(mRemovedSdcardList.get(i))) // internal
																	// storage
				{
					if (DBG)
						Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED");
					return true;
				}

				else if ((destPath.startsWith("/Removable/MicroSD") || destPath.startsWith("/storage/MicroSD") || destPath
						.startsWith("/storage/sdcard1"))
						&& (mRemovedSdcardList.get(i).equals("/Removable/MicroSD")
								|| mRemovedSdcardList.get(i).equals("/storage/MicroSD") || mRemovedSdcardList.get(i)
								.equals("/storage/sdcard1"))) { // external
																// sdcard
					if (DBG)
						Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED external sdcard");
					return true;
				} else if (mRemovedSdcardList.get(i).contains("USB") && destPath.startsWith(mRemovedSdcardList.get(i))) { // usb
					if (DBG)
						Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED usb");
					return true;
				} else {
					continue;
				}
			}
		}
		return false;
	}
}
