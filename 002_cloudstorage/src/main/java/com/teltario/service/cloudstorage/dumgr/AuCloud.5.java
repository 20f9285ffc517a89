package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase{
	
	private static final boolean DBG = MgrLog.DBG;
	
    /**
     * record canceled msgId
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
	/**
	 * Groups that may run only on Wi-Fi (net type 1) are kept here, apart from the any-network
	 * queue below.
	 */
	private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	
	private AuCloudIOTask mCurTask;
	
	/**
	 * This is a group that carries the token used by every task expanded into it.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup{
		private String token = null;
		
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		
		public AuCloudTaskInfoGroup(Context context, String uuid, String token){
			super(context, AuCloud.this.getCloudType(), uuid);
			this.token = token;
		}
		
	}

	private ExecutorService mAddTaskExecutor;
	private ExecutorService mIOTaskExecutor;
	
	// Handle Download action
	@Override
	void download(final Context context, Message msg) {
		Log.d("AuCloud.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		// Missing message, token or files are reported with code 999; a missing target path or
		// storage name is reported with code 5.
		if (msgObj == null) {
			Log.e("AuCloud.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		final String token = createAuCloudTokens(msgObj.getStorageObj()
				.getAccount());
		if (token == null) {
			Log.e("AuCloud.java", "token == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}
		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("AuCloud.java",
					"msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
 
		AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
			private volatile int errorCode;
			private volatile String errorString;
			private volatile String msgId;
			@Override
			protected AuCloudTaskInfoGroup doInBackground(Void... params) {
			    msgId = msgObj.getMsgId();
			    if (msgId != null && msgId.length() > 0) {
			        if (canceList.contains(msgId)) {
			            Log.e("AuCloud.java", "cancel task!!");
			            return null;
			        }
			    }
				if (DBG) Log.d("AuCloud.java", "download(), start at = " + System.currentTimeMillis());
				AuCloudTaskInfoGroup taskInfoGroup = new AuCloudTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), token);
				taskInfoGroup.setAppName(msgObj.getAppName());
				taskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				taskInfoGroup.setNetType(msgObj.getNetType());
				taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				taskInfoGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) Log.d("AuCloud.java", "download appName:" + msgObj.getAppName() + ", appType:" + taskInfoGroup.getAppType()
				        + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():"
				        + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
				long totalFileSize = 0;

				com.teltario.service.cloudstorage.common.MsgObj.FileObj copyDir = msgObj
						.getFileObjPath();
				com.teltario.service.cloudstorage.common.MsgObj.FileObj[] copyFileObj = msgObj
						.getFileObjFiles();
				String dstPath = null;

				String targetFolder = copyDir.getFullPath();

				// In case sdcard is unmounted or the output folder is not
				// writable.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("AuCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}

				try {
					ArrayList<AuCloudTaskInfo> listTask = expandFiles(token, copyFileObj, "", taskInfoGroup);
					if (listTask != null) {
						for (AuCloudTaskInfo taskTmp : listTask) {
							dstPath = taskTmp.getDstPath();
							// Paths from expandFiles are appended to the target folder without
							// adding a separator.
							taskTmp.setDstPath(targetFolder + dstPath);
							// The temp name is the destination plus the time with colons removed;
							// for example, 14:05:09 gives "<dst>_140509.tmp".
							SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
							taskTmp.setTmpPath(taskTmp.dstPath + "_"
									+ df.format(new Date()).replaceAll(":", "") + ".tmp");

							taskTmp.setReplyto(replyto);
							taskTmp.setCopyDir(copyDir);
							taskTmp.setCopyfile(copyFileObj);
							taskTmp.setMsgId(msgId);
							taskTmp.setMsgObj(msgObj);
							taskInfoGroup.addTask(taskTmp);
							totalFileSize += taskTmp.getSize();
						}
					}
				} catch (IOException e) {
					Log.e("AuCloud.java", e.toString());
					// IOException during expansion is reported as 206, and any other exception as
					// 999.
					errorCode = 206;
		    		errorString = e.getMessage();
					return null;
				} catch (Exception e) {
		    		Log.e("AuCloud.java", e.toString());
		    		errorCode = 999;
		    		errorString = e.getMessage();
		    		return null;
				}

				Log.d("AuCloud.java", "download(), newGroup.getCount() = " + taskInfoGroup.getCount());
				
				// This second cancel check runs after expansion but before the database writes, so
				// a cancel that arrives during expansion leaves no rows behind.
				if (msgId != null && msgId.length() > 0) {
				    if (canceList.contains(msgId)) {
				        Log.e("AuCloud.java", "11 cancel task!!");
				        return null;
				    }
				}
				
				if (taskInfoGroup.getCount() > 0) {
				    // Only the first child's destination is checked for a removed sdcard.
				    if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
				        Log.e("AuCloud.java", "download, external sdcard is Removed!");
				        return null;
				    }

					// This rewinds the group so currentTask() returns its first child when the
					// group is started.
					taskInfoGroup.moveToFrist();
					taskInfoGroup.setTotalFileSize(totalFileSize);
			        writeTaskToDB(taskInfoGroup);
					writeGroupToDB(taskInfoGroup);
					return taskInfoGroup;
			    }
				return null;
			}

			@Override
			protected void onPostExecute(final AuCloudTaskInfoGroup result) {
				// A null result covers cancellation, an unwritable folder, a removed sdcard, an
				// empty expansion and exceptions. When no error was recorded, it is reported with
				// code 0 and a null message. The msgId is removed here so the cancel list does not
				// keep it.
				if (result == null) {
					Log.e("AuCloud.java", "download, result is null");
	                if (msgId != null && msgId.length() > 0) {
	                    if (canceList.contains(msgId)) {
	                        if (DBG)
	                            Log.d("AuCloud.java", "onPostExecute cancel msgId:" + msgId);
	                        canceList.remove(msgId);
	                    }
	                }
	                sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
	                return;
				}

				// Groups belonging to an account that was signed out while the add ran are written
				// to the database and then deleted again.
				if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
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
				// A cancel can arrive after doInBackground has already written the group. The rows
				// are then deleted on the add executor, and errorCode is still 0 at this point.
				if (msgId != null && msgId.length() > 0) {
                    if (canceList.contains(msgId)) {
                        if (DBG)
                            Log.d("AuCloud.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        return;
                    }
				}
				
				// Queue sizes are read before the new group is added, so a group starts at once
				// only when the queue it joins was empty beforehand. Otherwise it waits behind the
				// running group and is reported with state 7.
				boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
				boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
				Log.d("AuCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);				

				// net type 1: wifi only
				if (result.getNetType() == 1) {
					mOnlyWifiGroupsList.add(result);
				} else {
					mTaskInfoGroupsList.add(result);
				}

				if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
					mCurTask = new AuCloudIOTask(context,
							(AuCloudTaskInfo) result.currentTask());
					Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
				    if (!mCurTask.isPause()) {
				        executeDownLoadTask(mCurTask, msgObj);
				    } else {
				        // A paused task is not run; it has its status set to 3 instead.
				        mCurTask.setStatus(3, true);
				    }
				} else if (bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0)) {
					mCurTask = new AuCloudIOTask(context,
							(AuCloudTaskInfo) result.currentTask());
					Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
				    if (!mCurTask.isPause()) {
				        // Without Wi-Fi the task is not started and only a toast is shown.
				        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
				            executeDownLoadTask(mCurTask, msgObj);
				        } else {
				            DownloadAndUploadManager.getInstance().showToast();
				        }
				    } else {
				       mCurTask.setStatus(3, true);
				    }
				} else {
			        Log.d("AuCloud.java", "download add new task");
			        sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                    // While queuing, a current task in error is re-executed, and one in status 3
                    // has that status reasserted.
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
				}
			}

		};
		// onPostExecute runs on the main thread, so the queue lists and mCurTask are changed
		// there, not on this executor.
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

    /**
     * An empty account name or no accounts of this type counts as removed.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        String[] aucloudAccountList = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.aucloud");
        if (aucloudAccountList == null || aucloudAccountList.length == 0) {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return true;
        }
        if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");
        for (int i = 0; i < aucloudAccountList.length; i++) {
            if (accountName.equals(aucloudAccountList[i])) {
                return false;
            }
        }
        return true;
    }
	    
	private void executeDownLoadTask(final AuCloudIOTask task,
			final MsgObj msgObj) {
		final String path = task.taskInfo.getDstPath();
		if (DBG) Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        
        // An empty destination fails the task with error 104, and the next group is started.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            // When the external sdcard is removed, the task is reported with state 2 and its group
            // is dropped.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        File file = new File(path);
        final String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        
        // Directory entries only create the folder, finish with status 5 and move straight to the
        // next task.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                file.mkdir();
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) { 
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // Status 1 is set first; a task that is cancelled or paused stops here before any
            // cache lookup or transfer.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // Cache entries are matched by file id, last-modified time and storage type.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
                    task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (cacheData == null) {
                Log.d("AuCloud.java", "cacheData == null, begin to download");
                executeDownloadFile(task, msgObj);
            } else {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // files larger than 20 MB are verified by checksum before reusing the cache
                if (task.taskInfo.size > 20971520L) {
                    // 20971520 is 20 × 1024 × 1024 bytes. Smaller files are copied from cache
                    // whenever the cached file exists, without any checksum.
                    executeDownLoad(task, msgObj, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || !(new File(cacheData.cachePath)).exists()) {
                    executeDownloadFile(task, msgObj);
                } else {
                    // This marks the task as served from cache rather than downloaded.
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
        
	}

	/**
	 * This hashes the cached file with SHA-512 and compares the result with cacheData.md5. A match
	 * copies from cache; a mismatch, a missing hash or any exception falls back to a full
	 * download.
	 */
	private void executeDownLoad(final AuCloudIOTask task, final MsgObj msgObj, final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (cacheData.cachePath != null && cacheData.cachePath.length() > 0) {
					if ((new File(cacheData.cachePath)).exists()) {
		                Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
		                DigestInputStream dis = null;
						try {
							MessageDigest md = MessageDigest.getInstance("SHA-512");
							dis = new DigestInputStream(
									new FileInputStream(new File(cacheData.cachePath)), md);
							// 256 × 1024 = 262144 bytes per read.
							byte[] buff = new byte[256*1024];
							while (dis.read(buff) > 0 && !isCancelled());
							md = dis.getMessageDigest();
							byte[] checkSum = md.digest();
							String md5 = byteArrayToHex(checkSum);
							if(DBG) Log.d("AuCloud.java", "md5:" + md5);
							if (cacheData.md5 != null && cacheData.md5.length() > 0) {
								if (cacheData.md5.equals(md5)) {
									return true;
								}
							}
						} catch (NoSuchAlgorithmException e) {
							Log.e("AuCloud.java", e.toString());
						} catch (IOException e) {
							Log.e("AuCloud.java", e.toString());
						} catch (Exception e) {
							Log.e("AuCloud.java", e.toString());
						}finally {
							try {
								dis.close();
							} catch (Exception e) {
							} 
						}
					}
				}
				return false;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG)
					Log.d("AuCloud.java", "executeDownLoad result:" + result);
				// This clears the finished operation before the pause and cancel checks, so a
				// paused or cancelled task keeps no reference to it.
				task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
				if (result) {
					executeCopyTask(task, cacheData.cachePath);
				} else {
					executeDownloadFile(task, msgObj);
				}
			}
		};
		// Hashing runs on the IO executor, apart from the executor that adds tasks.
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
}
