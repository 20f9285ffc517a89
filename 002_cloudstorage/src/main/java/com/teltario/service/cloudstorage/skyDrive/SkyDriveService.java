/*
 * Answers cloud-storage requests against a SkyDrive account through the Live Connect SDK.
 * handleMessage maps each incoming Message.what to a CloudTask subclass, and that task's
 * doInBackground calls one private worker; thumbnail and URI requests are first split into one
 * task per file. Every worker rebuilds a LiveConnectSession from the token triple that
 * createSkyDriveTokens takes from the account, then calls the REST API through LiveConnectClient.
 * It posts its reply Messages to mCloudStorageHandler with the caller's Messenger in replyTo.
 * Listing and both searches reply page by page, copy sends progress replies, and the other workers
 * reply once per request or per file.
 */
package com.teltario.service.cloudstorage.skyDrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.AudioObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFileUtility.CopyFile;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFileUtility.ExpandSkyDriveFilesInfo;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
	
	private static final String TAG = "SkyDriveService";
	
	/**
	 * Serves both as the limit and as the offset step of paged requests. A page that comes back
	 * with exactly 200 items is taken to mean more may follow. So a folder of exactly 200 items
	 * costs a second request, which returns an empty page and ends the loop.
	 */
	private final int PAGE_SIZE = 200;
	public static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    /**
     * Applied to every session before the tokens are set, so each request runs with the same
     * permission list.
     */
    public static final String[] SCOPES = new String[] { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };
    /**
     * Every worker replaces the caller's id "root" with this path. The search methods use it as
     * the base of their query paths, e.g. "me/skydrive/search?q=...".
     */
    private static final String HOME_FOLDER = "me/skydrive";
    
    /**
     * (3600 - 5*60) * 1000 = 3,300,000 ms, i.e. 55 minutes. getFileInfo and getFileUri add it to
     * the current time and store the sum with setUrlExpiresIn, so a URL fetched at time t is
     * stamped as valid until t + 3,300,000.
     */
    private static final long EXPIRE_TIME = (3600-60*5)*1000;
    
    /**
     * Passed to every LiveAuthClient the workers build, and to Formatter when quota sizes are
     * logged.
     */
    private Context mContext;
    /**
     * Receives every reply the workers produce. The caller's Messenger only rides along in
     * Message.replyTo, so routing the answer back to the caller is left to this handler.
     */
    private Handler mCloudStorageHandler;
    
    private static SkyDriveService Instance = null;
    /**
     * Lazily creates the single instance. Only the first call's context, handler and looper are
     * used; later calls get the same object back whatever they pass.
     */
    public static SkyDriveService getInstance(Context context, Handler handler, Looper looper){
    	if (Instance == null){
    		Instance = new SkyDriveService(context, handler, looper);
    	}
    	return Instance;
    }
    
    /**
     * Hands the looper to CloudHandler's constructor and tags the instance with cloud type 4
     * through setCloudType.
     */
    private SkyDriveService(Context context, Handler handler, Looper looper) {
		super(looper);
		mContext = context;
        mCloudStorageHandler = handler;
        setCloudType(4);
	}

    
    /**
     * Wraps a folder-list request for getFolderList. The other task classes here share this shape.
     * The constructor stores the request MsgObj and the reply Messenger in CloudTask,
     * doInBackground reads them back and calls one worker, and onPostExecute logs before deferring
     * to CloudTask. GetFileThumbnailAsyncTask alone adds a duplicate check.
     */
    private class GetFolderAsyncTask extends CloudTask {
    	public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
    		super(msgObj, replyToMessenger);
		}

		/**
		 * Returns null because nothing is handed to onPostExecute. The worker reports its outcome
		 * by posting Messages to mCloudStorageHandler itself.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			return null;
		}
		
		/**
		 * Logs the end marker, then leaves any further bookkeeping to CloudTask's onPostExecute.
		 */
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for a single-item metadata request; its worker replies once, reusing the request
     * MsgObj.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
    	
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileInfo(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for thumbnail requests built by splitTask, which normally gives it one file in the path
     * slot.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
    	
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			// When CloudTask flags this task as a duplicate, the request is answered at once with
			// error 8 on reply id 107, and no network call is made. Otherwise the thumbnail is
			// fetched.
			if (getIsDuplicateTask()) {
    			sendErrMsg(msgObj, replyTo, 107, 8);
    		} else {
    			getFileThumbnail(msgObj, replyTo);
    		}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for move or copy requests handed to copyFilesUpdateRemote, which may send many progress
     * replies before its final one.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
    	
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for creating one folder; the new name comes from the first FileObj in the file list.
     */
    private class CreateFolderAsyncTask extends CloudTask {
    	
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			createFolder(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for deleting a list of items, answered with one combined reply.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
    	
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for renaming the item in the path slot to the name of the first FileObj in the file
     * list.
     */
    private class RenameFileAsyncTask extends CloudTask {
    	
		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			renameFile(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for a keyword search whose results arrive as paged replies.
     */
    private class SearchFileAsyncTask extends CloudTask {
    	
		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchFile(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for the extension-based media search, which runs one search per extension of the chosen
     * list.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
    	
		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task that reads total and used quota into the request's StorageObj.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
    	
		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getStorageUsage(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task for URL requests built by splitUrlTask, each normally carrying a single file in its
     * file list.
     */
    private class GetFileUriAsyncTask extends CloudTask {
    	
		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFileUriAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileUri(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFileUriAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Task that probes the stored tokens with a quota request and reports whether they were
     * rejected.
     */
    private class GetIsTokenInvalidateAsyncTask extends CloudTask {
    	
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetIsTokenInvalidateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}

	/**
	 * Routes each request by what. Most cases wrap the MsgObj in obj, together with msg.replyTo,
	 * in a task and pass it to addCommonTask; 9 and 26 are split per file first. Any other what
	 * goes to CloudHandler. obj must be a MsgObj for every handled case, because it is cast
	 * without a check.
	 */
	@SuppressLint("NewApi")
	@Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
    	case 6:
    		MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FOLDER_LIST", true);
    		GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
			addCommonTask(getFolderAsyncTask);
    		break;
        case 8:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_INFO", true);
        	GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(getFileInfoAsyncTask);
			break;
        // Thumbnail requests go through splitTask, so that several files become separate tasks.
        case 9:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
        	splitTask(msg.obj, msg.replyTo);
            break;
        case 12:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
        	CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(copyUpdateAsyncTask);
			break;
        case 14:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_CREATE_FOLDER", true);
        	CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(createFolderAsyncTask);
        	break;
        case 15:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_DELETE_FILES", true);
        	DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(deleteFilesAsyncTask);
			break;
        case 16:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_RENAME_FILE", true);
        	RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(renameFileAsyncTask);
        	break;
        case 17:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_STORAGE_USAGE", true);
        	GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(getStorageUsageAsyncTask);
			break;
        case 18:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_SEARCH_FILES", true);
        	SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(searchFileAsyncTask);
        	break;
        case 24:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
        	SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(searchAllMediaFileAsyncTask);
        	break;
        // URI requests are split per file by splitUrlTask and handed to addUrlTask.
        case 26:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_URI", true);
        	splitUrlTask(msg.obj, msg.replyTo);
            break;
        case 30:
        	MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
        	GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj, msg.replyTo);
        	addCommonTask(getIsTokenInvalidateAsyncTask);
			break;
		default:
		    super.handleMessage(msg);
			break;
		}
	}
	
	/**
	 * Turns a thumbnail request into tasks that each hold one file. A FileObj in the path slot
	 * wins over the file list. With no files an error reply goes out at once; one file reuses the
	 * request MsgObj unchanged; n files produce n new MsgObj copies, submitted together as one
	 * list. For example, a list of three files yields three tasks, each with one of the files as
	 * its path.
	 */
	private void splitTask(Object object, Messenger replyToMessenger){
		MsgObj msgObj = (MsgObj) object;
		FileObj fileObjPath = msgObj.getFileObjPath();
		FileObj files[] = null;
		if (fileObjPath != null){
			files = new FileObj[1];
			files[0] = fileObjPath;
		} else {
			files = msgObj.getFileObjFiles();
		}
		if (null == files || 0 == files.length){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
    		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 107, 5);
    	} else if (1 == files.length){
    		GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyToMessenger);
			addThumbnailTask(getFileThumbnailAsyncTask);
    	} else {
    		List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();
    		for (int i = 0; i < files.length; i++){
    			// Each copy keeps the storage object, the argument (the thumbnail size string),
    			// the message id and the thumbnail type. It puts file i in the path slot, which
    			// getFileThumbnail reads before the file list.
    			MsgObj thumbnailTaskMsgObj = new MsgObj(msgObj.getStorageObj());
    			thumbnailTaskMsgObj.setArgument(msgObj.getArgument());
    			thumbnailTaskMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
        		thumbnailTaskMsgObj.setMsgId(msgObj.getMsgId());
        		thumbnailTaskMsgObj.setThumbnailType(msgObj.getThumbnailType());
        		GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(thumbnailTaskMsgObj, replyToMessenger);
    			tasklistCloudTasks.add(getFileThumbnailAsyncTask);
    		}
    		// The whole batch goes to the list overload of addThumbnailTask in one call.
    		addThumbnailTask(tasklistCloudTasks);
    	}
	}
	
	/**
	 * Splits URI requests per file, reading only the file list; the path slot is ignored here.
	 * Unlike splitTask, each of several files gets a new MsgObj whose file list is a one-element
	 * array, and the tasks are handed to addUrlTask one at a time. The thumbnail type is not
	 * carried over.
	 */
	private void splitUrlTask(Object object, Messenger replyToMessenger) {
		MsgObj msgObj = (MsgObj) object;
		FileObj files[] = msgObj.getFileObjFiles();
		if (files == null || files.length == 0) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
    		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 126, 5);
			return;
		} else if (1 == files.length) {
			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, replyToMessenger);
        	addUrlTask(getFileUriAsyncTask);
    	} else {
    		for (int i = 0; i < files.length; i++){
    			MsgObj urlTaskMsgObj = new MsgObj(msgObj.getStorageObj());
    			urlTaskMsgObj.setArgument(msgObj.getArgument());
    			urlTaskMsgObj.setFileObjFiles(new FileObj[] {msgObj.getFileObjFiles()[i]});
    			urlTaskMsgObj.setMsgId(msgObj.getMsgId());
        		
    			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(urlTaskMsgObj, replyToMessenger);
            	addUrlTask(getFileUriAsyncTask);
    		}
    	}
        
	}
	
	/**
	 * Turns the stored account into {access token String, expiry Date, refresh token String}, the
	 * order every worker reads by index 0, 1, 2. A String account is parsed as JSON and must hold
	 * all three keys, otherwise null is returned. Any other non-null account is cast straight to
	 * Object[] and must already have that layout. Callers treat null as error 4.
	 */
	private Object[] createSkyDriveTokens(Object account) {
    	if (account == null)
    		return null;
    	
    	if (account instanceof String) {
    		try {
    			JSONObject accountMsg = new JSONObject((String) account);
    			String token = null;
    			Date expire_in = null;
    			String refresh_token = null;
    			if (accountMsg.has("ASUS_SKYDRIVER_TOKEN")) {
    				token = (String)accountMsg.get("ASUS_SKYDRIVER_TOKEN");
    			}
    			if (accountMsg.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
    				// The expiry is kept as a string of epoch milliseconds, so a stored "5000"
    				// becomes the Date 5000 ms after the epoch.
    				String millsecond = (String)accountMsg.get("ASUS_SKYDRIVER_EXPIRES_IN");
    				expire_in = new Date(Long.valueOf(millsecond));
    			}
    			if (accountMsg.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
    				refresh_token = (String)accountMsg.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
    			}
    			// One missing key is enough to return null, so callers never receive a partial
    			// triple.
    			if (token == null || expire_in == null || refresh_token == null){
    				return null;
    			}
    			Object mTokens[] = {token, expire_in, refresh_token};
    			return mTokens;
    		} catch (JSONException e) {
    			e.printStackTrace();
    			return null;
    		}
    	} else {
    		return (Object[]) account;
    	}
	
    }
	
	/**
	 * Marks the given MsgObj failed in place (result -1 plus the error number) and posts it with
	 * the given what. The error reply therefore carries every other field of the request
	 * unchanged, such as its msg id and files.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyToMessenger, int msgId, int errMsg) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);
		Message msg = Message.obtain(null, msgId, msgObj);
		msg.replyTo = replyToMessenger;
		mCloudStorageHandler.sendMessage(msg);
	}
	

	/**
	 * Maps a Live error code, or one of the local labels the workers set in catch blocks, to the
	 * numeric error sent back. null means no error and gives 0. Anything unlisted, including
	 * "LiveOperationException", "ParseException" and "Exception", gives 999. Example:
	 * "resource_already_exists" returns 105 and "request_parameter_invalid" returns 5.
	 */
	public static int parseErrMsg(String errCode) {
		if (errCode == null)
			return 0;
		if (errCode.equals("request_url_invalid"))
			return 5;
		if (errCode.equals("resource_not_found"))
			return 201;
		if (errCode.equals("request_token_missing"))
			return 2;
		if (errCode.equals("resource_already_exists"))
			return 105;
		if (errCode.equals("request_parameter_invalid"))
			return 5;
		if (errCode.equals("Input parameter 'path' is invalid. 'path' cannot be null."))
			return 5;
		return 999;
	}
	
	
	/**
	 * Lists a folder's children, or by argument its shared or recent items, in pages of 200 and
	 * sends one reply per page. Each reply carries a 1-based page number and an end flag. A
	 * failure on any page is reported in that page's reply and stops the loop. The early checks
	 * reply with error 4 or 5 and make no request.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 104, 4);
			return;
		}
		
		// The folder to list comes from the path slot. Without it, or without an id below, the
		// reply is error 5 and nothing is requested.
		FileObj parentDir = msgObj.getFileObjPath();
		if (parentDir == null) {
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 104, 5);
			return;
		}
		
		// Builds the session from the token triple on the LiveAuthClient's own session, which the
		// client then uses: scopes first, then the access token, expiry and refresh token. Every
		// worker repeats these steps with a fresh LiveAuthClient per request.
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		LiveConnectClient client = new LiveConnectClient(session);
		
		// A null or empty argument counts as "0". Only "3" and "4" change the endpoint below;
		// every other value lists the folder's files.
		String page_num = (msgObj.getArgument() == null || msgObj.getArgument().equals("")) ? "0" : msgObj.getArgument();
		String fullPath = parentDir.getFullPath();
		String id = parentDir.getFileId();
		if (id == null) {
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 104, 5);
			return;
		}
		MyLog.d(TAG, "FOLDER ID: " + id);
		String req_folder_id = null;
		// req_folder_id is set only for the root case. That lets the first listed item's parent id
		// be written back as the real id of the requested folder in the reply.
		if ("root".equals(id)) {
			id = HOME_FOLDER;
			req_folder_id = HOME_FOLDER;
        }
		// For id "abc" this gives "abc/files"; argument "3" gives "abc/shared" and "4" gives
		// "abc/recent_docs". For root the base is "me/skydrive".
		String folderPath = id + "/files";
		if ("3".equals(page_num)) { // shared files
			folderPath = id + "/shared";
		} else if ("4".equals(page_num)) { // recent files
			folderPath = id + "/recent_docs";
		}
		
        int offset = 0;
        boolean hasNextPage = false;
        int pageNum = 0;
        // Each pass sends one request and one reply. The loop repeats only while the last page was
        // full and its request succeeded.
        do {
        	boolean hasNoData = false;
        	hasNextPage = false;
        	errCodeString = null;
            resultCode = -1;
            MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
            outMsgObj.setMsgId(msgObj.getMsgId());
            outMsgObj.setFileObjPath(msgObj.getFileObjPath());
            // Third page example: offset 400 gives "abc/files?limit=200&offset=400".
            String path = folderPath + "?limit=" + PAGE_SIZE + "&offset=" + offset;
            try {
				LiveOperation operation = client.get(path);
				JSONObject result = operation.getResult();
				// The SDK result can hold an error object instead of data. Its code is kept for
				// parseErrMsg, and the page counts as failed.
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					String code = error.optString("code");
					errCodeString = code;
					MyLog.w(TAG, code + ": " + message);
		        } else {
		        	JSONArray jsonArray = result.optJSONArray("data");
		        	if (jsonArray != null && jsonArray.length() == PAGE_SIZE) {
		        		hasNextPage = true;
		        	}
		        	// An empty or missing data array is still a success: the reply goes out with
		        	// result 1 and no file array set.
		        	if (jsonArray == null || jsonArray.length() <= 0) {
		            	hasNoData = true;
		            } else {
		            	MyLog.d(TAG, "data.length(): " + jsonArray.length());
						SkyDriveFile file = null;
						FileObj[] fileObjs = new FileObj[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							file = SkyDriveFile.create(jsonArray.optJSONObject(i));
							// isSkyDriveDirectory decides between the directory and the file
							// permission strings used below.
							boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(file);
							String lastModified = file.getUpdatedTime();
							// Pattern "Z" expects an RFC 822 offset such as "+0000" at the end of
							// the timestamp. A string that does not match throws ParseException,
							// which abandons the whole page through the catch below.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date d = sdf.parse(lastModified);

							long lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
							String createdTimeString = file.getCreatedTime();
							
							// Every child is stamped with the requested folder's full path, not a
							// path of its own. Directories get permission string "DWR" and files
							// "-WR".
							fileObjs[i] = new FileObj(file.getName(), fullPath, isDir, file.getSize(), lastModifiedTimeLong, isDir ? "DWR" : "-WR", false);
							fileObjs[i].setFileId(file.getId());
							fileObjs[i].setParentId(file.getParentId());
							// the root folder is reported back with its real id
							if (req_folder_id != null && req_folder_id.equals(HOME_FOLDER)) {
								req_folder_id = file.getParentId();
								outMsgObj.getFileObjPath().setFileId(req_folder_id);
							}
							// hasThumbnail depends on a thumbnail source existing. The thumbnail
							// URI is the normal-size source for photos and getThumbnailUrl for
							// other types.
							fileObjs[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(file) != null);
	            			String thumbnailUri = null;
	            			if (file.getType().equals("photo")) {
	            				thumbnailUri = SkyDriveFileUtility.getNormalSource(file);
	            			} else {
	            				thumbnailUri = file.getThumbnailUrl();
	            			}
	            			fileObjs[i].setThumbnailUri(thumbnailUri);
							
	            			// Photos get an ImageObj with size and camera fields, plus location
	            			// only when the raw JSON holds a location object. Audio gets title,
	            			// album, artist and duration. Other types get neither.
	            			if (file.getType().equals("photo")) {
	            				ImageObj imageObj = new ImageObj(file.getWidth(), file.getHeight());
	            				imageObj.setCameraMake(file.getCameraMake());
	            				imageObj.setCameraModel(file.getCameraModel());
	            				if (jsonArray.optJSONObject(i).optJSONObject("location") != null) {
	            					SkyDriveFile.Location location = file.getLocation();
	            					imageObj.setLocationAltitude(location.getAltitude());
	            					imageObj.setLocationLatitude(location.getLatitude());
	            					imageObj.setLocationLongitude(location.getLongitude());
	            				}
	            				fileObjs[i].setImage(imageObj);
	            			} else if (file.getType().equals("audio")) { 
	            				AudioObj audioObj = new AudioObj(file.getTitle(), file.getAlbum(), file.getArtist(), file.getDuration());
	            				fileObjs[i].setAudio(audioObj);
	            			}
							
							Date cd = sdf.parse(createdTimeString);

							long createTimeLong = (cd == null) ? 0 : cd.getTime();
							fileObjs[i].setCreateTime(createTimeLong);

							// The mime type is derived from the file name by FileUtility, not from
							// the server response.
							fileObjs[i].setMimeType(FileUtility.getMimeType(file.getName()));
							Log.d(TAG, "name: " + file.getName() + "; mimetype: " + FileUtility.getMimeType(file.getName()));
						}
						outMsgObj.setFileObjFiles(fileObjs);
					}
		            // Set only after every item has converted. An exception on any item leaves the
		            // page at -1, and no partial list counts as success.
		            resultCode = 1;
		        }
            }catch (LiveOperationException e) {
            	MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
    			e.printStackTrace();
    			// Exceptions are reduced to labels, and parseErrMsg turns all three of them into
    			// 999.
    			errCodeString = "LiveOperationException";
    		}catch (ParseException e) {
    			MyLog.d(TAG, "ParseException: " + e.getMessage());
    			e.printStackTrace();
    			errCodeString = "ParseException";
    		}catch (Exception e) {
    			MyLog.d(TAG, "exception: " + e.getMessage());
    			e.printStackTrace();
    			errCodeString = "Exception";
    		} finally {
    			// This sits in finally so a reply goes out even when the request threw.
    			// hasNextPage is cleared on any failure, so the loop stops after this error reply.
    			if (resultCode != 1) hasNextPage = false;
    			// Offset and page number advance even after a failure, which does no harm because
    			// hasNextPage is false by then. Pages are 1-based: the first reply carries 1.
    			offset += PAGE_SIZE;
    			pageNum++;
    			outMsgObj.setPageNum(pageNum);
        		// Example with 450 children: pages of 200, 200 and 50 items give replies numbered
        		// 1, 2 and 3, with end flags false, false and true.
        		if (!hasNextPage) {
        			outMsgObj.setEndPage(true);
        		} else {
        			outMsgObj.setEndPage(false);
        		}
				outMsgObj.setErrMsg(parseErrMsg(errCodeString));
				outMsgObj.setResultCode(resultCode);
				Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, outMsgObj);
				msg.replyTo = replyToMessenger;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
				MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
	    		MyLog.d(TAG, "---------	page Number: " + outMsgObj.getPageNum() + " ---------", true);
	    		MyLog.d(TAG, "---------	is end page: " + outMsgObj.getEndPage() + " ---------", true);
				mCloudStorageHandler.sendMessage(msg);
			}
		} while (hasNextPage);
	}


	/**
	 * Fetches metadata for the single item in the path slot and converts it into a new FileObj
	 * with URLs, media details and an expiry stamp. A second request then looks up the parent's
	 * name. The reply reuses the request MsgObj with its path replaced, and one reply is sent once
	 * the checks pass.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 106, 4);
			return;
		}
		
		FileObj file = msgObj.getFileObjPath();
		if (file == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 106, 5);
			return;
		}
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		String fullPath = file.getFullPath();
		String id = file.getFileId();
		if (id == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
    		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 106, 5);
			return;
		}
		// Only the request path is rewritten; fileObj takes its id from the response.
		if ("root".equals(id)){
			id = HOME_FOLDER;
        }
		String path = id;
		LiveConnectClient client = new LiveConnectClient(session);
        try {
			LiveOperation operation = client.get(path);
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				errCodeString = code;
				MyLog.w(TAG, code + ": " + message);
	        } else {
	        	SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
	        	boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
				String lastModified = skyDriveFile.getUpdatedTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date d = sdf.parse(lastModified);

				long lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
				String createdTimeString = skyDriveFile.getCreatedTime();
				
				// The caller's full path is kept. The source and thumbnail URIs attached below are
				// paired with the expiry stamp.
				FileObj fileObj = new FileObj(skyDriveFile.getName(), fullPath, isDir, skyDriveFile.getSize(), lastModifiedTimeLong, isDir ? "DWR" : "-WR", false);
				fileObj.setFileId(skyDriveFile.getId());
				fileObj.setParentId(skyDriveFile.getParentId());
				fileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);
				fileObj.setSourceUri(skyDriveFile.getSource());
				
				String thumbnailUri = null;
    			if (skyDriveFile.getType().equals("photo")) {
    				thumbnailUri = SkyDriveFileUtility.getNormalSource(skyDriveFile);
    			} else {
    				thumbnailUri = skyDriveFile.getThumbnailUrl();
    			}
    			fileObj.setThumbnailUri(thumbnailUri);
    			// Example: with the clock at 1,000,000 ms the stamp is 4,300,000 ms.
    			fileObj.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
    			Log.d(TAG, "EXPIRE_TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));
    			if (skyDriveFile.getType().equals("photo")) {
    				ImageObj imageObj = new ImageObj(skyDriveFile.getWidth(), skyDriveFile.getHeight());
    				imageObj.setCameraMake(skyDriveFile.getCameraMake());
    				imageObj.setCameraModel(skyDriveFile.getCameraModel());
    				if (result.optJSONObject("location") != null) {
    					SkyDriveFile.Location location = skyDriveFile.getLocation();
    					imageObj.setLocationAltitude(location.getAltitude());
    					imageObj.setLocationLatitude(location.getLatitude());
    					imageObj.setLocationLongitude(location.getLongitude());
    				}
    				fileObj.setImage(imageObj);
    			} else if (skyDriveFile.getType().equals("audio")) { 
    				AudioObj audioObj = new AudioObj(skyDriveFile.getTitle(), skyDriveFile.getAlbum(), skyDriveFile.getArtist(), skyDriveFile.getDuration());
    				fileObj.setAudio(audioObj);
    			}
				
				// A missing created time is stored as 0 instead of being parsed.
				if (createdTimeString == null) {
					fileObj.setCreateTime(0);
				} else {
					Date cd = sdf.parse(createdTimeString);

					long createTimeLong = (cd == null) ? 0 : cd.getTime();
					fileObj.setCreateTime(createTimeLong);
				}
				
				// A failed parent lookup is only logged and leaves parentName unset; the reply
				// still reports success. An exception here, though, fails the whole request.
				operation = client.get(skyDriveFile.getParentId());
				result = operation.getResult();
				if (result.has("error")) {
					MyLog.d(TAG, "error when get parent name");
				} else {
					String parentName = result.optString("name");
					fileObj.setParentName(parentName);
				}
				
				msgObj.setFileObjPath(fileObj);
				
	            resultCode = 1;
	        }
        } catch (LiveOperationException e) {
			MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		} catch (ParseException e) {
			MyLog.d(TAG, "ParseException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "ParseException";
		} catch (Exception e) {
			MyLog.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "Exception";
		} finally {
			// Runs on every path after the checks, so one reply always goes out, with resultCode
			// -1 and a parsed error when anything failed.
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(errCodeString));
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO, msgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
	}


	/**
	 * Downloads and decodes one picture per requested file and sends one reply per file. The URL
	 * depends on the item type and on the size string in the argument. A missing URL still counts
	 * as success, with no bitmap. Requests normally arrive from splitTask holding one file in the
	 * path slot, but a bare file list is handled too.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 107, 4);
			return;
		}
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		String sizeString = msgObj.getArgument();
		MyLog.d(TAG, "sizeString: " + sizeString);
		
		// Same slot rule as splitTask: a FileObj in the path slot wins, else the file list is
		// used.
		FileObj fileObj = msgObj.getFileObjPath();
		FileObj files[] = null;
		if (fileObj != null){
			files = new FileObj[1];
			files[0] = fileObj;
		} else {
			files = msgObj.getFileObjFiles();
		}
		if (null == files || 0 == files.length){
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 107, 5);
    		return;
    	}
		LiveConnectClient client = new LiveConnectClient(session);
		for (int i = 0, l = files.length; i < l; i++) {
			resultCode = -1;
    		errCodeString = null;
    		// An entry without an id gets its own error reply, with the request MsgObj's path set
    		// to that entry. The loop then moves on to the next file.
    		if (null != files[i] && null != files[i].getFileId()) {
				// The reply carries out, the value FileObj.clone returns, and the bitmap is set on
				// out rather than on the request's entry.
				FileObj out = FileObj.clone(files[i]);
        		String getFileId = out.getFileId();
	            try {
					LiveOperation operation = client.get(getFileId);
					JSONObject result = operation.getResult();
					if (result.has("error")) {
						JSONObject error = result.optJSONObject("error");
						String message = error.optString("message");
						String code = error.optString("code");
						errCodeString = code;
						MyLog.w(TAG, code + ": " + message);
			        } else {
			        	SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
			        	
		            	String type = skyDriveFile.getType();
	                	String uri = null;
		            	// Size choice for photos: "FULL_2048x2048" uses the full source,
		            	// "NORMAL_800x800" the normal one and "ALBUM_176x176" the album one. Null,
		            	// a one-character string or any other string falls back to the thumbnail
		            	// source. Non-photo items always use getThumbnailUrl.
		            	if (type.equals("photo")) {
		            		if (sizeString != null && sizeString.length() > 1) {
		            			if (sizeString.equals("FULL_2048x2048")) {
		            				uri = SkyDriveFileUtility.getFullSource(skyDriveFile);
		            			} else if (sizeString.equals("NORMAL_800x800")) {
		            				uri = SkyDriveFileUtility.getNormalSource(skyDriveFile);
		            			} else if (sizeString.equals("ALBUM_176x176")) {
		            				uri = SkyDriveFileUtility.getAlbumSource(skyDriveFile);
		            			} else {
		            				uri = SkyDriveFileUtility.getThumbnailSource(skyDriveFile);
		            			}
		            		} else {
		            			uri = SkyDriveFileUtility.getThumbnailSource(skyDriveFile);
		            		}
		            	} else {
		            		uri = skyDriveFile.getThumbnailUrl();
		            	}
		                // Both null and the literal text "null" mean no picture. That still
		                // reports result 1, with no bitmap set.
		                if (uri != null && !uri.equals("null")) {
		                	LiveDownloadOperation downloadOperation = client.download(uri);
							InputStream stream = downloadOperation.getStream();
							Bitmap bm = null;
							// The stream is closed in this inner finally whether or not decoding
							// throws.
							try {
								bm = BitmapFactory.decodeStream(stream);
							} finally {
								if (stream != null) {
									stream.close();
								}
							}
			                if (bm != null) {
							    MyLog.d(TAG, skyDriveFile.getName() + " - setThumbnail : " + bm.getWidth() + " x " + bm.getHeight());
					        	out.setThumbnail(bm);
					            
					        	resultCode = 1;
					        } else {
					        	// A stream that decodes to no bitmap becomes a failure. The label
					        	// is not a known code, so parseErrMsg sends 999.
					        	errCodeString = "can't get bitmap";
					        }
		                } else {
		                	resultCode = 1;
		                }
			        }
	            }catch (LiveOperationException e) {
	            	MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "LiveOperationException";
				}catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "Exception";
				} finally {
					// Built in finally, so each file with an id gets one reply even when the
					// request threw. The reply copies the argument and thumbnail type, so the
					// receiver can tell which size it got.
					MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
					outMsgObj.setArgument(msgObj.getArgument());
					outMsgObj.setThumbnailType(msgObj.getThumbnailType());
					outMsgObj.setFileObjPath(out);
					outMsgObj.setResultCode(resultCode);
					outMsgObj.setErrMsg(parseErrMsg(errCodeString));
					Message outMsg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL, outMsgObj);
					outMsg.replyTo = replyToMessenger;
					MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
					MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
					mCloudStorageHandler.sendMessage(outMsg);
				}
			} else {
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
        		MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
        		msgObj.setFileObjPath(files[i]);
        		sendErrMsg(msgObj, replyToMessenger, 107, 5);
			}
        }
		
	}


	/**
	 * Moves or copies the listed files into the folder in the path slot. With argument "1" each
	 * item is moved in one request. Otherwise the selection is expanded by
	 * SkyDriveFileUtility.expandFiles and rebuilt item by item, creating folders and copying
	 * files. Both branches send a result-2 progress reply after each successful step and a final
	 * result-1 reply, and both stop at the first failure after replying with -1.
	 */
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 110, 4);
			return;
		}
		
		FileObj copyDir = msgObj.getFileObjPath();
		FileObj[] copyFileObj = msgObj.getFileObjFiles();
		// The target folder comes from the path slot and the items from the file list. If either
		// is missing, or the list is empty, the request ends with error 5.
		if (copyDir == null || copyFileObj == null || copyFileObj.length == 0) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 110, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		String copy_option = msgObj.getArgument();
		String id = copyDir.getFileId();
		// A null argument is rejected here, while any non-null value other than "1" selects
		// copying.
		if (id == null || copy_option == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 110, 5);
			return;
		}
		MyLog.d(TAG, "target folder id: " + id);
		if ("root".equals(id)){
			id = HOME_FOLDER;
        }
		LiveConnectClient client = new LiveConnectClient(session);
		
		// "1" moves the files, anything else copies them
		if (copy_option.equals("1")) {
			for (int i = 0, l = copyFileObj.length; i < l; i++) {
				// A missing id ends the whole request with an error reply. Items already moved
				// stay moved, and no final reply follows.
				String srcId = copyFileObj[i].getFileId();
				if (srcId == null) {
					MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
					MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
					sendErrMsg(msgObj, replyToMessenger, 110, 5);
					return;
				}
				LiveOperation operation = null;
				resultCode = -1;
	        	errCodeString = null;
	        	MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
        	 	outMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
        	 	outMsgObj.setFileObjPath(msgObj.getFileObjPath());
        	 	outMsgObj.setArgument(msgObj.getArgument());
        	 	outMsgObj.setMsgId(msgObj.getMsgId());
	        	try {
	        		MyLog.d(TAG, "Befor move---target folder id: " + id);
					operation = client.move(srcId, id);

					JSONObject result = operation.getResult();
					if (result.has("error")) {
						JSONObject error = result.optJSONObject("error");
						String message = error.optString("message");
						String code = error.optString("code");
						errCodeString = code;
						MyLog.w(TAG, code + ": " + message);
			        } else {
			        	resultCode = 1;
			        }
				} catch (LiveOperationException e) {
					MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "LiveOperationException";
				}catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "Exception";
				}
	        	// Progress here counts items: with three files the replies carry (1, 3), (2, 3)
	        	// and (3, 3), followed by the final result-1 reply.
	        	if (resultCode == 1) {
	        		outMsgObj.setResultCode(2);
	        		outMsgObj.setCopyProgress(i+1, l);
	        	} else {
	        		outMsgObj.setResultCode(resultCode);
	        	}
	        	outMsgObj.setErrMsg(parseErrMsg(errCodeString));
				Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, outMsgObj);
				msg.replyTo = replyToMessenger;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
	    		MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
				if (outMsgObj.getResultCode() == 2) {
					MyLog.d(TAG, "---------	update copy progress ---------", true);
					MyLog.d(TAG, "---------	copy size: " + outMsgObj.getCopySize() + " total size: " + outMsgObj.getCopyTotalSize() + " ---------", true);
				} else {
					MyLog.d(TAG, "---------	copy finishes ---------", true);
				}
				mCloudStorageHandler.sendMessage(msg);
				// The failed item's reply, carrying -1, is the last one; later items are not
				// attempted.
				if (resultCode == -1) {
					return;
				}
			}
			// Sent only after every item has moved, as a reply separate from the last progress
			// reply.
			MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
    	 	outMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
    	 	outMsgObj.setFileObjPath(msgObj.getFileObjPath());
    	 	outMsgObj.setArgument(msgObj.getArgument());
    	 	outMsgObj.setMsgId(msgObj.getMsgId());
    	 	outMsgObj.setResultCode(1);
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, outMsgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
			MyLog.d(TAG, "---------	copy finishes ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		} else {
			ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = null;
			try {
				// expandFiles returns the flat list of items to recreate and their total size. Any
				// exception there ends the copy before anything is written.
				expandSkyDriveFilesInfo = SkyDriveFileUtility.expandFiles(client, copyFileObj);
				resultCode = 1;
			} catch (LiveOperationException e) {
				MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "LiveOperationException";
			}catch (IOException e) {
				MyLog.d(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "IOException";
			}catch (JSONException e) {
				MyLog.d(TAG, "JSONException: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "JSONException";
			}catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "Exception";
			}
			// Expansion failed, so a single error reply goes out on the request MsgObj itself.
			if (resultCode == -1) {
    			msgObj.setResultCode(resultCode);
    			msgObj.setErrMsg(parseErrMsg(errCodeString));
				Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);
				msg.replyTo = replyToMessenger;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
        		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(msg);
	        	return;
			}
			// Progress in this branch is measured in bytes: copySize grows by each item's mSize
			// against this total. With sizes 100 and 300 the replies carry (100, 400) and then
			// (400, 400).
			double copyTotalSize = expandSkyDriveFilesInfo.totalSize;
			FileObj[] filesCopied = new FileObj[expandSkyDriveFilesInfo.files.size()];
			MyLog.d(TAG, "expandSkyDriveFilesInfo size : " + expandSkyDriveFilesInfo.files.size());
			// maps source folder ids to the ids of their newly created copies
			HashMap<String, String> idMap = new HashMap<String, String>();
			long copySize = 0;
			for (int i = 0; i < expandSkyDriveFilesInfo.files.size(); i++){
				resultCode = -1;
            	errCodeString = null;
            	MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
        	 	outMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
        	 	outMsgObj.setFileObjPath(msgObj.getFileObjPath());
        	 	outMsgObj.setArgument(msgObj.getArgument());
        	 	outMsgObj.setMsgId(msgObj.getMsgId());
                try {
        			CopyFile copyFile = expandSkyDriveFilesInfo.files.get(i);
        			MyLog.d(TAG, "-------CofyFiles: ----------" + i);
        			MyLog.d(TAG, "name: " + copyFile.mFileName);
        			MyLog.d(TAG, "mParentId: " + copyFile.mParentId);
        			// A folder is recreated empty under its mapped parent, and its new id is
        			// stored under the source id, so its children land inside it. A parent not
        			// found in idMap sends the item to the target folder, which is where top-level
        			// picks go. This relies on every folder coming before its children in the
        			// list; a child met first would land in the target folder.
        			if (copyFile.mIsDirectory) {
        				JSONObject json = new JSONObject();
                		json.put("name", copyFile.mFileName);
                		String tid = idMap.get(copyFile.mParentId);
                		if (tid == null)
                			tid = id;
                		LiveOperation operation = client.post(tid, json);
                		JSONObject result = operation.getResult();
                		if (result.has("error")) {
    						JSONObject error = result.optJSONObject("error");
    						String message = error.optString("message");
    						String code = error.optString("code");
    						errCodeString = code;
    						MyLog.w(TAG, code + ": " + message);
    			        } else {
    			        	resultCode = 1;
    			        	idMap.put(copyFile.mFileId, result.optString("id"));
    			        }
    		        } else {
                		String tid = idMap.get(copyFile.mParentId);
                		if (tid == null)
                			tid = id;
                		// Files are copied on the server, by id, into the resolved parent; no file
                		// data passes through the device.
                		LiveOperation operation = client.copy(copyFile.mFileId, tid);

    					JSONObject result = operation.getResult();
    					if (result.has("error")) {
    						JSONObject error = result.optJSONObject("error");
    						String message = error.optString("message");
    						String code = error.optString("code");
    						errCodeString = code;
    						MyLog.w(TAG, code + ": " + message);
    			        } else {
    			        	resultCode = 1;
    			        }
    		        }
                    // This runs whether or not the response carried an error. An error still sets
                    // that reply's result to -1 and ends the loop.
                    copySize += copyFile.mSize;
                    outMsgObj.setCopyProgress(copySize, copyTotalSize);
        		} catch(LiveOperationException e) {
					MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "LiveOperationException";
				}catch (JSONException e) {
					MyLog.d(TAG, "JSONException: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "JSONException";
				}catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
					errCodeString = "Exception";
				}
	        	// Result 2 marks a progress reply; the final success reply later uses 1.
	        	if (resultCode == 1) {
	        		outMsgObj.setResultCode(2);
	        	} else {
	        		outMsgObj.setResultCode(resultCode);
	        	}
	        	outMsgObj.setErrMsg(parseErrMsg(errCodeString));
				Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, outMsgObj);
				msg.replyTo = replyToMessenger;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
	    		MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
				if (outMsgObj.getResultCode() == 2) {
					MyLog.d(TAG, "---------	update copy progress ---------", true);
					MyLog.d(TAG, "---------	copy size: " + outMsgObj.getCopySize() + " total size: " + outMsgObj.getCopyTotalSize() + " ---------", true);
				} else {
					MyLog.d(TAG, "---------	copy finishes ---------", true);
				}
				mCloudStorageHandler.sendMessage(msg);
				if (resultCode == -1) {
					return;
				}
			}
			// Final success reply after all items; as in the move branch, it is separate from the
			// last progress reply.
			MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
    	 	outMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
    	 	outMsgObj.setFileObjPath(msgObj.getFileObjPath());
    	 	outMsgObj.setArgument(msgObj.getArgument());
    	 	outMsgObj.setMsgId(msgObj.getMsgId());
    	 	outMsgObj.setResultCode(1);
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, outMsgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			MyLog.d(TAG, "---------	copy finishes ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
	}


	/**
	 * Creates one folder inside the folder in the path slot, named after the first FileObj of the
	 * file list, by posting a JSON body with the name to the parent id. On success the request
	 * MsgObj's first FileObj gets the parent id. One reply goes out, reusing the request MsgObj.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 4);
			return;
		}
		
		FileObj dir = msgObj.getFileObjPath();
		FileObj[] fileObjs = msgObj.getFileObjFiles();
		// Only the first entry of the file list is used, as the source of the new folder's name.
		if (dir == null || fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		String id = dir.getFileId();
		String folderName = fileObjs[0].getFileName();
		if (id == null || folderName == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 5);
			return;
		}
		if ("root".equals(id)){
			id = HOME_FOLDER;
        }
		try {
			LiveConnectClient client = new LiveConnectClient(session);
			JSONObject json = new JSONObject();
    		json.put("name", folderName);
			LiveOperation operation = client.post(id, json);
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				errCodeString = code;
				MyLog.w(TAG, code + ": " + message);
	        } else {
	        	resultCode = 1;
	            // The parent id written back is the caller's original id, so a folder made at root
	            // gets "root" rather than the rewritten "me/skydrive".
	            msgObj.getFileObjFiles()[0].setParentId(dir.getFileId());
	        }
		}catch (JSONException e) {
			MyLog.d(TAG, "JSONException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "JSONException";
		}catch (LiveOperationException e) {
			MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		}catch (Exception e) {
			MyLog.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "Exception";
		} finally {
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(errCodeString));
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
		
	}


	/**
	 * Deletes each listed item in order and sends one reply for the whole batch.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 112, 4);
			return;
		}
		
		FileObj[] deleteFile = msgObj.getFileObjFiles();
		if (deleteFile == null || deleteFile.length == 0) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 112, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		try{
			resultCode = -1;
			LiveConnectClient client = new LiveConnectClient(session);
			// Once an error code is recorded, later successful deletes no longer reset the result
			// to 1. The batch therefore reports -1 if any response carried an error, with the code
			// of the last one. Example: success, "resource_not_found", success gives -1 and 201.
			// An exception stops the remaining deletes.
			for (FileObj file : deleteFile) {
				// A null entry or a missing id ends the request with an error reply. Deletes
				// already done stay done, and no batch reply is sent.
				if (file == null || file.getFileId() == null) {
					MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
					MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
					sendErrMsg(msgObj, replyToMessenger, 112, 5);
					return;
				}
				LiveOperation operation = client.delete(file.getFileId());
				JSONObject result = operation.getResult();
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					String code = error.optString("code");
					errCodeString = code;
					resultCode = -1;
					MyLog.w(TAG, code + ": " + message);
		        } else if (errCodeString == null) {
		        	resultCode = 1;
		        }
			}
		} catch (LiveOperationException e) {
			MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		}catch (Exception e) {
			MyLog.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "Exception";
		}
		msgObj.setResultCode(resultCode);
		msgObj.setErrMsg(parseErrMsg(errCodeString));
		Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
		msg.replyTo = replyToMessenger;
		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
		mCloudStorageHandler.sendMessage(msg);
	}


	/**
	 * Renames the item in the path slot with a PUT carrying the new name. It then rebuilds a
	 * FileObj from the updated item the server returns and fetches the parent's name. One reply
	 * reuses the request MsgObj with its path replaced.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 4);
			return;
		}
		
		FileObj renameFile = msgObj.getFileObjPath();
		FileObj[] newFiles = msgObj.getFileObjFiles();
		// The new name comes from the first entry of the file list, and the item to rename from
		// the path slot.
		if (renameFile == null || newFiles == null || newFiles.length == 0 || newFiles[0] == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		String name = newFiles[0].getFileName();
		String renameFileId = renameFile.getFileId();
		if (renameFileId == null || name == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 5);
			return;
		}
		
		try {
			LiveConnectClient client = new LiveConnectClient(session);
			JSONObject json = new JSONObject();
    		json.put("name", name);
			LiveOperation operation = client.put(renameFileId, json);
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				errCodeString = code;
				MyLog.w(TAG, code + ": " + message);
	        } else {
	        	SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
	        	boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
				String lastModified = skyDriveFile.getUpdatedTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date d = sdf.parse(lastModified);
				
				long lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
				String createdTimeString = skyDriveFile.getCreatedTime();
				
				// The full path is left empty; only ids link the result to its folder.
				FileObj fileObj = new FileObj(skyDriveFile.getName(), "", isDir, skyDriveFile.getSize(), lastModifiedTimeLong, isDir ? "DWR" : "-WR", false);
				fileObj.setFileId(skyDriveFile.getId());
				fileObj.setParentId(skyDriveFile.getParentId());
				fileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);
				fileObj.setSourceUri(skyDriveFile.getSource());
				// Unlike getFileInfo, the thumbnail URI here is getThumbnailUrl for photos too,
				// and a photo's ImageObj gets only width and height.
				fileObj.setThumbnailUri(skyDriveFile.getThumbnailUrl());
				if (skyDriveFile.getType().equals("photo")) {
    				ImageObj imageObj = new ImageObj(skyDriveFile.getWidth(), skyDriveFile.getHeight());
    				fileObj.setImage(imageObj);
    			} else if (skyDriveFile.getType().equals("audio")) { 
    				AudioObj audioObj = new AudioObj(skyDriveFile.getTitle(), skyDriveFile.getAlbum(), skyDriveFile.getArtist(), skyDriveFile.getDuration());
    				fileObj.setAudio(audioObj);
    			}
				if (createdTimeString == null) {
					fileObj.setCreateTime(0);
				} else {
					Date cd = sdf.parse(createdTimeString);
					
					long createTimeLong = (cd == null) ? 0 : cd.getTime();
					fileObj.setCreateTime(createTimeLong);
				}
				
				operation = client.get(skyDriveFile.getParentId());
				result = operation.getResult();
				if (result.has("error")) {
					MyLog.d(TAG, "error when get parent name");
				} else {
					String parentName = result.optString("name");
					fileObj.setParentName(parentName);
				}
				// Success is set after the parent lookup, so an exception there fails the reply
				// even though the PUT already succeeded.
				resultCode = 1;
				msgObj.setFileObjPath(fileObj);
	        }
		}catch (LiveOperationException e) {
			MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		}catch (JSONException e) {
			MyLog.d(TAG, "JSONException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "JSONException";
		} catch (ParseException e) {
			MyLog.d(TAG, "ParseException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "ParseException";
		}catch (Exception e) {
			MyLog.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "Exception";
		} finally {
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(errCodeString));
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
		
		
	}


	/**
	 * Searches from the top folder for the argument text, one reply per page, paging like the
	 * folder listing. Only a null keyword is refused; the text goes into the query URL-encoded.
	 */
	private void searchFile(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCode = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 115, 4);
			return;
		}
		
		String keyword = msgObj.getArgument();
		
		if (keyword == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 115, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		LiveConnectClient client = new LiveConnectClient(session);
		// Built once, with the offset appended per page. Keyword "a b" gives
		// "me/skydrive/search?q=a%20b&limit=200&offset=0" on the first pass.
		String path = HOME_FOLDER + "/search?q=" + Uri.encode(keyword) + "&limit=" + PAGE_SIZE + "&offset=";
		int offset = 0;
		boolean hasNextPage = false;
		int pageNumber = 0;
        do {
        	boolean hasNoData = false;
        	hasNextPage = false;
        	errCode = null;
            resultCode = -1;
            MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
            // Each page's reply carries the keyword, so it can be matched to its search.
            outMsgObj.setArgument(keyword);
            outMsgObj.setMsgId(msgObj.getMsgId());
            try {
            	String searchPathForPage = path + offset;
            	LiveOperation operation = client.get(searchPathForPage);
            	JSONObject result = operation.getResult();
            	if (result.has("error")) {
            		JSONObject error = result.optJSONObject("error");
	                String message = error.optString("message");
	                String code = error.optString("code");
	                errCode = code;
	                MyLog.w(TAG, code + ": " + message);
            	} else {
            		JSONArray jsonArray = result.optJSONArray("data");
            		if (jsonArray != null && jsonArray.length() == PAGE_SIZE) {
            			hasNextPage = true;
            		}
            		if (jsonArray == null || jsonArray.length() <= 0) {
            			hasNoData = true;
            		} else {
            		
	            		SkyDriveFile skyDriveFile;
	            		FileObj[] files = new FileObj[jsonArray.length()];
		                for (int i = 0; i < jsonArray.length(); i++) {
		                	skyDriveFile = SkyDriveFile.create(jsonArray.optJSONObject(i));
		                	boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
							String lastModified = skyDriveFile.getUpdatedTime();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date d = sdf.parse(lastModified);
							
							long lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
							String createdTimeString = skyDriveFile.getCreatedTime();
							
							// Results have an empty full path because they come from any folder.
							// Their thumbnail URI is getThumbnailUrl for every type.
							files[i] = new FileObj(skyDriveFile.getName(), "", isDir, skyDriveFile.getSize(), lastModifiedTimeLong, isDir ? "DWR" : "-WR", false);
							files[i].setFileId(skyDriveFile.getId());
							files[i].setParentId(skyDriveFile.getParentId());
							files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);
	            			files[i].setThumbnailUri(skyDriveFile.getThumbnailUrl());
	            			
	            			if (skyDriveFile.getType().equals("photo")) {
	            				ImageObj imageObj = new ImageObj(skyDriveFile.getWidth(), skyDriveFile.getHeight());
	            				imageObj.setCameraMake(skyDriveFile.getCameraMake());
	            				imageObj.setCameraModel(skyDriveFile.getCameraModel());
	            				if (jsonArray.optJSONObject(i).optJSONObject("location") != null) {
	            					SkyDriveFile.Location location = skyDriveFile.getLocation();
	            					imageObj.setLocationAltitude(location.getAltitude());
	            					imageObj.setLocationLatitude(location.getLatitude());
	            					imageObj.setLocationLongitude(location.getLongitude());
	            				}
	            				files[i].setImage(imageObj);
	            			} else if (skyDriveFile.getType().equals("audio")) { 
	            				AudioObj audioObj = new AudioObj(skyDriveFile.getTitle(), skyDriveFile.getAlbum(), skyDriveFile.getArtist(), skyDriveFile.getDuration());
	            				files[i].setAudio(audioObj);
	            			}
	            			
							Date cd = sdf.parse(createdTimeString);
							
							long createTimeLong = (cd == null) ? 0 : cd.getTime();
							files[i].setCreateTime(createTimeLong);
		                	
		                	outMsgObj.setFileObjFiles(files);
		                }
            		}
            		// As in getFolderList, an empty page still counts as success and ends the loop
            		// with an end-page reply.
            		resultCode = 1;
            	}
            } catch (LiveOperationException e) {
            	MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
    			e.printStackTrace();
    			errCode = "LiveOperationException";
    		}catch (ParseException e) {
    			MyLog.d(TAG, "ParseException: " + e.getMessage());
    			e.printStackTrace();
    			errCode = "ParseException";
    		}catch (Exception e) {
    			MyLog.d(TAG, "Exception: " + e.getMessage());
    			e.printStackTrace();
    			errCode = "Exception";
    		} finally {
    			// Same paging rules as getFolderList: a failure ends the loop, pages are numbered
    			// from 1, and only a full page keeps it going.
    			if (resultCode != 1) hasNextPage = false;
    			offset += PAGE_SIZE;
    			pageNumber ++;
    			outMsgObj.setPageNum(pageNumber);
        		if (!hasNextPage) {
        			outMsgObj.setEndPage(true);
        		} else {
        			outMsgObj.setEndPage(false);
        		}
    			outMsgObj.setErrMsg(parseErrMsg(errCode));
    			outMsgObj.setResultCode(resultCode);
    			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES, outMsgObj);
    			msg.replyTo = replyToMessenger;
    			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
    			MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
	    		MyLog.d(TAG, "---------	page Number: " + outMsgObj.getPageNum() + " ---------", true);
	    		MyLog.d(TAG, "---------	is end page: " + outMsgObj.getEndPage() + " ---------", true);
    			mCloudStorageHandler.sendMessage(msg);
    		}
        }while (hasNextPage);
		
	}
	
	/**
	 * Search terms for searchAllMediaFile; each extension is sent as its own query.
	 */
	final static String FILE_EXT_MUSIC[] = {  
	    ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac"  
	};  
	  
	final static String FILE_EXT_IMAGE[] = {  
	    ".jpg", ".gif", ".png", ".jpeg", ".bmp"  
	};  
	  
	final static String FILE_EXT_VIDEO[] = {  
	    ".avi", ".mp4", ".mpeg" ,".mpg", ".m4v" ,".mov" ,".mkv",".vob",".vcd",".svcd",".rm",".rmvb" ,".divx",".wmv",".3gp",".3gpp",".flv"  
	};  

	/**
	 * Gathers every item matching one extension list by running a paged search per extension, in
	 * list order, and streams the results as numbered pages. Each file is also given its parent's
	 * name and stored times, fetched once per parent and cached. A failed search request stops
	 * everything after an end-page error reply. Per-file parse failures and parent-lookup failures
	 * do not.
	 */
	private void searchAllMediaFile(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCode = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 119, 4);
			return;
		}

		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();

		LiveConnectClient client = new LiveConnectClient(session);
		int searchMediaType = 0;
		try {
			// A non-numeric argument, null included, leaves the type at 0, which the switch below
			// rejects with error 5.
			searchMediaType = Integer.valueOf(msgObj.getArgument());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		final String path_msg = HOME_FOLDER + "/search?limit=" + PAGE_SIZE + "&q=";
		String path = path_msg;
		String FILE_EXT[] = null;
		// 101 picks FILE_EXT_MUSIC, 102 FILE_EXT_IMAGE and 103 FILE_EXT_VIDEO.
		switch (searchMediaType) {
		case 101:
			FILE_EXT = FILE_EXT_MUSIC;
			break;
		case 102:
			FILE_EXT = FILE_EXT_IMAGE;
			break;
		case 103:
			FILE_EXT = FILE_EXT_VIDEO;
			break;
		default:
			break;
		}
		if (FILE_EXT == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 119, 5);
			return;
		}
		int pageNumber = 0;
		boolean hasNextPage = false;
		// parent id -> {name, last modified, create time}
    	HashMap<String, Object[]> idMap = new HashMap<String, Object[]>();
    	// Once one unusable parent id has been found and its real replacement looked up, later
    	// files that report the unusable id get the real one without another lookup.
    	String realRootParentId = null;
    	String errorRootParentId = null;
		for (int j = 0; j < FILE_EXT.length; j++) {
			// path_msg ends in "&q=", so the first music extension gives
			// "me/skydrive/search?limit=200&q=.mp3". path is reset after each extension so the
			// terms do not pile up.
			path += FILE_EXT[j];
			int offset = 0;
	        do {
	        	MyLog.d(TAG, "start" + "---j: " + j);
	        	boolean hasNoData = false;
	        	hasNextPage = false;
	        	errCode = null;
	            resultCode = -1;
	            MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
	            outMsgObj.setArgument(msgObj.getArgument());
	            outMsgObj.setMsgId(msgObj.getMsgId());
            	// Counts the parent lookups made on this page; it is only logged.
            	int tempnum = 0;
	            try {
	            	String searchPathForPage = path + "&offset=" + offset;
	            	MyLog.d(TAG, "j: " + j + "; searchPathForPage: " + searchPathForPage);
	            	LiveOperation operation = client.get(searchPathForPage);
	            	JSONObject result = operation.getResult();
	            	if (result.has("error")) {
	            		JSONObject error = result.optJSONObject("error");
		                String message = error.optString("message");
		                String code = error.optString("code");
		                errCode = code;
		                MyLog.w(TAG, code + ": " + message);
	            	} else {
	            		JSONObject resultPage = result.optJSONObject("paging");
	            		JSONArray jsonArray = result.optJSONArray("data");
	            		if (jsonArray != null && jsonArray.length() == PAGE_SIZE) {
	            			hasNextPage = true;
	            		}
	            		if (jsonArray == null || jsonArray.length() <= 0) {
	            			hasNoData = true;
	            			MyLog.d(TAG, "size: " + 0);
	            		} else {
	            			MyLog.d(TAG, "size: " + jsonArray.length());
		            		SkyDriveFile skyDriveFile;
		            		FileObj[] files = new FileObj[jsonArray.length()];
			                for (int i = 0; i < jsonArray.length(); i++) {
			                	skyDriveFile = SkyDriveFile.create(jsonArray.optJSONObject(i));
			                	boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
								String lastModified = skyDriveFile.getUpdatedTime();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								long lastModifiedTimeLong = 0;
								String createdTimeString = skyDriveFile.getCreatedTime();
								long createTimeLong = 0;
								// Unlike the other listings, a bad timestamp here only leaves that
								// time at 0 instead of failing the page.
								try {
									Date d = sdf.parse(lastModified);
									lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
									Date cd = sdf.parse(createdTimeString);
									createTimeLong = (cd == null) ? 0 : cd.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}
								
								files[i] = new FileObj(skyDriveFile.getName(), "", isDir, skyDriveFile.getSize(), lastModifiedTimeLong, isDir ? "DWR" : "-WR", false);
								files[i].setFileId(skyDriveFile.getId());
								String parentId = skyDriveFile.getParentId();
								// Substitutes the real parent for an unusable one found on an
								// earlier file.
								if (parentId.equals(errorRootParentId)) {
									parentId = realRootParentId;
								}
								files[i].setParentId(parentId);
								files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);

								files[i].setMimeType(FileUtility.getMimeType(skyDriveFile.getName()));
								Log.d(TAG, "name: " + skyDriveFile.getName() + "; mimetype: " + FileUtility.getMimeType(skyDriveFile.getName()));
								
								String thumbnailUri = null;
								if (skyDriveFile.getType().equals("photo")) {
									thumbnailUri = SkyDriveFileUtility.getNormalSource(skyDriveFile);
								} else {
									thumbnailUri = skyDriveFile.getThumbnailUrl();
								}
								files[i].setThumbnailUri(thumbnailUri);
								
								if (skyDriveFile.getType().equals("photo")) {
									ImageObj imageObj = new ImageObj(skyDriveFile.getWidth(), skyDriveFile.getHeight());
									imageObj.setCameraMake(skyDriveFile.getCameraMake());
									imageObj.setCameraModel(skyDriveFile.getCameraModel());
									if (jsonArray.optJSONObject(i).optJSONObject("location") != null) {
										SkyDriveFile.Location location = skyDriveFile.getLocation();
										imageObj.setLocationAltitude(location.getAltitude());
										imageObj.setLocationLatitude(location.getLatitude());
										imageObj.setLocationLongitude(location.getLongitude());
									}
									files[i].setImage(imageObj);
								} else if (skyDriveFile.getType().equals("audio")) {
									AudioObj audioObj = new AudioObj(skyDriveFile.getTitle(), skyDriveFile.getAlbum(), skyDriveFile.getArtist(), skyDriveFile.getDuration());
									files[i].setAudio(audioObj);
								}
								
								files[i].setCreateTime(createTimeLong);
								
								// idMap lives across all pages and extensions, so each parent is
								// requested only once for the whole search.
								Object parentinfo[] = idMap.get(parentId);
								
								if (parentinfo == null) {
									tempnum++;
									try {
										operation = client.get(parentId);
										result = operation.getResult();
										if (result.has("error")) {
											MyLog.d(TAG, "error when get parent name");
											JSONObject error = result.optJSONObject("error");
											String code = error.optString("code");
											// the parent id reported for root items may be unusable; look up the real one
											if (code != null && code.equals("resource_not_found")) {
												try {
													// Re-reads the file itself and takes its parent_id.
													// If that differs from the id that failed, both ids
													// are remembered, the file is given the real parent,
													// and that parent's name is fetched and cached.
													LiveOperation operation_getInfo = client.get(files[i].getFileId());
													JSONObject result_getInfo = operation_getInfo.getResult();
													if (!result_getInfo.has("error")) {
														String newParentid = result_getInfo.optString("parent_id");
														if (!newParentid.equals(parentId)) {
															errorRootParentId = parentId;
															realRootParentId = newParentid;
															files[i].setParentId(realRootParentId);
															operation_getInfo = client.get(realRootParentId);
															result_getInfo = operation_getInfo.getResult();
															if (!result_getInfo.has("error")) {
																String parent_name = result_getInfo.optString("name");
																String parent_lastModified = skyDriveFile.getUpdatedTime();
																String parent_createdTimeString = skyDriveFile.getCreatedTime();
															
																long parent_lastModifiedTimeLong = 0;
																long parent_createdTimeLong = 0;
																try {
																	Date d = sdf.parse(parent_lastModified);
																	parent_lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
																	if (parent_createdTimeString != null) {
																		Date cd = sdf.parse(parent_createdTimeString);
																		parent_createdTimeLong = (cd == null) ? 0 : cd.getTime();
																	}
																} catch (ParseException e) {
																	e.printStackTrace();
																}
																parentinfo = new Object[] {parent_name, parent_lastModifiedTimeLong, parent_createdTimeLong};
																idMap.put(realRootParentId, parentinfo);
															}
														}
													}
												} catch (LiveOperationException e) {
													e.printStackTrace();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} else {
											String parentName = result.optString("name");
											// Only the name comes from the parent's response. The
											// cached times are read from the current file,
											// skyDriveFile, and stored under the parent's id for
											// every later child.
											String parent_lastModified = skyDriveFile.getUpdatedTime();
											String parent_createdTimeString = skyDriveFile.getCreatedTime();
										
											long parent_lastModifiedTimeLong = 0;
											long parent_createdTimeLong = 0;
											try {
												Date d = sdf.parse(parent_lastModified);
												parent_lastModifiedTimeLong = (d == null) ? 0 : d.getTime();
												if (parent_createdTimeString != null) {
													Date cd = sdf.parse(parent_createdTimeString);
													parent_createdTimeLong = (cd == null) ? 0 : cd.getTime();
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
											
											parentinfo = new Object[] {parentName, parent_lastModifiedTimeLong, parent_createdTimeLong};
											idMap.put(parentId, parentinfo);
										}
									} catch (LiveOperationException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Files whose parent lookup failed go out without parent details.
								if (parentinfo != null) {
									files[i].setParentName((String)parentinfo[0]);
									files[i].setParentLastModified((Long)parentinfo[1]);
									files[i].setParentCreateTime((Long)parentinfo[2]);
								}
			                }		                
			                outMsgObj.setFileObjFiles(files);
	            		}
	            		resultCode = 1;
	            	}
	            } catch (LiveOperationException e) {
	            	MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
	    			e.printStackTrace();
	    			resultCode = -1;
	    			errCode = "LiveOperationException";
	    		}catch (Exception e) {
	    			MyLog.d(TAG, "Exception: " + e.getMessage());
	    			e.printStackTrace();
	    			errCode = "Exception";
	    			resultCode = -1;
	    		} finally {
	        		// The end flag is set on failure, or on the final page of the last extension.
	        		// Pages of earlier extensions never end the stream.
	        		if (resultCode == -1 || (j == FILE_EXT.length - 1 && !hasNextPage)) {
	        			outMsgObj.setEndPage(true);
	        		} else {
	        			outMsgObj.setEndPage(false);
	        		}
	        		// Empty pages are dropped except for the last extension, so a run always
	        		// closes with an end-page reply. Example with music: 250 hits for ".mp3" and
	        		// none for the rest give reply 1 (200 files) and reply 2 (50 files). Reply 3
	        		// then comes for ".flac" with no files and the end flag set. Page numbers keep
	        		// counting across extensions.
	        		if (!hasNoData || j == FILE_EXT.length - 1) {
	        			MyLog.d(TAG, "TEMPNUM: " + tempnum);
	        			pageNumber++;
	        			outMsgObj.setPageNum(pageNumber);
	        			outMsgObj.setResultCode(resultCode);
	        			outMsgObj.setErrMsg(parseErrMsg(errCode));
	        			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, outMsgObj);
	        			msg.replyTo = replyToMessenger;
	        			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
	        			MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
	    	    		MyLog.d(TAG, "---------	page Number: " + outMsgObj.getPageNum() + " ---------", true);
	    	    		MyLog.d(TAG, "---------	is end page: " + outMsgObj.getEndPage() + " ---------", true);
	        			mCloudStorageHandler.sendMessage(msg);
	        		}
	        		if (resultCode == -1) {
	        			return;
	        		}
        		}
	            // Same step as PAGE_SIZE.
	            offset += 200;
	            MyLog.d(TAG, "end" + "---j: " + j);
	        }while (hasNextPage);
	        path = path_msg;
		}
	}


	/**
	 * Reads the account quota and stores total and used bytes on the request's StorageObj, then
	 * sends one reply reusing the request MsgObj. Used is total minus available: a quota of 5,000
	 * with 1,200 available stores 3,800.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 103, 4);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		try {
			LiveConnectClient client = new LiveConnectClient(session);
			LiveOperation operation = client.get("/me/skydrive/quota");
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				errCodeString = code;
				MyLog.w(TAG, code + ": " + message);
	        } else {
	    		SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
	    		MyLog.d(TAG, "Total quota : " + Formatter.formatFileSize(mContext, skyDriveFile.getQuota()) + " , Used quota : " + Formatter.formatFileSize(mContext, (skyDriveFile.getQuota() - skyDriveFile.getAvailable())));
	    		msgObj.getStorageObj().setStorageQuota(skyDriveFile.getQuota());
	    		msgObj.getStorageObj().setStorageQuotaUsed(skyDriveFile.getQuota() - skyDriveFile.getAvailable());
				resultCode = 1;
	        }
		} catch (LiveOperationException e) {
			MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		}catch (Exception e) {
			MyLog.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			errCodeString = "Exception";
		} finally {
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(errCodeString));
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
		
	}


	/**
	 * Refreshes the source and thumbnail URLs of each listed file and stamps them with an expiry,
	 * sending one reply per file. The request's own FileObj is updated and sent in each reply. On
	 * failure its URLs are cleared and its expiry set to 0.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 4);
			return;
		}
		
		// Only the file list is read; splitUrlTask normally leaves one file in it.
		FileObj[] files = msgObj.getFileObjFiles();
		if (files == null || files.length == 0) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 5);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		
		for (int i = 0, l = files.length; i < l; i++) {
			resultCode = -1;
	    	errCodeString = null;
			// A bad entry gets an error reply and is skipped, but the remaining files are still
			// processed.
			if (files[i] == null || files[i].getFileId() == null) {
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
				msgObj.setFileObjPath(files[i]);
				sendErrMsg(msgObj, replyToMessenger, 126, 5);
				continue;
			}
			
			String id = files[i].getFileId();
			// root is mapped for the request only; the FileObj keeps its id.
			if ("root".equals(id)) {
				id = HOME_FOLDER;
	        }
			String path = id;
			LiveConnectClient client = new LiveConnectClient(session);
			FileObj fileObj = files[i];
	        try {
				LiveOperation operation = client.get(path);
				JSONObject result = operation.getResult();
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					String code = error.optString("code");
					errCodeString = code;
					MyLog.w(TAG, code + ": " + message);
		        } else {
		        	SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
		        	
					fileObj.setSourceUri(skyDriveFile.getSource());
					
		        	String thumbnailUri = null;
	    			if (skyDriveFile.getType().equals("photo")) {
	    				thumbnailUri = SkyDriveFileUtility.getNormalSource(skyDriveFile);
	    			} else {
	    				thumbnailUri = skyDriveFile.getThumbnailUrl();
	    			}
	    			fileObj.setThumbnailUri(thumbnailUri);
	    			fileObj.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
	    			Log.d(TAG, "EXPIRES TIME: " + fileObj.getUrlExpiresIn());
	    			
		            resultCode = 1;
		        }
	        }catch (LiveOperationException e) {
	        	MyLog.d(TAG, "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "LiveOperationException";
			}catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
				errCodeString = "Exception";
			} finally {
				MsgObj outMsgObj = new MsgObj(msgObj.getStorageObj());
				outMsgObj.setResultCode(resultCode);
				outMsgObj.setErrMsg(parseErrMsg(errCodeString));
				// fileObj is the request's own entry, so on failure these fields are reset rather
				// than left as they came in.
				if (resultCode != 1) {
					fileObj.setThumbnailUri(null);
	    			fileObj.setSourceUri(null);
	    			fileObj.setUrlExpiresIn(0);
				}
				outMsgObj.setFileObjPath(fileObj);
				Message outMsg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI, outMsgObj);
				outMsg.replyTo = replyToMessenger;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d(TAG, "---------	errMsg: " + outMsgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(outMsg);
			}
        }
		
	}


	/**
	 * Checks whether the stored token is still accepted by sending a quota request, and reports
	 * the answer in the StorageObj flag. No error means a valid token. The code
	 * "request_token_missing" counts as a successful check with the flag set. Anything else is a
	 * failed check with the flag cleared.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyToMessenger) {
		short resultCode = -1;
		String errCodeString = null;
		
		Object tokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (tokens == null) {
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 127, 4);
			return;
		}
		
		LiveAuthClient Auth = new LiveAuthClient(mContext, CLIENT_ID);
		Auth.getSession().setScopes(Arrays.asList(SCOPES));
		Auth.getSession().setAccessToken((String)tokens[0]);
		Auth.getSession().setExpiresIn((Date)tokens[1]);
		Auth.getSession().setRefreshToken((String)tokens[2]);
		LiveConnectSession session = Auth.getSession();
		try {
			LiveConnectClient client = new LiveConnectClient(session);
			LiveOperation operation = client.get("/me/skydrive/quota");
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				errCodeString = code;
				MyLog.w(TAG, code + ": " + message);
	        }
		} catch (LiveOperationException e) {
			e.printStackTrace();
			errCodeString = "LiveOperationException";
		} catch (Exception e) {
			e.printStackTrace();
			// An exception's own message serves as the code when present. A message matching a
			// known code maps to its number, and any other message gives 999.
			errCodeString = (e.getMessage() == null) ? "Exception" : e.getMessage();
		} finally {
			if (errCodeString == null) {
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else if (errCodeString.equals("request_token_missing")) {
				// A rejected token is an answer, not a failure: result 1 and error 0, with only
				// the flag telling the caller the token was refused.
				msgObj.getStorageObj().setIsTokenInvalidate(true);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else {
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				msgObj.setErrMsg(parseErrMsg(errCodeString));
				resultCode = -1;
			}
			msgObj.setResultCode(resultCode);
			Message msg = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, msgObj);
			msg.replyTo = replyToMessenger;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(msg);
		}
		
	}
    
}
