package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;	// The global Debug Tag
    private ExecutorService mIOTaskExecutor;
    private SkyDriveIOTask mCurTask;

    // Execute download and return success (true) or failed (false)
    private void executeDownloadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient)
    {
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
		if(DBG) {
			Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d("SkyDrive.java", "  time = " + System.currentTimeMillis());
			Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
			Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.fileId);
			Log.d("SkyDrive.java", "  url = " + task.taskInfo.getSrcPath());
			Log.d("SkyDrive.java", "  progress = " + task.taskInfo.getProgress());
			Log.d("SkyDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}
        final String fileName = task.taskInfo.getFileName();
        Log.d("SkyDrive.java", "executeDownloadFile fileName = " + fileName);

        // The download runs as an AsyncTask on mIOTaskExecutor, and its reference is kept in
        // task.downloadOperation so that cancel and pause can reach it. Progress and completion
        // callbacks run on the main thread.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // 999 is the default for failures with no more specific cause. isRemovedByErrorCode
            // maps it to 1, so these failures take the retry path.
            private int errorCode = 999;
            private String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                InputStream in = null;
                RandomAccessFile rf = null;
                long total = 0;
                long progress = 0;
                try {
                    if(DBG) Log.d("SkyDrive.java", "downloadOperation doInBackground start");
                    rf = new RandomAccessFile(constTmpFile, "rw");

                    // Up to the third retry, the bytes already in the temp file are kept and the
                    // download continues after them. Past that, the offset is forced to 0 and the
                    // server is asked for the whole file.
                    if(task.taskInfo.tryCounter <= 3) {
                        // Resume from the end of the partially downloaded temp file
                        progress = rf.length();
                    	rf.seek(progress);
                    	if(DBG) Log.d("SkyDrive.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                    }else {
                    	progress = 0;
                    	if(DBG) Log.d("SkyDrive.java", "downloadOperation download from scratch");
                    }

                    // The remaining bytes are shifted right by 10 (divided by 1024) before
                    // comparing with getAvailSpace. For example, 5,242,880 total minus 1,048,576
                    // already written leaves 4,194,304 bytes, which is 4096 after the shift.
                    long diffSize = task.taskInfo.size - progress;
                    diffSize = (diffSize >> 10);

                    long availableSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
                    if(diffSize > availableSpace) {
                    	Log.e("SkyDrive.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorMessage = "insufficient storage";
                        return false;
                    }

                    // Passing the offset makes the server send only the bytes from that point on,
                    // matching the seek above.
                    LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(), progress);
                    if(DBG) Log.d("SkyDrive.java", "operation.getContentLength() : " + operation.getContentLength());
                    in = operation.getStream();
                    if (in != null) {
                        // total starts at the resumed offset so that published progress counts
                        // bytes already on disk, not just bytes from this request.
                        if(progress != 0) {
                        	total = progress;
                        }
                        int DOWNLOAD_SIZE = 10240;
                        byte[] buf = new byte[DOWNLOAD_SIZE];
                        int nRead = 0;

                        // Cancellation is checked after each chunk is written. At most one
                        // 10240-byte chunk lands after a cancel, and the temp file is kept.
                        while((nRead = in.read(buf, 0, buf.length)) != -1) {
                            rf.write(buf, 0, nRead);
                            total += nRead;
                            publishProgress(total, task.taskInfo.size);
                            if (isCancelled())
                                return false;
                        }
                        if(DBG) Log.d("SkyDrive.java", "nRead:" + nRead + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size + ",total:" + total);
                        // result becomes true only when a stream was returned and read to the end.
                        // A null stream leaves result false with errorCode 999.
                        result = true;
                    }
                    else
						if(DBG) Log.d("SkyDrive.java", "downloadOperation - inputStream is null");

                } catch (LiveOperationException e) {
                    // The exception message is parsed as JSON of the form
                    // {"error":{"code","message"}}. If it has no "error" object, errorCode stays
                    // 999. If it is not JSON at all, errorCode becomes 206 and errorMessage keeps
                    // the raw text.
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    try{
                    	JSONObject jsonobject = new JSONObject(e.getMessage());
                    	if(jsonobject.has("error")){
                    		JSONObject error = jsonobject.optJSONObject("error");
                            if(DBG) Log.d("SkyDrive.java", "downloadOperation error:" + error);
			        		if(error != null){
				        		errorMessage = error.optString("message");
				        		String code = error.optString("code");
				        		
				        		if(DBG) Log.d("SkyDrive.java", "downloadOperation code:" + code + " message:" + errorMessage);
				        		errorCode = transformErrorCode(code);
			        		}else {
			        			if(DBG) Log.d("SkyDrive.java", "downloadOperation error == null");
			        		}
                    	}
                    }catch(Exception ex) {
                    	errorCode = 206;
                    }

                } catch (FileNotFoundException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 201;
                    errorMessage = e.getMessage();
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e1) {
                        }
                    }
                    if (rf != null) {
                        try {
                        	rf.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                if(DBG) Log.d("SkyDrive.java", "downloadOperation doInBackground return at " + System.currentTimeMillis());
                return result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                Log.d("SkyDrive.java", "downloadOperation onCancelled at " + System.currentTimeMillis());
                // The retry count is reset so that the next start resumes from the temp file
                // instead of restarting from zero.
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            // Byte count at the last sendOnTaskProcess call. A callback goes out only after more
            // than 1% of the total or more than 524,288 bytes (2048 * 256). For a 100 MB file the
            // 512 KiB limit triggers first; for a 10 MB file the 1% limit (about 104,858 bytes)
            // does.
            private long lastprocess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                // Paused or cancelled tasks stop reporting, even though bytes may still arrive
                // until the loop sees isCancelled.
                if(task.isCancel() || task.isPause()) {
                    return;
                }

                long curProcess = values[0];
                long totalSize = values[1];

                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;

                // Send callback Process will consumes the time, so we deside chunk size.
                // Too large chunk size will wait for others requests a lot of time.
                // Too small chunk size will generate lots of callbacks, and wait for others requests.
                // So we set a chunk size.
                if ((curProcess - lastprocess > totalSize * 0.01) || (curProcess - lastprocess > 2048 * 256)) {
                    sendOnTaskProcess(task.taskInfo, totalSize, curProcess);
                    lastprocess = curProcess;
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
            	if(DBG) Log.d("SkyDrive.java", "downloadOperation onPostExecute result = " + result);
                // The reference is cleared before the cancel/pause check, so it is null on every
                // exit from this method.
                task.downloadOperation = null;

                if(task.isCancel() || task.isPause()) {
                    return;
                }
                
                if (result) {
                	if(DBG) {
                		Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted start ------");
                		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                		Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
                	}
                    task.taskInfo.setTryCounter(0);
                    // A final full-size callback is sent because the throttling above may have
                    // skipped the last chunks.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    
                    File file = new File(task.taskInfo.getDstPath());
                    String parentPath = file.getParent();
                    File parentFile = new File(parentPath);
                    // The destination folder must exist before the temp file is moved into it.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, file);
                } else {
                	if(DBG) {
                		Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed start ------");
                		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                		Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                		Log.d("SkyDrive.java", "  errorcode = " + errorCode);
                		Log.d("SkyDrive.java", "  errorMsg = " + errorMessage);
                		Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed end ------");
                	}
                	
                    // Category 0 is a permanent failure: the partial temp file is deleted and the
                    // group is dropped. Category 2 (missing token) also ends the group but keeps
                    // the temp file.
                    if(isRemovedByErrorCode(errorCode) == 0) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        // Delete the partially downloaded temp file
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if(DBG) Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if(isRemovedByErrorCode(errorCode) == 2) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                    	// Any other error counts as one more attempt. With the network up,
                    	// attempts 1 to 3 restart the task, and the fourth failure is reported as
                    	// final.
                    	task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    	if(DBG) Log.d("SkyDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        
                        // Without a network connection no retry is tried; the failure is reported
                        // at once.
                        if (isNetworkConnected(task.context)) {
                            if(task.taskInfo.tryCounter > 3) {
                            	task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            } else {
                            	task.setStatus(6, false);
                            	// The restart uses mCurTask's id, not task's.
                            	resume(mCurTask.taskInfo.taskId);
                            }
                        } else {
							//If error isn't caused by SkyDrive like network not connected, then notify failure.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        }
                    }
                }
                super.onPostExecute(result);
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    
    /**
     * Returns 0 for errors that end the task and discard progress, 2 for a missing token, and 1
     * (retry) for everything else, including 205 and unknown codes.
     */
    private int isRemovedByErrorCode(int errorCode) {
    	Log.d("SkyDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
    	switch(errorCode) {
    		case 2:
    			return 2;
    		case 3:
    		case 5:
    		case 105:
    		case 108:
    		case 201:
    		case 202:
    		case 203:
    		case 209:
    		case 6009:
    			return 0;
    		case 205:
    			return 1;
    		default:
    			return 1;
    	}
    }
    
    /**
     * Maps Live error code strings to the internal numeric codes. Anything unmatched becomes 999,
     * which is retryable.
     */
    private int transformErrorCode(String errorCode) {
    	Log.d("SkyDrive.java", "transformErrorCode errorCode:" + errorCode);
        if("request_url_invalid".endsWith(errorCode)) {
            return 5;
        } else if("request_parameter_invalid".endsWith(errorCode)) {
            return 5;
        } else if("request_parameter_missing".endsWith(errorCode)) {
            return 5;
        } else if("request_token_missing".endsWith(errorCode)) {
            return 2;
        } else if("resource_not_found".endsWith(errorCode)) {
        	return 201;
        } else if("resource_already_exists".endsWith(errorCode)) {
            return 105;
        } else if("user_forbidden".endsWith(errorCode)) {
            return 108;
        } else {
        	return 999;
        }
    }

    /**
     * Before uploading, the cloud quota is checked. The upload itself starts only from
     * onPostExecute once the check succeeds.
     */
    private void executeUploadTask(final SkyDriveIOTask task) {
        // token format: (accessToken, expires_in, refresh_token)
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());

        // Without stored tokens no session can be built, so the task fails with code 4 and its
        // group is removed.
        if (tokens == null) {
            Log.e("SkyDrive.java", "  tokens= " + tokens);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // Build up connect client
        final LiveAuthClient authClient = new LiveAuthClient(task.context, "YOUR_SKYDRIVE_CLIENT_ID");
        // The session is rebuilt from stored values: index 0 is the access token, 1 the expiry
        // Date, and 2 the refresh token. The casts depend on that order.
        authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        authClient.getSession().setAccessToken((String) tokens[0]);
        authClient.getSession().setExpiresIn((Date) tokens[1]);
        authClient.getSession().setRefreshToken((String) tokens[2]);

        LiveConnectSession session = authClient.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);

        task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try{
                    // The quota response carries either an "error" object or the quota and
                    // available fields read below.
                    LiveOperation operation = connectClient.get("/me/skydrive/quota");
                    JSONObject operationResult = operation.getResult();
            		if(DBG) Log.d("SkyDrive.java", "executeUploadOperation operationResult:" + operationResult);
            		if(operationResult.has("error")) {
            			JSONObject error = operationResult.optJSONObject("error");
            			errorMessage = error.optString("message");
                		String errCodeString = error.optString("code");
                		int errorCode = transformErrorCode(errCodeString);
                		Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + errorCode);
            		}else {
                    	SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                		long quota = skyDriveObj.getQuota();
                		long availableSpace = skyDriveObj.getAvailable();
                		if(DBG) Log.d("SkyDrive.java", "quota:" + quota + " availableSpace:" + availableSpace);
                		
                		// Unlike the download check, this compares raw bytes, from the current
                		// progress to the end, against the reported available space.
                		long diffSize = task.taskInfo.size - task.taskInfo.progress;
                		if(diffSize > availableSpace) {
                            Log.e("SkyDrive.java", "executeUploadTask resume insufficient storage");
                			errorCode = 3;
                            errorMessage = "insufficient storage";
                        	return false;
                		}else {
                            result = true;
                        }
            		}
                }catch(LiveOperationException e) {
                	// Exceptions keep errorCode at 999, so they fall into the retry path in
                	// onPostExecute.
                	e.printStackTrace();
                	errorMessage = "LiveOperationException";
                }catch(Exception e) {
                	e.printStackTrace();
                	errorMessage = "Exception";
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("SkyDrive.java", "executeUploadTask result:" + result);
                // Cleared before the cancel/pause check, as in the download path.
                task.executeUploadOperation = null;

                if(task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // Only a passed quota check leads to the actual upload, using the same
                    // connectClient and session.
                    executeUploadFile(task, connectClient);
                } else {
                    if(isRemovedByErrorCode(errorCode) == 0) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else if(isRemovedByErrorCode(errorCode) == 2) {
                    	task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);

                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                    	task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if(DBG) Log.d("SkyDrive.java", "executeUploadTask tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        
                        if (isNetworkConnected(task.context)) {
                            if(task.taskInfo.tryCounter > 3) {
                            	task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            } else {
                            	task.setStatus(6, false);
                            	resume(mCurTask.taskInfo.taskId);
                            }
                        } else {
							//If error isn't caused by SkyDrive like network not connected, then notify failure.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };
        task.executeUploadOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
