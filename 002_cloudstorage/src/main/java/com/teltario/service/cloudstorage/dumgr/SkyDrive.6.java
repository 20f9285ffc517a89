package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private ExecutorService mAddTaskExecutor;
	private ExecutorService mIOTaskExecutor;

	final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public SkyDriveTaskInfoGroup(Context context, String groupId,
				String token) {
			super(context, getCloudType(), groupId);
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
	 * Creates a remote folder named after the local file under the task's dstPath, then points the
	 * group's direct children at the new folder id. The network call runs on mIOTaskExecutor;
	 * onPostExecute runs on the main thread.
	 */
	private void updateDictionary(final SkyDriveIOTask task, final LiveConnectClient connectClient,
			final File file) {
		task.setStatus(1, true);
		AsyncTask<Void, Void, String> newUploadTask = new AsyncTask<Void, Void, String>() {
			private String errorString;
			private int errorCode;

			@Override
			protected String doInBackground(Void... v) {
				try {
					JSONObject body = new JSONObject();
					body.put("name", file.getName());
					LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), body);
					JSONObject result = operation.getResult();
					if (DBG)
						Log.d("SkyDrive.java", "doInBackground result:" + result);
					if (result.has("error")) {
						if (DBG)
							Log.d("SkyDrive.java", "doInBackground " + operation.getResult().toString());
						JSONObject error = result.optJSONObject("error");
						if (error.optString("code").equals(
								"resource_already_exists")) {
							//if yes, make new foldername_#time# and upload again
							body = new JSONObject();
							SimpleDateFormat df;  
						    df = new SimpleDateFormat("HH:mm:ss");  
						    // Retries once with the current time appended, e.g. "Photos" at
						    // 14:05:09 becomes "Photos_140509". If that name also exists, the
						    // second post fails and is not retried.
						    String newfoldername = file.getName()+"_"+df.format(new Date()).replaceAll(":", "");
						    if (DBG)
						    	Log.d("SkyDrive.java", "newfoldername:"+newfoldername);
							body.put("name", newfoldername);
							operation = connectClient.post(task.taskInfo.getDstPath(), body);
							result = operation.getResult();
							if (DBG)
								Log.d("SkyDrive.java", "result:"+result);
							// errorCode keeps its default of 0 if the server returns an error with
							// no "error" object.
							if (result.has("error")) {
								Log.e("SkyDrive.java", "doInBackground " + operation.getResult().toString());
								error = result.optJSONObject("error");
								if (error != null) {
									errorString = error.optString("message");
									String code = error.optString("code");
									Log.e("SkyDrive.java",
											"newUploadTask code:" + code
													+ " message:" + errorString);
									errorCode = transformErrorCode(code);
								} else {
									Log.e("SkyDrive.java",
											"newUploadTask error == null");
								}
								
								return null;
							}else{
								SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
								return skyDriveObj.getId();
							}
						} else {
							errorString = error.optString("message");
							String code = error.optString("code");
							Log.e("SkyDrive.java", "newUploadTask else code:" + code + " message:" + errorString);
							//invalid name +null name
							if (code != null && code.length() > 0 && code.equals("request_parameter_invalid") &&
									errorString != null && errorString.length() > 0 &&
									errorString.contains("A folder name must not start or end with")) {
								// This server message is mapped to 6009 directly rather than
								// through transformErrorCode.
								errorCode = 6009;
								return null;
							} else {
								errorCode = transformErrorCode(code);
							}	
							return null;
						}
					}else{
						SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
						return skyDriveObj.getId();
					}		
				} catch (LiveOperationException e) {
					Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());
					errorString = e.getMessage();
					try {
						// The exception message is parsed as JSON. If it is not JSON, errorCode
						// becomes 999 and errorString keeps the raw message.
						JSONObject jsonObject = new JSONObject(e.getMessage());
						if (jsonObject.has("error")) {
							JSONObject error = jsonObject.optJSONObject("error");
							Log.e("SkyDrive.java", "newUploadTask error:" + error);
							if (error != null) {
								errorString = error.optString("message");
								String code = error.optString("code");
								Log.e("SkyDrive.java","newUploadTask code:" + code + " message:" + errorString);
								errorCode = transformErrorCode(code);	
							}else{
								Log.e("SkyDrive.java","newUploadTask error == null");
							}
						}
					} catch (Exception ex) {
						errorCode = 999;
					}
					return null;
				} catch (Exception e) {
					errorCode = 999;
					errorString = e.getMessage();
					Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (DBG) {
					Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
					Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
					Log.d("SkyDrive.java", "  errorCode = " + errorCode);
					Log.d("SkyDrive.java", "  errorString = " + errorString);
					Log.d("SkyDrive.java", "  result = " + result);
					Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
				}

				// Only a non-empty folder id counts as success. Every failure path returns null.
				if (result != null && result.length() > 0) {
					// success
					task.taskInfo.setFileId(result);
					task.setStatus(5, true);

					if (DBG) {
						Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");
					}
					// adjust dstPath of all child
					if (DBG) {
						Log.d("SkyDrive.java", "  task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());
					}
					// Only items after the current progress index are scanned, so a folder's
					// children must come later in the group than the folder.
					for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup()
							.getCount(); i++) {
						final SkyDriveTaskInfo item = (SkyDriveTaskInfo) task.getGroup().getChildAt(i);
						if (DBG) {
							Log.d("SkyDrive.java", "  " + i + "  item.getSrcPath()    = " + item.getSrcPath());
						}
						if (DBG) {
							Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() = " + item.getParentPath());
						}
						if (DBG) {
							Log.d("SkyDrive.java",
									"  " + i + "  item.getParentPath() == task.taskInfo.getSrcPath() = "
											+ item.getParentPath().equals(task.taskInfo.getSrcPath()));
						}
						// Matches on the folder's source path. Only direct children get the new
						// folder id as dstPath; deeper items are rewritten when their own parent
						// folder is created.
						if (item.getParentPath().equals(
								task.taskInfo.getSrcPath())) {
							// update dstLinkPath in db
							item.setDstPath(result);
							
							// The database update for each child is handed to mAddTaskExecutor so
							// it stays off the main thread.
							mAddTaskExecutor.execute(new Runnable() {
								@Override
								public void run() {
									updateTaskDstPath(item, result);
								}
							});
						}
					}

					if (DBG) {
						Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");
					}

					startNewTask(task);
				} else {
					// Results 0 and 2 fail the task and drop the whole group before the next one
					// starts. Any other result only fails this task and leaves the group in place.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					}else if(isRemovedByErrorCode(errorCode)==2){
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					}else {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
					}
				}
			}
		};
		// Runs on mIOTaskExecutor instead of AsyncTask's default executor.
		newUploadTask.executeOnExecutor(mIOTaskExecutor);
	}

	private boolean isSkyDriveDirectory(SkyDriveFile item) {
		// Albums are expanded and created like folders.
		return "folder".equals(item.getType()) || "album".equals(item.getType());
	}

	/**
	 * Fetches metadata for each selected id, then flattens the tree. Any failed request throws and
	 * aborts the whole expansion.
	 */
	private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, MsgObj.FileObj[] copyFileObj,
			SkyDriveTaskInfoGroup group) throws LiveOperationException, IOException,
			JSONException, IllegalArgumentException {

		ArrayList<SkyDriveTaskInfo> taskInfos = new ArrayList<SkyDriveTaskInfo>();
		ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (DBG)
				Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId()
						+ " fileObj.getFileName():" + fileObj.getFileName());
			LiveOperation operation = connectClient.get(fileObj.getFileId());
			SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
			files.add(skyDriveFile);
		}
		return expandDownloadFiles(connectClient, files, taskInfos, "", group);
	}

	/**
	 * Depth-first: a folder's entry is added before its contents. Paths are relative, e.g.
	 * "/Album/pic.jpg", where the top level starts from an empty parent path.
	 */
	private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(final LiveConnectClient connectClient, ArrayList<SkyDriveFile> files,
			ArrayList<SkyDriveTaskInfo> taskInfos, String parentPath, final SkyDriveTaskInfoGroup group)
			throws IOException, LiveOperationException, JSONException {
		if (files != null && files.size() > 0) {
			for (SkyDriveFile file : files) {
				final String path = parentPath + "/" + file.getName();
				SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(file.getUpdatedTime());
				newTaskInfo.setFileName(file.getName());
				newTaskInfo.setFileId(file.getId());
				newTaskInfo.setDstPath(path);
				newTaskInfo.setDirectory(isSkyDriveDirectory(file));
				newTaskInfo.setSrcPath(file.getSource());
				newTaskInfo.setSize(file.getSize());
				taskInfos.add(newTaskInfo);
				
				// Each folder costs one extra listing request.
				if (isSkyDriveDirectory(file)) {
					// recursive run
					expandDownloadFiles(connectClient, childList(connectClient, file.getId()), taskInfos, path, group);
				}
			}
		}
		return taskInfos;
	}
	
	private ArrayList<SkyDriveFile> childList(final LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException{
		ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
		LiveOperation operation = connectClient.get(fileID + "/files");
		// A response without "data" gives an empty list.
		JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
		if (skyDriveObjectArray != null) {
			for (int i = 0; i < skyDriveObjectArray.length(); i++) {
				SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
				result.add(skyDriveObj);
			}
		}
		return result;
	}
		
	/**
	 * Probes writability by creating the "ganxin" subdirectory under fullPath. Any exception
	 * yields false.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean isWritable = false;
		try {
			if (DBG)
				Log.d("SkyDrive.java", "download fullPath:"+fullPath);
			String path = fullPath+File.separator+"ganxin";		
			if (DBG)
				Log.d("SkyDrive.java", "download path:"+path);
			File file = new File(path);
			// The probe directory is deleted only when this call created it and it is writable.
			if(!file.exists()){
				file.mkdirs();
				if(file.canWrite()){
					Log.d("SkyDrive.java", "download file.canWrite()");
					file.delete();
					isWritable = true;
				}else{
					Log.e("SkyDrive.java", "download file.canWrite():"+file.canWrite());
				}
			}else{
				// An existing probe directory is only checked and is left in place.
				if (!file.canWrite()) {
					Log.e("SkyDrive.java", "download !file.canWrite()");
				}else{
					isWritable = true;
				}
			}
		} catch (Exception e) {
			Log.e("SkyDrive.java", "download exception");
		}
		
		return isWritable;
	}
}
