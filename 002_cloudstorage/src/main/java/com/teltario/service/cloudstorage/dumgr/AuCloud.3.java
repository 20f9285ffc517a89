package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AuCloud extends CloudBase{

	private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * A group of tasks that share one bearer token, which is sent in the Authorization header.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
	    public AuCloudTaskInfoGroup(Context context,String groupUuid,String token) {
	        super(context , getCloudType() , groupUuid);
	        this.token = token;
	    }
	    
	    public String getToken() {
	    	return token;
	    }
	    public void setToken(String token) {
	    	this.token = token;
	    }
	}
	
	private ExecutorService mIOTaskExecutor;
	private ExecutorService mAddTaskExecutor;
	private AuCloudIOTask mCurTask;
	
	private DBProvider mDBProvider;
	
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

	private void executeUploadTask(final AuCloudIOTask task) {

		String mimeType = getMimeType(task.taskInfo.getSrcPath());

		if (!isShouldUpload(mimeType)) {
			Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
			task.taskInfo.setErrorCode(5);
			task.taskInfo
					.setErrorMsg("The specified extension or file format cannot be uploaded!");
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		File file = new File(task.taskInfo.getSrcPath());
		String desPath = task.taskInfo.getDstPath();
		Log.d("AuCloud.java", "executeUploadTask desPath:"+desPath+" getSrcPath:"+task.taskInfo.getSrcPath()+",fileName:"+task.taskInfo.getFileName());
		// A recorded progress larger than the current file length means the source changed since
		// the task was queued, so the task fails with 104.
		if ((file == null) || (!file.exists())
				|| (file.length() < task.taskInfo.progress)) {
			Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("AuCloud.java", "  status = " + task.taskInfo.getStatus());
			Log.e("AuCloud.java", "  desPath= " + desPath);
			Log.e("AuCloud.java", "  file.exists() = " + file.exists());
			Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		// A removed external card only reports state 2 and drops the group. No error code or
		// status 6 is set here.
		if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
			Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		
		task.setStatus(1, true);
		
		task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
			// Written on the background thread and read in onPostExecute on the main thread.
			private volatile int errorCode;
			private volatile String errorString;
			private volatile String fileId;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				InputStream input = null;
				HttpsURLConnection con = null;
				DataOutputStream ds = null;
				InputStream in = null;
				String urlstr = "https://au-cloud-api.auone.jp/v1/service";
				try {
					if (DBG)
						Log.d("AuCloud.java", "uploadOperation urlstr:" + urlstr);
					URL url = new URL(urlstr);
					
					SSLContext sc = null;
					try {
						sc = SSLContext.getInstance("SSL");
						// default trust managers, so the server certificate is verified
						sc.init(null,
								null,
								new SecureRandom());
					} catch (Exception e) {
						// Wrapped so that SSL setup failures are reported as 206, like other I/O
						// errors.
						throw new IOException(e);
					}
					con = (HttpsURLConnection) url
							.openConnection();
					con.setSSLSocketFactory(sc.getSocketFactory());
					
					// The token is read from the group when the request runs, so a setToken before
					// then takes effect.
					con.setRequestProperty("Authorization", "Bearer " + task.getGroup().token);

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type","multipart/form-data;boundary=__boundary_au_smart_cloud_media_data__");
					// Chunked mode streams the body in 1 MiB chunks, so no Content-Length is
					// needed and the file is not buffered in memory.
					con.setChunkedStreamingMode(1024*1024);
					con.connect();
					ds = new DataOutputStream(con.getOutputStream());
					// The part order is method, format, media_title, then media_data. Every
					// delimiter must use the same boundary as the Content-Type header, with CRLF
					// line ends.
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"method\"" + "\r\n");
					ds.writeBytes("\r\n");
					// writeBytes keeps only the low byte of each char, so field values are encoded
					// with getBytes("utf-8") instead.
					ds.write("auone.photoapi.media.upload".getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"format\"" + "\r\n");
					ds.writeBytes("\r\n");
					ds.write(("json").getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"media_title\"" + "\r\n");
					ds.writeBytes("\r\n");
					ds.write(task.taskInfo.fileName.getBytes("utf-8")); 
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; name=\"media_data\";filename=\""
							+ task.taskInfo.fileName
							+ "\""
							+ "\r\n"
							);
					
					ds.writeBytes("\r\n");
					byte[] buffer = new byte[8192];
					long length = 0;
					int count = -1;
					input = new FileInputStream(task.taskInfo.srcPath);
					while ((count = input.read(buffer)) != -1) {
						ds.write(buffer, 0, count);
						length += count;
						ds.flush();
						if(isCancelled()) {
							if(DBG) Log.d("AuCloud.java", "upload task is cancelled!");
							input.close();
							ds.close();
						} else {
							publishProgress(length , task.taskInfo.size);
						}
					}
					
					ds.writeBytes("\r\n");
					ds.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "--" + "\r\n");
					input.close();
					ds.flush();
					ds.close();
					// Reading the response completes the request; an HTTP error status surfaces
					// here as an IOException and becomes 206.
					in= con.getInputStream();
					if (DBG) Log.d("AuCloud.java", "begin to analyze the response stream!");			
					if(in==null){
						Log.e("AuCloud.java", "in is null");
						return false;
					}
					
					StringBuffer out = new StringBuffer();
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) != -1;) {
						out.append(new String(b, 0, n));
					}
					String temp = out.toString();
					if (DBG) Log.d("AuCloud.java", "response: " + temp);

					JSONObject auCloudJsonObject = new JSONObject(temp);
					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
					String stat = auCloudObject.getStat();
					// Service-level failures arrive as a normal response with stat other than
					// "ok". Their codes are mapped through transformUploadErrorCode.
					if (!stat.equals("ok")) {
						Log.e("AuCloud.java", "stat is not ok");
						errorCode = auCloudObject.getErrorCode();
						String errorString = auCloudObject.getErrorMessage();
						Log.e("AuCloud.java", "errorCode:"+errorCode+", errorString:"+errorString);
						errorCode = transformUploadErrorCode(errorCode);
						return false;
					}
					
					AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
					if (DBG) Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
					
					int totalSize =auResponse.getMediaListCount();
					Log.d("AuCloud.java", "media account: " + totalSize);
					AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
					if(mediaFiles != null && mediaFiles.length > 0) {
						// fileId ends up as the id of the last media entry, and stays null when
						// the list is empty.
						for(int i=0; i<mediaFiles.length; i++) {
							String fileName = mediaFiles[i].getMediaTitle();
							fileId = mediaFiles[i].getMediaId();
							Log.d("AuCloud.java", "fileName:"+fileName+", fileId:"+fileId);
						}
					}

					in.close();
					con.disconnect();
					result = true;
				} catch (IOException ie) {
					// I/O failures map to 206; anything else, such as a JSON parse error, maps to
					// 999.
					Log.e("AuCloud.java", "upload IOException");
					errorCode = 206;
					errorString = ie.getMessage();
					ie.printStackTrace();
				}catch (Exception e) {
					Log.e("AuCloud.java", "upload Exception");
					errorCode = 999;
					errorString = e.getMessage();
					e.printStackTrace();
				} finally {
					try {
						con.disconnect();
					} catch (Exception e) {
					}
					
					if (ds != null) {
						try {
							ds.close();
						} catch (Exception e) {
						}
					}
					if (input != null) {
						try {
							input.close();
						} catch (Exception e) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
						
				}
				return result;
			}
			
			private long curProcess = 0;
			private long lastProcess = 0;
			@Override
			protected void onProgressUpdate(Long... values) {
				// While paused or cancelled, neither taskInfo.progress nor the listeners are
				// updated.
				if (task.isCancel() || task.isPause()) {
					return;
				}
				
				curProcess = values[0];
				task.taskInfo.progress = curProcess;
				// Progress is forwarded only after it grows by more than 1% of the total size or
				// by more than 512 KiB, whichever comes first. For a 10,000,000-byte file, 1% is
				// 100,000 bytes, so an update goes out about every 13 buffers of 8192 bytes. For a
				// 200 MB file the 512 KiB limit applies first.
				if (curProcess - lastProcess > values[1] * 0.01
						|| curProcess - lastProcess > 512 * 1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
					Log.d("AuCloud.java", "  result:"+result);
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("AuCloud.java", "  errorCode   = " + errorCode);
					Log.d("AuCloud.java", "  errorString = " + errorString);
					Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
				}

				// Cleared before the pause and cancel check, so even a discarded result leaves no
				// operation attached to the task.
				task.uploadOperation = null;
				
				// Paused or cancelled tasks keep whatever status the pause or cancel path gave
				// them.
				if ((task.isCancel()) || (task.isPause())) {
					return;
				}
				
				if (result) {
					task.taskInfo.setFileId(fileId);
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
							task.taskInfo.size);
					task.setStatus(5, true);
					
					// Runs before startNewTask so that children of this directory already carry
					// the new fileId as destination when they start.
					if (task.taskInfo.isDirectory()) {
						updateDirectory(task, fileId);
					}
					
					startNewTask(task);
				} else {
					// Results 0 and 2 drop the group and move on to the next one. Any other result
					// marks this task failed but keeps the group queued without starting another
					// task.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else if (isRemovedByErrorCode(errorCode) == 2) {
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

		// doInBackground runs on mIOTaskExecutor; progress and completion callbacks run on the
		// main thread.
		task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * Continues with the next task of the same group, or drops the group once it has no more
	 * tasks.
	 */
	private void startNewTask(AuCloudIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new AuCloudIOTask(task.context,
					(AuCloudTaskInfo) nextTaskInfo);
			executeTask(mCurTask , true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Same list and DB removal as removeGroupAndStartNewOne, but it schedules no next task.
	 */
	private void removeGroup(final AuCloudTaskInfoGroup group) {
		if (DBG) Log.d("AuCloud.java", "----- [removeGroup] start ------");
		if (DBG) Log.d("AuCloud.java", "before mTaskInfoGroupsList.size() = " +
				mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
		if (DBG) Log.d("AuCloud.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
		
		// Groups with net type 1 are kept in the Wi-Fi-only list; all others are in the general
		// list.
		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}
		
	    // In-memory removal happens immediately; the DB deletes run later on mAddTaskExecutor.
	    mAddTaskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
	    
		if (DBG) Log.d("AuCloud.java", "after mTaskInfoGroupsList.size() = " +
				mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
		if (DBG) Log.d("AuCloud.java", "----- [removeGroup] end ------");
	}

	private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
		if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] start ------");
		if (DBG) Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
		if (DBG) Log.d("AuCloud.java", "  group.getNetType() = " + group.getNetType());
		if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
		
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
	    
		if (DBG) Log.d("AuCloud.java", "group.currentTask().isError():"+group.currentTask().isError());
		// The running task is cancelled only when it belongs to the removed group and that group's
		// current task is in error.
		if (mCurTask != null && 
			mCurTask.getGroup().getUuid().equals(group.getUuid()) &&
			group.currentTask().isError()) {
			if (DBG) Log.d("AuCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
			mCurTask.cancel();
		}
		if (DBG) Log.d("AuCloud.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
		// The next group comes from the same list as the removed group, falling back to the other
		// list. Index 0 is taken, so groups run in queue order.
		if (group.getNetType() == 1) {
			if (mOnlyWifiGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				// A paused task becomes mCurTask but is not started.
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else if (mTaskInfoGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else {
				// Null marks the queue as idle with nothing left in either list.
				mCurTask = null;
			}
		} else {		
			if (mTaskInfoGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else if (mOnlyWifiGroupsList.size() > 0) {
				AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo) newGroup.currentTask());
				if (DBG) Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask , true);
				}
			} else {
				mCurTask = null;
			}
		}	   
		
	    if (DBG) Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
	}
	
	private void updateDirectory(AuCloudIOTask task, final String fileId) {
		if (DBG)
			Log.d("AuCloud.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
					+ task.taskInfo.getSrcPath());
		// Only tasks after the current progress index are scanned, so children must be queued
		// after their directory.
		for (int i = task.taskInfo.getGroup().getProgressIndex()+1; i < task.getGroup().getCount(); i++) {
			final AuCloudTaskInfo item = (AuCloudTaskInfo) task.getGroup().getChildAt(i);
			if (DBG)
				Log.d("AuCloud.java", "item.taskInfo.getParentPath():" + item.getParentPath()
						+ " getFileName:" + item.getFileName());
			// A child matches when its parent path equals this directory's source path; it then
			// gets the directory's fileId as destination and file id.
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				if(DBG) Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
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
     * Does nothing when mDBProvider is null. If no row matches task_id, the failure is only
     * logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] { item.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("aucloud_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = "
                        + item.fileName + " dstPath = " + dstPath);
            }
        }
    }
}
