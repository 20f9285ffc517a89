/*
 * Serves cloud-storage requests against a Dropbox account that arrive as Messages on this handler.
 * handleMessage reads the request code, wraps the request's MsgObj and reply Messenger in a small
 * CloudTask subclass and passes it to the base handler; thumbnail and URL requests that name
 * several files are first split into one task per file. Each task calls one private worker. The
 * worker resolves the account's token pair, which also sets the shared static app key fields, then
 * builds a fresh DropboxAPI session for that request alone. It runs the remote calls, turns
 * returned entries into FileObj values and posts reply Messages to the handler given at
 * construction. Dropbox failures are caught and reported as a result code of -1 plus a numeric
 * error value.
 */
package com.teltario.service.cloudstorage.dropBox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CloudHandler and passes the given looper to its constructor. The instance is kept in a
 * static field, so every getInstance call after the first returns the same object.
 */
public class DropBoxService extends CloudHandler {
	private static final String TAG = "DropBoxService";

	/**
	 * Receives every reply Message built in this class, whether success, progress or error. The
	 * request's reply Messenger is copied into each reply's replyTo field.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Holds the only instance; it is set by the first getInstance call and never cleared in this
	 * class.
	 */
	private static DropBoxService mDropBoxService;
	/**
	 * Used to read the app key resources in createDropBoxTokenPair and to format quota sizes for
	 * the log in getStorageUsage.
	 */
	private Context mContext;

    /**
     * Largest number of FileObj entries put into one reply by the folder listing and search
     * workers. Longer result lists go out as consecutive pages, each with its own page number and
     * end-page flag.
     */
    private final int PAGE_SIZE = 500;	
	
	/**
	 * Mutable and shared by all requests. createDropBoxTokenPair overwrites both fields according
	 * to the type of the account object. Each worker reads them just after that call to build its
	 * AppKeyPair, so the token call must come first.
	 */
	public static String APP_KEY = "DROPBOX_APP_KEY_PLACEHOLDER";
	public static String APP_SECRET = "DROPBOX_APP_SECRET_PLACEHOLDER";

	/**
	 * Passed to every AndroidAuthSession built by the workers, so all sessions use the same access
	 * type.
	 */
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * Added to the current time in getFileUri to stamp each returned link with its expiry moment.
     */
    private final long EXPIRES_TIME = 12600000L; //get url expires time(210 mins)
		
	/**
	 * Creates the instance on the first call only. Once an instance exists, the context, handler
	 * and looper passed to later calls are ignored and the stored instance is returned unchanged.
	 */
	public static DropBoxService getInstance(Context context, Handler handler,
			Looper looper) {
		if (mDropBoxService != null) {
			return mDropBoxService;
		}
		mDropBoxService = new DropBoxService(context, handler, looper);

		return mDropBoxService;
	}

	/**
	 * Private so that instances come only from getInstance. Stores the reply handler and context
	 * and sets the cloud type on the base handler.
	 */
	private DropBoxService(Context context, Handler handler, Looper looper) {
		super(looper);
		mCloudStorageHandler = handler;
		mContext = context;
		this.setCloudType(3);
		
	}

	/**
	 * Background wrapper for folder listings. The CloudTask constructor stores the MsgObj and
	 * reply Messenger, and doInBackground hands both to getFolderList. onPostExecute only logs and
	 * then defers to CloudTask. The other task classes below follow the same shape, each with a
	 * different worker.
	 */
	private class GetFolderAsyncTask extends CloudTask{
		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.getFolderList(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Same wrapper shape as the folder task, but it runs getFileInfo for a single path.
	 */
	private class GetFileInfoAsyncTask extends CloudTask{
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.getFileInfo(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getFileThumbnail for the one file in its MsgObj, unless CloudTask reports that it
	 * duplicates another task.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask{
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			// When CloudTask marks this task as a duplicate, the request is answered at once with
			// error value 8 under reply code 107, without contacting the server.
			if(getIsDuplicateTask()){
				DropBoxService.this.sendErrMsg(msgObj, replyToMessenger, 107, 8);
			}else{
				DropBoxService.this.getFileThumbnail(msgObj, replyToMessenger);
			}
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs copyFilesUpdateToRemote. That worker may post several progress replies before its final
	 * one.
	 */
	private class CopyUpdateAsyncTask extends CloudTask{
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.copyFilesUpdateToRemote(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs createFolder for the first entry of the request's files array.
	 */
	private class CreateFolderAsyncTask extends CloudTask{
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.createFolder(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs deleteFiles, which deletes the listed paths one after another.
	 */
	private class DeleteFilesAsyncTask extends CloudTask{
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.deleteFiles(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs renameFile. That worker renames by moving the path object to the first entry of the
	 * files array.
	 */
	private class RenameFileAsyncTask extends CloudTask{
		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.renameFile(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs searchFile. That worker may post its results as several pages.
	 */
	private class SearchFileAsyncTask extends CloudTask{
		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.searchFile(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs searchAllMediaFile. That worker searches once per file extension and pages the results.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask{
		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.searchAllMediaFile(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getStorageUsage, which writes quota figures onto the request's storage object.
	 */
	private class GetStorageUsageAsyncTask extends CloudTask{
		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.getStorageUsage(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getFileUri. splitUrlTask has usually already cut the request down to a single file.
	 */
	private class GetFileUriAsyncTask extends CloudTask {
		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetFileUriAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.getFileUri(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetFileUriAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Runs getIsTokenInvalidate, which checks whether the stored token is still accepted.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask{
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger){
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... msgs) {
			MyLog.d(TAG, TAG+" : start GetIsTokenInvalidateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			DropBoxService.this.getIsTokenInvalidate(msgObj, replyToMessenger);
			return null;
		}	
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, TAG+" : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Dispatches on msg.what. Each known request code builds its task from msg.obj, which must be
	 * a MsgObj, and from msg.replyTo, then calls addCommonTask. Codes 9 and 26 go instead through
	 * splitTask and splitUrlTask, so that multi-file requests become per-file tasks queued through
	 * addThumbnailTask and addUrlTask.
	 */
	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) 
		{
			case 6:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_FOLDER_LIST", true);
	        	
	        	GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(getFolderAsyncTask);
	        	break;
			case 8:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_FILE_INFO", true);
	        	
	        	GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(getFileInfoAsyncTask);
	        	break;
			case 9:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_FILE_THUMBNAIL", true);

	        	// Thumbnail requests may name one file or many, so splitting happens before
	        	// anything is queued.
	        	splitTask(msg.obj, msg.replyTo);
	        	break;
			case 12:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
	        	
	        	CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(copyUpdateAsyncTask);
	        	break;
			case 14:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_CREATE_FOLDER", true);
	        	
	        	CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(createFolderAsyncTask);
	        	break;
			case 15:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_DELETE_FILES", true);
	        	
	        	DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(deleteFilesAsyncTask);
	        	break;
			case 16:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_RENAME_FILE", true);
	        	
	        	RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(renameFileAsyncTask);
	        	break;
			case 17:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_STORAGE_USAGE", true);
	        	
	        	GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(getStorageUsageAsyncTask);
	        	break;
			case 18:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_SEARCH_FILES", true);
	        	
	        	SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(searchFileAsyncTask);
	        	break;
			case 24:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
	        	
	        	SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(searchAllMediaFileAsyncTask);
	        	break;
	        case 26:
	        	MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_URI", true);
	        	
	        	// URL requests are split the same way, but only the files array is read.
	        	splitUrlTask(msg.obj, msg.replyTo);
	        	break;
			case 30:
	        	MyLog.d(TAG, TAG+" : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
	        	
	        	GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj)msg.obj, msg.replyTo);
	        	addCommonTask(getIsTokenInvalidateAsyncTask);
	        	break;
			// Unknown request codes are left to CloudHandler.handleMessage.
			default:
				super.handleMessage(msg);
	    }
	}
	
	/**
	 * A request names its files either through the single path object or through the files array;
	 * the path object wins when both are set. One file keeps the original MsgObj in a single task.
	 * Several files become one task each, and they are queued together as a list through
	 * addThumbnailTask, so each thumbnail gets its own reply.
	 */
	private void splitTask(Object object, Messenger replyToMessenger) {
		MsgObj msgObj = (MsgObj)object;
		FileObj taskFile = msgObj.getFileObjPath();
		FileObj[] taskFiles = null;
		
		if(null != taskFile){
			taskFiles = new FileObj[1];
			taskFiles[0] = taskFile;
		}else{
			taskFiles = msgObj.getFileObjFiles();
		}
		
		// An empty or missing file list is answered immediately with error 5, and no task is
		// queued.
		if(null==taskFiles || 0==taskFiles.length){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------	errMsg: " + 5 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 107, 5);
			return;
		}
		
		if (1 == taskFiles.length) {
			GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyToMessenger);
			addThumbnailTask(getFileThumbnailAsyncTask);
		}
		else {
			// Each per-file MsgObj copies the storage object, the argument (the thumbnail size
			// name), the message id and the thumbnail type. Every per-file reply therefore carries
			// the same message id as the original request.
			List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();
			MsgObj curMsgObj;

			for (int i = 0; i < taskFiles.length; i++) {
				curMsgObj = new MsgObj(msgObj.getStorageObj());
				curMsgObj.setArgument(msgObj.getArgument());
				// This branch runs only when the path object was null, because a non-null path
				// gives a list of length one. So the files array is indexed directly here.
				curMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
				curMsgObj.setMsgId(msgObj.getMsgId());
				curMsgObj.setThumbnailType(msgObj.getThumbnailType());
				
				GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(curMsgObj, replyToMessenger);
				tasklistCloudTasks.add(getFileThumbnailAsyncTask);
			}
			addThumbnailTask(tasklistCloudTasks);
		}
	}
	
	/**
	 * Only the files array matters here, because getFileUri reads nothing else. With two or more
	 * files, each one becomes its own MsgObj holding a one-element array, and is passed to
	 * addUrlTask on its own rather than as a list.
	 */
	private void splitUrlTask(Object object, Messenger replyToMessenger) {
		MsgObj msgObj = (MsgObj)object;
		FileObj[] taskFiles = msgObj.getFileObjFiles();
		
		if (null == taskFiles || 0 == taskFiles.length) {
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 5);
			return;
		}
		
		if (1 == taskFiles.length) {
			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, replyToMessenger);
			
			addUrlTask(getFileUriAsyncTask);
    	}
		else {
			MsgObj curMsgObj;
			
			for (int i = 0; i < taskFiles.length; i++) {
				curMsgObj = new MsgObj(msgObj.getStorageObj());
				curMsgObj.setArgument(msgObj.getArgument());
				// Wrapping the single file in a new one-element array keeps getFileUri's loop
				// unchanged for split tasks.
				curMsgObj.setFileObjFiles(new FileObj[] { msgObj.getFileObjFiles()[i] });
				curMsgObj.setMsgId(msgObj.getMsgId());
				
				GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(curMsgObj, replyToMessenger);
				
				addUrlTask(getFileUriAsyncTask);
			}
    	}
	}
	
	/**
	 * Turns the account object into a two-element key and secret array. As a side effect it also
	 * chooses the app key pair that the following session will use. A null account yields null,
	 * and every caller answers that with error 4.
	 */
	private String[] createDropBoxTokenPair(Object accountMsg){
		String[] tokenPair = null;
		
		if(null == accountMsg){
			return tokenPair;
		}
		// A JSON account string uses the app keys from resources, a TokenPair uses the built-in ones
		if(accountMsg instanceof String){
			try {
				// Missing token fields leave their slot null instead of failing. Only text that
				// JSONObject cannot parse makes the method return null; in that case APP_KEY and
				// APP_SECRET keep their previous values.
				JSONObject tokenJson = new JSONObject((String)accountMsg);
				
				String tokenKey = null;
				String tokenSecret = null;
				
				if (tokenJson.has("ASUS_DROPBOX_TOKEN_KEY")) {
					tokenKey = (String) tokenJson.get("ASUS_DROPBOX_TOKEN_KEY");
				}
				if (tokenJson.has("ASUS_DROPBOX_TOKEN_SECRET")) {
					tokenSecret = (String) tokenJson.get("ASUS_DROPBOX_TOKEN_SECRET");
				}
				tokenPair = new String[2];
				tokenPair[0] = tokenKey;
				tokenPair[1] = tokenSecret;
				
				// The app key pair for JSON accounts comes from string resources through the
				// stored context, so it can differ between builds without touching this code.
				APP_KEY = mContext.getString(R.string.dropbox_app_key);
				APP_SECRET = mContext.getString(R.string.dropbox_app_secret);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.d(TAG, "key null");
			}
		}else{
			// Any account object that is not a String must be a TokenPair. Its public key and
			// secret fields fill the array.
			TokenPair token =(TokenPair)accountMsg; 
			tokenPair = new String[2];
			tokenPair[0] = token.key;
			tokenPair[1] = token.secret;
			
			APP_KEY = "DROPBOX_ALT_APP_KEY_PLACEHOLDER";
			APP_SECRET = "DROPBOX_ALT_APP_SECRET_PLACEHOLDER";
		}
		return tokenPair;
	}
	
	/**
	 * Maps the HTTP status carried by a DropboxServerException to this module's error values. 400
	 * and 403 share one value, and 500, 502 and 503 share another. Any status not listed, for
	 * example 409, falls to 999. A 507 reply, for instance, becomes 3.
	 */
	private int parseErrMsg(int errCode){
		int errMsg;
		
		switch (errCode) {
			case 400:
				errMsg = 5;
				break;
			case 401:
				errMsg = 2;
				break;
			case 403:
				errMsg = 5;
				break;
			case 404:
				errMsg = 201;
				break;
			case 405:
				errMsg = 202;
				break;
			case 406:
				errMsg = 203;
				break;
			case 415:
				errMsg = 204;
				break;
			case 500:
			case 502:
			case 503:
				errMsg = 205;
				break;
			case 507:
				errMsg = 3;
				break;
			default:
				errMsg = 999;
				break;
		}
		
		return errMsg;
	}
	
	/**
	 * Marks the given MsgObj as failed, with result -1 and the given error value, and posts it
	 * under the given what code. Message.obtain holds the same MsgObj object, so the caller's
	 * request object is what travels in the reply.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyToMessenger, int what, int errMsg){
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);

		Message reMessage = Message.obtain(null, what, msgObj);
		reMessage.replyTo = replyToMessenger;
		mCloudStorageHandler.sendMessage(reMessage);
	}
	
	/**
	 * Lists the children of the folder named by the path object. One metadata call fetches the
	 * whole listing, and the entries are then sent in pages of at most PAGE_SIZE. An empty folder
	 * or any failure ends in a single fallback reply built from the request's own MsgObj.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyToMessenger) {
		
		// Each worker starts with the same steps. It resolves tokens, which also picks APP_KEY and
		// APP_SECRET, and answers error 4 if there are none. It then builds a session and API
		// client used only for this request.
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 104, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		// Stays -1 until the remote call succeeds. The fallback reply at the end reports whatever
		// value it holds at that point.
		short resultCode = -1;

		FileObj fileObject = msgObj.getFileObjPath();
		if(null == fileObject){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 104, 5);
			return;
		}
		
    	// Paging state: offset is the index of the first entry of the next page, and pageNum
    	// counts the pages already sent, starting at 1.
    	boolean isEndPage = false;
        int pageNum = 0;
        int offset = 0;
        
		String path = fileObject.getFullPath();
		if(null == path){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 104, 5);
			return;
		}
		
		try {
			// Calling metadata with list set to true returns the folder's own entry, whose
			// contents field holds the child entries.
			Entry entryList = api.metadata(path, 0, null, true, null);
			List<Entry> fileList = entryList.contents;
			resultCode = 1;
			
			// A null or empty contents list skips paging entirely. Control then reaches the
			// fallback reply with result 1, page 1 and the end flag set.
			if(fileList!=null && fileList.size() > 0){
	            MyLog.d(TAG, "total size: " + fileList.size());
	            do{
		            MyLog.d(TAG, "offset: " + offset);
	            	MsgObj curMsgObj = new MsgObj(msgObj.getStorageObj());
	            	
	            	curMsgObj.setFileObjPath(msgObj.getFileObjPath());
		            curMsgObj.setMsgId(msgObj.getMsgId());
		            
		            // The page size is the smaller of PAGE_SIZE and the entries still left. With
		            // 1,234 entries the pages hold 500, 500 and 234.
		            int pageSize = (fileList.size() - offset) > PAGE_SIZE ? PAGE_SIZE : (fileList.size() - offset);
		            MyLog.d(TAG, "page size: " + pageSize);
		            FileObj[] files = new FileObj[pageSize];

					for (int i = 0; i < pageSize; i++) {
						Entry file = fileList.get(i+offset);
						
						boolean isFolder =  file.isDir;
						
						// Dates come as Dropbox date strings and are converted to epoch
						// milliseconds with RESTUtility.parseDate. A missing date stays 0.
						long lastModified = 0;
						if(file.modified != null){
							lastModified = RESTUtility.parseDate(file.modified).getTime();
						}
						
						// Creation time is taken from clientMtime for files only. Folders always
						// report 0.
						long createdTime = 0;
						if(!isFolder){
							if(file.clientMtime != null){
								createdTime = RESTUtility.parseDate(file.clientMtime).getTime();
							}
						}
						// The permission string is "DWR" for folders and "-WR" for files. The last
						// constructor argument is always false here.
						files[i] = new FileObj(file.fileName(), file.parentPath(), file.isDir,
									file.bytes, lastModified, isFolder ? "DWR" : "-WR", false);
						files[i].setHasThumbnail(file.thumbExists);
						files[i].setCreateTime(createdTime);
						files[i].setParentId(file.parentPath());
						
						// The full path doubles as the file id, and the parent path as the parent
						// id, so later requests can address entries by path.
						files[i].setFileId(files[i].getFullPath());
						files[i].setMimeType(file.mimeType);
	                }
					
		            // The end flag is set once offset reaches or passes the list size. For 1,234
		            // entries, offset becomes 1,500 after the third page, 1,234 - 1,500 is not
		            // above zero, so page 3 is the end page. Exactly 500 entries give a single end
		            // page.
		            offset = offset + PAGE_SIZE;
		            pageNum++;
		            curMsgObj.setPageNum(pageNum);
		            isEndPage = (fileList.size() - offset) > 0 ? false : true;
		            curMsgObj.setEndPage(isEndPage);
		    		
		    		curMsgObj.setFileObjFiles(files);
		    		curMsgObj.setResultCode(resultCode);
		    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, curMsgObj);
		    		reMessage.replyTo = replyToMessenger;
		    		
		    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
		    		MyLog.d(TAG, "---------	errMsg: " +curMsgObj.getErrMsg() + " ---------", true);
		    		MyLog.d(TAG, "---------	page Number: " + curMsgObj.getPageNum() + " ---------", true);
		    		MyLog.d(TAG, "---------	is end page: " + curMsgObj.getEndPage() + " ---------", true);
		    		mCloudStorageHandler.sendMessage(reMessage);
	            }while(!isEndPage);
	            // Returns so that a successful paged listing does not also send the fallback
	            // reply.
	            return;
			}
		} catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
			// A server status is mapped by parseErrMsg. The other catches below store fixed
			// values: 208 for an unlinked session, 206 for an I/O failure and 999 for anything
			// else. The same pattern repeats in every worker.
			msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
			msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
			msgObj.setErrMsg(999);
		}
		// Reached for an empty folder or after an exception. The page number continues from the
		// pages already sent. If parsing fails while page 2 is being built, page 1 has already
		// gone out and this reply is numbered 2, carries the end flag, and has result 1 because
		// the metadata call itself succeeded.
		pageNum++;
		msgObj.setResultCode(resultCode);
		msgObj.setPageNum(pageNum);
		isEndPage = true;
		msgObj.setEndPage(isEndPage);
        
        Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, msgObj);
        reMessage.replyTo = replyToMessenger;
        
		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
		MyLog.d(TAG, "---------	errMsg: " +msgObj.getErrMsg() + " ---------", true);
		MyLog.d(TAG, "---------	page Number: " + msgObj.getPageNum() + " ---------", true);
		MyLog.d(TAG, "---------	is end page: " + msgObj.getEndPage() + " ---------", true);
        mCloudStorageHandler.sendMessage(reMessage);
	}
	
	/**
	 * Fetches metadata for one path and replies once with a filled FileObj put in the path slot.
	 * The finally block sends the reply on every route past the input checks.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyToMessenger){		
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 106, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
		FileObj fileObject = msgObj.getFileObjPath();
		if(null == fileObject){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 106, 5);
	        return;
		}
		
		String path = fileObject.getFullPath();
		if(null == path){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 106, 5);
			return;
		}
		FileObj resultObj =null;
		try {
			// Calling metadata with list set to false returns only the entry itself, not its
			// children.
			Entry entryList = api.metadata(path, 1, null, false, null);
			// A null entry leaves result -1 with no error value set, and the original path object
			// stays in the reply.
			if(entryList!=null){
				resultCode = 1;
				
				boolean isFolder =  entryList.isDir;
				
				long lastModified = 0;
				if(entryList.modified != null){
					lastModified = RESTUtility.parseDate(entryList.modified).getTime();
				}
				
				long createdTime = 0;
				if(!isFolder){
					if(entryList.clientMtime != null){
						createdTime = RESTUtility.parseDate(entryList.clientMtime).getTime();
					}
				}
				
				resultObj = new FileObj(entryList.fileName(), entryList.parentPath(), entryList.isDir,
						entryList.bytes, lastModified, isFolder ? "DWR" : "-WR", false);
				resultObj.setHasThumbnail(entryList.thumbExists);
				resultObj.setCreateTime(createdTime);
				resultObj.setParentId(entryList.parentPath());
				
				resultObj.setFileId(resultObj.getFullPath());
				
				// The parent name is the last folder name in the parent path. Root maps to "/".
				String parentPath = entryList.parentPath();
				if(null != parentPath){
					if(parentPath.equals("/")){
						resultObj.setParentName("/");
					}else{
						// The split keeps empty trailing pieces because of the -1 limit, and the
						// code expects the parent path to end with "/". For "/Photos/Trips/" the
						// split gives ["", "Photos", "Trips", ""], so index length-2 picks
						// "Trips".
						String[] tmpPath = parentPath.split("/", -1);
						if(null==tmpPath || tmpPath.length==0){
							resultObj.setParentName(null);
						}else{
							resultObj.setParentName(tmpPath[tmpPath.length-2]);
						}
					}
				}
				
	    		// The fetched details replace the path object in the same MsgObj, so the reply
	    		// carries the server's view of the file.
	    		msgObj.setFileObjPath(resultObj);
				
			}
		} catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
			msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
			msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
			msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
			msgObj.setErrMsg(999);
		}finally{
			msgObj.setResultCode(resultCode);
			Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO, msgObj);
			reMessage.replyTo = replyToMessenger;
			
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}

	/**
	 * Downloads one JPEG thumbnail per file named in the request and decodes it to a Bitmap. Each
	 * valid file gets its own reply in a fresh MsgObj. An invalid entry is answered through the
	 * original MsgObj with error 5, and the loop then moves on to the next file.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyToMessenger){
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 107, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;

        // The argument names the thumbnail size. An argument that is null, of length one or less,
        // or not one of the listed names keeps the ICON_64x64 default.
        String thumbailSize = msgObj.getArgument();
        
        ThumbSize size = ThumbSize.ICON_64x64;
        
        if(thumbailSize != null && thumbailSize.length() > 1){
            if(thumbailSize.equals("BESTFIT_1024x768"))
            	size = ThumbSize.BESTFIT_1024x768;
            else if(thumbailSize.equals("BESTFIT_320x240"))
            	size = ThumbSize.BESTFIT_320x240;
            else if(thumbailSize.equals("BESTFIT_480x320"))
            	size = ThumbSize.BESTFIT_480x320;
            else if(thumbailSize.equals("BESTFIT_640x480"))
            	size = ThumbSize.BESTFIT_640x480;
            else if(thumbailSize.equals("BESTFIT_960x640"))
            	size = ThumbSize.BESTFIT_960x640;
            else if(thumbailSize.equals("ICON_128x128"))
            	size = ThumbSize.ICON_128x128;
            else if(thumbailSize.equals("ICON_256x256"))
            	size = ThumbSize.ICON_256x256;
            else if(thumbailSize.equals("ICON_32x32"))
            	size = ThumbSize.ICON_32x32;
            else if(thumbailSize.equals("ICON_64x64"))
            	size = ThumbSize.ICON_64x64;
        }
        
		FileObj fileObject = msgObj.getFileObjPath();
		FileObj[] taskFiles = null;	
		// Files are chosen the same way as in splitTask: the path object wins, otherwise the files
		// array is used. After splitting, a task normally holds exactly one file.
		if (null != fileObject) {
			taskFiles = new FileObj[1];
			taskFiles[0] = fileObject;
		} else {
			taskFiles = msgObj.getFileObjFiles();
		}
		
		if(null == taskFiles || 0==taskFiles.length ){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 107, 5);
			return;
		}
		
		int l = taskFiles.length;
		Bitmap bitmap;
		MsgObj curMsgObj;
		
		for (int i = 0; i < l; i++) {
			// Reset for every file, so the outcome of one file does not carry over to the next.
			resultCode = -1;
			if(null == taskFiles[i]  || null==taskFiles[i].getFullPath()){
	    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
	    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
	    		// The invalid entry, which may be null, is placed in the original MsgObj before
	    		// the error is sent, so the receiver can tell which file failed.
	    		msgObj.setFileObjPath(taskFiles[i]);
				sendErrMsg(msgObj, replyToMessenger, 107, 5);
				continue;
			}
			
			// Ids and the thumbnail are set on the object returned by FileObj.clone, not on the
			// request's own entry.
			FileObj fileObj = FileObj.clone(taskFiles[i]);
			fileObj.setFileId(fileObj.getFullPath());
			fileObj.setParentId(fileObj.getFileParentPath());
			
			String path = fileObj.getFullPath();
			// A new MsgObj per file carries the argument, message id and thumbnail type, so each
			// reply stands on its own.
			curMsgObj = new MsgObj(msgObj.getStorageObj());
			curMsgObj.setArgument(msgObj.getArgument());
			curMsgObj.setMsgId(msgObj.getMsgId());
			curMsgObj.setThumbnailType(msgObj.getThumbnailType());
			
			try {
				// The thumbnail is first downloaded fully into memory. Its bytes are then wrapped
				// in a stream for BitmapFactory.decodeStream.
				OutputStream fos = new ByteArrayOutputStream();
				api.getThumbnail(path, fos, size, ThumbFormat.JPEG, null);
				InputStream is = new ByteArrayInputStream(((ByteArrayOutputStream)fos).toByteArray());
				
				bitmap = BitmapFactory.decodeStream(is);
				    
				// A null bitmap still counts as success with result 1; the FileObj is simply sent
				// without a thumbnail.
				if(bitmap != null){
					MyLog.d(TAG, fileObj.getFileName() + " - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight());
					fileObj.setThumbnail(bitmap);
				}else{
					MyLog.d(TAG, "bitmap is null");
				}
				resultCode = 1;
			} catch (DropboxServerException e){
				// Server Error
				e.printStackTrace();
	    		curMsgObj.setErrMsg(parseErrMsg(e.error));
			} catch (DropboxUnlinkedException e){
				//Token expire
				e.printStackTrace();
	    		curMsgObj.setErrMsg(208);
			} catch (DropboxIOException e) {
				//Network Error
				e.printStackTrace();
				curMsgObj.setErrMsg(206);
			}
			catch (DropboxException e){
				//Other exception
				e.printStackTrace();
	    		curMsgObj.setErrMsg(999);
			}catch(Exception e){
				//Other exception
				MyLog.d(TAG,"Exception: " + e.toString());
	    		curMsgObj.setErrMsg(999);
			} finally{
				// Every file that passed the path check gets exactly one reply, success or
				// failure, carrying its FileObj and the result code.
				curMsgObj.setFileObjPath(fileObj);
				curMsgObj.setResultCode(resultCode);
				Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL, curMsgObj);
				reMessage.replyTo = replyToMessenger;
				
				MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
	    		MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reMessage);
			}
		}
	}
	
	/**
	 * Copies or moves every file in the files array into the folder named by the path object, one
	 * remote call per file. A progress reply with result 2 follows each completed file, and a
	 * final reply on the original MsgObj reports 1 or -1.
	 */
	private void copyFilesUpdateToRemote(MsgObj msgObj, Messenger replyToMessenger) {
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 110, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
		FileObj[] copyFileObj = msgObj.getFileObjFiles();
		FileObj targetfile = msgObj.getFileObjPath();
		// The target folder and at least one source file are required; otherwise error 5 is sent
		// and nothing is transferred.
		if(null == targetfile  || null == copyFileObj || 0==copyFileObj.length){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 110, 5);
			return;
		}

		String targetFolder = targetfile.getFullPath();
		// Only the first file's parent path is read. Its length is stripped from every source
		// path, so all sources are expected to sit under that same parent.
		String srcDst = copyFileObj[0].getFileParentPath();
		if(null == targetFolder || null == srcDst){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
    		sendErrMsg(msgObj, replyToMessenger, 110, 5);
			return;
		}
		String copyFilePath;
		MsgObj curMsgObj;
		Message reMessage;
		try {

			for (int i = 0; i < copyFileObj.length; i++) {
				curMsgObj = new MsgObj(msgObj.getStorageObj());
				curMsgObj.setArgument(msgObj.getArgument());
				curMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
				curMsgObj.setFileObjPath(msgObj.getFileObjPath());
				curMsgObj.setMsgId(msgObj.getMsgId());

				// The destination is the target folder, a slash, and the source path with the
				// parent prefix removed. With parent "/A/", source "/A/b.txt" and target "/T", the
				// destination is "/T/b.txt".
				copyFilePath = copyFileObj[i].getFullPath();
				// argument "0" means copy, anything else means move
				if(msgObj.getArgument().equals("0")){
					api.copy(copyFilePath, targetFolder + "/" + copyFilePath.substring(srcDst.length()));
				}else{
					api.move(copyFilePath, targetFolder + "/" + copyFilePath.substring(srcDst.length()));
				}
				
				// Result 2 marks a progress reply. Only the final reply below carries 1 or -1.
				curMsgObj.setResultCode(2);
				// Progress is the count done so far over the total. Three files give 1/3, 2/3 and
				// 3/3 in that order.
				curMsgObj.setCopyProgress((i+1), copyFileObj.length);

				reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, curMsgObj);
				
				reMessage.replyTo = replyToMessenger;
				
				MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
	    		MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);
	    		MyLog.d(TAG, "---------	update copy progress ---------", true);	
				MyLog.d(TAG, "---------	copy size: " + curMsgObj.getCopySize() + " total size: " + curMsgObj.getCopyTotalSize() + " ---------", true);
				mCloudStorageHandler.sendMessage(reMessage);
			}
			// Reached only after every file succeeded. An exception stops the loop, and files
			// already handled stay copied or moved on the server.
			resultCode = 1;
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		} finally {
			// The final reply always follows the progress replies and uses the request's original
			// MsgObj, so it includes the full file list and the target folder.
			msgObj.setResultCode(resultCode);

			reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);
			
			reMessage.replyTo = replyToMessenger;
			
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
    		MyLog.d(TAG, "---------	copy finishes ---------", true);		
			
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}
	
	/**
	 * Creates the folder at the full path of the first entry in the files array and replies once.
	 * On success the files array is replaced by a FileObj built from the server's entry. That
	 * FileObj gets no create time or ids, unlike the listing workers.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyToMessenger) {
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
		FileObj[] newFileObj = msgObj.getFileObjFiles();
		// Only the first element is checked and used; any further entries in the array are
		// ignored.
		if(null == newFileObj || 0==newFileObj.length || null==newFileObj[0]){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 5);
			return;
		}
		
		String path = newFileObj[0].getFullPath();
		if(null == path){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    		MyLog.d(TAG, "---------	errMsg: " + 5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 111, 5);
			return;
		}

		try {
			Entry entryList = api.createFolder(path);
			if(entryList!=null){
				resultCode = 1;
				
				boolean isFolder =  entryList.isDir;
				
				long lastModified = 0;
				if(entryList.modified != null){
					lastModified = RESTUtility.parseDate(entryList.modified).getTime();
				}

				FileObj newFileObject  = new FileObj(entryList.fileName(), entryList.parentPath(), entryList.isDir,
						entryList.bytes, lastModified, isFolder ? "DWR" : "-WR", false);
				newFileObject.setHasThumbnail(entryList.thumbExists);
				
	            msgObj.setFileObjFiles(new FileObj[]{newFileObject});
			}
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		} finally{
			msgObj.setResultCode(resultCode);

			Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
			
			reMessage.replyTo = replyToMessenger;
			
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}
	
	/**
	 * Deletes each listed path in array order and then sends one reply. Any remote failure stops
	 * the loop, and deletions already done stay done.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyToMessenger) {
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 112, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
		FileObj[] deleteFileObj = msgObj.getFileObjFiles();
		if(null==deleteFileObj || 0==deleteFileObj.length){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 112, 5);
			return;
		}
		try{
			for (FileObj deleteFile : deleteFileObj) {
				// A null entry or an entry without a path ends the request with error 5, and no
				// final reply follows. For [a, null, c], a is deleted, the error is sent, and c is
				// never touched.
				if(null == deleteFile || null==deleteFile.getFullPath()){
		    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
					sendErrMsg(msgObj, replyToMessenger, 112, 5);
					return;
				}
				String path = deleteFile.getFullPath();
				MyLog.d(TAG, "delete file : " + path);
				api.delete(path);
			}
			// Set only when every delete returned normally.
			resultCode = 1;
		}catch (DropboxServerException e){	
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);	
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		}
		// No finally block is needed here, because the last catch takes any Exception and control
		// always reaches this reply.
		msgObj.setResultCode(resultCode);

		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
		
		reMessage.replyTo = replyToMessenger;
		
		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
		mCloudStorageHandler.sendMessage(reMessage);
	}
	
	/**
	 * Renames by moving the path object's full path to the full path of the first entry in the
	 * files array. On success the files array is replaced by a FileObj describing the moved entry.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyToMessenger) {
		
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
		FileObj renameFile = msgObj.getFileObjPath();
		FileObj[] newFileObj = msgObj.getFileObjFiles();
		if(null==renameFile || null==newFileObj || 0==newFileObj.length || null==newFileObj[0]){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 5);
			return;
		}
		
		String newPath = newFileObj[0].getFullPath();
		String renameFilePath = renameFile.getFullPath();
		if(null==newPath || null==renameFilePath){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 113, 5);
			return;
		}

		try {
			MyLog.d(TAG, "rename : " + renameFilePath + " - > " + newPath);
			Entry entryList = api.move(renameFilePath, newPath);
			// Success requires the returned entry's path to equal the requested path exactly as a
			// string. Any difference leaves result -1 with no error value set.
			if(entryList.path.equals(newPath)){
				
				resultCode = 1;
				
				boolean isFolder =  entryList.isDir;
				
				long lastModified = 0;
				if(entryList.modified != null){
					lastModified = RESTUtility.parseDate(entryList.modified).getTime();
				}
				
				long createdTime = 0;
				if(!isFolder){
					if(entryList.clientMtime != null){
						createdTime = RESTUtility.parseDate(entryList.clientMtime).getTime();
					}
				}
				
				FileObj newFileObject  = new FileObj(entryList.fileName(), entryList.parentPath(), entryList.isDir,
						entryList.bytes, lastModified, isFolder ? "DWR" : "-WR", false);
				newFileObject.setHasThumbnail(entryList.thumbExists);
				newFileObject.setCreateTime(createdTime);				
				
				msgObj.setFileObjFiles(new FileObj[]{newFileObject});
			}
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		} finally{
			msgObj.setResultCode(resultCode);
			
			Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
			
			reMessage.replyTo = replyToMessenger;
			
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}
	
	/**
	 * Searches under the path object's folder for the argument text and pages the matches like
	 * getFolderList does. The finally block sends an extra end-page reply only when nothing
	 * matched or when an error left the result at -1.
	 */
	private void searchFile(MsgObj msgObj, Messenger replyToMessenger) {
		
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 115, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
    	boolean isEndPage = false;
    	boolean hasNoData = false;
        int pageNum = 0;
        int offset = 0;

		FileObj fileObject = msgObj.getFileObjPath();
		if(null == fileObject){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 115, 5);
			return;
		}
		String path = fileObject.getFullPath();
		String searchPattern = msgObj.getArgument();
		if(null == path || null == searchPattern){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 115, 5);
			return;
		}

		try {
			// The limit is Integer.MAX_VALUE, so the page count depends only on how many entries
			// the server returns. Deleted files are not included.
			List<Entry> fileList = api.search(path, searchPattern, Integer.MAX_VALUE, false);
			if(fileList.size() > 0){
				resultCode = -1;
				do{
		            MyLog.d(TAG, "offset: " + offset);
		            // Set back to -1 at the start of each page. An exception while that page is
		            // built then makes the finally block send an end-page error reply.
		            resultCode = -1;
		            
	            	MsgObj curMsgObj = new MsgObj(msgObj.getStorageObj());		            
		            curMsgObj.setArgument(msgObj.getArgument());
		            curMsgObj.setFileObjPath(msgObj.getFileObjPath());
		            curMsgObj.setMsgId(msgObj.getMsgId());
		            
		    		int pageSize = (fileList.size() - offset) > PAGE_SIZE ? PAGE_SIZE : (fileList.size() - offset);
		            MyLog.d(TAG, "page size: " + pageSize);
		    		FileObj[] files = new FileObj[pageSize];

		    		for (int i = 0; i < pageSize; i++) {
		    			Entry file = fileList.get(i+offset);
		    			
		    			boolean isFolder =  file.isDir;
						
		    			long lastModified = 0;
		    			if(file.modified != null){
		    				lastModified = RESTUtility.parseDate(file.modified).getTime();
		    			}
						
						long createdTime = 0;
						if(!isFolder){
							if(file.clientMtime != null){
								createdTime = RESTUtility.parseDate(file.clientMtime).getTime();
							}
						}
		    			files[i] = new FileObj(file.fileName(), file.parentPath(), file.isDir,
		    					file.bytes, lastModified, isFolder ? "DWR" : "-WR", false);
		    			files[i].setHasThumbnail(file.thumbExists);
						files[i].setCreateTime(createdTime);
						files[i].setParentId(file.parentPath());
						
						files[i].setFileId(files[i].getFullPath());
					}
		    		
		    		curMsgObj.setFileObjFiles(files);
		    		resultCode = 1;
		    		curMsgObj.setResultCode(resultCode);
		    		pageNum++;
					curMsgObj.setPageNum(pageNum);
		            offset = offset + PAGE_SIZE;
		            isEndPage = (fileList.size() - offset) > 0 ? false : true;
		            curMsgObj.setEndPage(isEndPage);
		            
		    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES, curMsgObj);
		    		reMessage.replyTo = replyToMessenger;

					MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
					MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);
		    		MyLog.d(TAG, "---------	page Number: " + curMsgObj.getPageNum() + " ---------", true);
		    		MyLog.d(TAG, "---------	is end page: " + curMsgObj.getEndPage() + " ---------", true);		    		
					mCloudStorageHandler.sendMessage(reMessage);
		            
		        }while(!isEndPage);
	            resultCode = 1;
			}
			else{
				// No matches produce a single reply with a null files array, result 1, page 1 and
				// the end flag set.
				hasNoData = true;
				resultCode = 1;
				msgObj.setFileObjFiles(null);
			}
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG,"Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		} finally{
			// After successful paging the result is 1 and hasNoData is false, so no extra reply
			// goes out. For 700 matches, two pages are sent and this block adds nothing.
			if(hasNoData || resultCode == -1){
				msgObj.setResultCode(resultCode);
				pageNum++;
				msgObj.setPageNum(pageNum);
				isEndPage = true;
				msgObj.setEndPage(isEndPage);

	    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES, msgObj);
	    		reMessage.replyTo = replyToMessenger;

				MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
	    		MyLog.d(TAG, "---------	page Number: " + msgObj.getPageNum() + " ---------", true);
	    		MyLog.d(TAG, "---------	is end page: " + msgObj.getEndPage() + " ---------", true);		    		
				mCloudStorageHandler.sendMessage(reMessage);
			}
		}
	}
	
	/**
	 * Each suffix is used as a search query on its own, and every query's matches are paged
	 * separately.
	 */
	static final String[] FILE_EXT_MUSIC = {
        ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac"
    };
	static final String[] FILE_EXT_IMAGE = {
        ".jpg", ".gif", ".png", ".jpeg", ".bmp"
    };
	
	static final String[] FILE_EXT_VIDEO = {
        ".avi", ".mp4", ".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd",
        ".svcd", ".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv"
    };
	
	/**
	 * Searches the whole account once per extension of the chosen media kind. For each hit it also
	 * fetches the parent folder's name and modified time. Result pages are numbered across all
	 * extensions, and only the final page of the last extension carries the end flag.
	 */
	private void searchAllMediaFile(MsgObj msgObj, Messenger replyToMessenger) {
		
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 119, 4);
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;
		
    	boolean isEndPage = false;
    	boolean hasNoData = false;
        int pageNum = 0;
        int offset = 0;

		// The argument must parse as an integer. 101, 102 and 103 select the music, image and
		// video lists; any other number is answered with error 5.
		int searchMediaType = Integer.valueOf(msgObj.getArgument());
		String[] FILE_EXT = null;
		switch(searchMediaType){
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
				FILE_EXT = null;
				break;
		}

		if( null == FILE_EXT ){
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
    		MyLog.d(TAG, "---------	errMsg: " +  5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 119, 5);
			return;
		}
		
		// Maps a parent path to {parent name, parent last-modified millis}. It lives for the whole
		// request, so each folder's metadata is fetched at most once, even when hits for several
		// extensions share it.
		HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
		Entry fileEntry;
		String queryString;
		
		// State is reset for each extension, but pageNum is not. Two pages for ".mp3" followed by
		// one for ".m4a" are numbered 1, 2 and 3.
		for (int j = 0; j < FILE_EXT.length; j++) {
			MyLog.d(TAG, "start" + "---" + "j: " + j);
			int tempnum = 0;
			offset = 0;
			resultCode = -1;
			hasNoData = false;
	        isEndPage = false;
			
			try {
				// Every search starts at the root folder, so the path object of the request is not
				// used.
				List<Entry> fileList = api.search("/", FILE_EXT[j],
						Integer.MAX_VALUE, false);
				if (fileList != null && fileList.size() > 0) {
					MyLog.d(TAG, "size: " + fileList.size());
					do {
						MyLog.d(TAG, "offset: " + offset);
						resultCode = -1;

						MsgObj curMsgObj = new MsgObj(msgObj.getStorageObj());
						curMsgObj.setArgument(msgObj.getArgument());
						curMsgObj.setMsgId(msgObj.getMsgId());

						int pageSize = (fileList.size() - offset) > PAGE_SIZE ? PAGE_SIZE
								: (fileList.size() - offset);
						MyLog.d(TAG, "page size: " + pageSize);
						FileObj[] files = new FileObj[pageSize];

						for (int i = 0; i < pageSize; i++) {
							Entry file = fileList.get(i + offset);

							boolean isFolder = file.isDir;

							long lastModified = 0;
							if (file.modified != null) {
								lastModified = RESTUtility.parseDate(
										file.modified).getTime();
							}

							long createdTime = 0;
							if (!isFolder) {
								if (file.clientMtime != null) {
									createdTime = RESTUtility.parseDate(
											file.clientMtime).getTime();
								}
							}
							files[i] = new FileObj(file.fileName(),
									file.parentPath(), file.isDir, file.bytes,
									lastModified, isFolder ? "DWR" : "-WR",
									false);
							files[i].setHasThumbnail(file.thumbExists);
							files[i].setCreateTime(createdTime);
							files[i].setParentId(file.parentPath());

							files[i].setFileId(files[i].getFullPath());
							files[i].setMimeType(file.mimeType);
							Log.d(TAG, "NAME:" + file.fileName() + "; mimeType: " + file.mimeType);
							
							String parentPath = file.parentPath();
							if(null != parentPath){
								Object[] parentInfo = parentInfoHashMap.get(parentPath);
								if(parentInfo==null){
									// Counts folders first seen during this extension's search. It
									// is only logged.
									tempnum++;
									
									String parentName = null;
									try{   
										if(parentPath.equals("/")){
											parentName = "/";
										}else{
											String[] tmpName = parentPath.split("/", -1);
											if(null==tmpName || tmpName.length==0){
												parentName = null;
											}else{
												// Takes the last folder name from the parent path,
												// as in getFileInfo. "/Music/Live/" yields "Live".
												parentName = tmpName[tmpName.length-2];
											}
										}
										
										// The parent path ends with "/", so the slash is dropped
										// before the metadata lookup: "/Music/" becomes "/Music",
										// while root stays "/".
										queryString = parentPath;
										if(!queryString.equals("/")){
											queryString = queryString.substring(0, queryString.length()-1);
										}
										fileEntry = api.metadata(queryString, 1, null, false, null);
										long parentLastModified = 0;
										if(fileEntry.modified != null){
											parentLastModified = RESTUtility.parseDate(fileEntry.modified).getTime();
										}
										
										parentInfo = new Object[]{parentName, parentLastModified};
										parentInfoHashMap.put(parentPath, parentInfo);
									}catch (DropboxServerException e){
										// The nested catches rethrow unchanged, so the outer
										// catches map the error and the whole request stops.
										throw e;
									} catch (DropboxUnlinkedException e){
										throw e;
									} catch (DropboxIOException e) {
										throw e;
									}
									catch (DropboxException e){
										throw e;
									}catch(Exception e){
										throw e;
									}
								}
								if(null != parentInfo){
									files[i].setParentName((String)parentInfo[0]);
									// Parent creation time is always reported as 0 here.
									files[i].setParentLastModified((Long)parentInfo[1]);
									files[i].setParentCreateTime(0);
								}
							}
							
							
						}

						curMsgObj.setFileObjFiles(files);
						
						pageNum++;
						curMsgObj.setPageNum(pageNum);
						offset = offset + PAGE_SIZE;
						isEndPage = (fileList.size() - offset) > 0 ? false
								: true;
						
						// Intermediate pages, including the final page of any extension but the
						// last, report the end flag as false.
						if(isEndPage && j==(FILE_EXT.length-1)){
							curMsgObj.setEndPage(true);
						}else{
							curMsgObj.setEndPage(false);
						}
						
						resultCode = 1;
			    		curMsgObj.setResultCode(resultCode);

			    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, curMsgObj);
			    		reMessage.replyTo = replyToMessenger;
						
						MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
	    	    		MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);						
			    		MyLog.d(TAG, "---------	page Number: " + curMsgObj.getPageNum() + " ---------", true);
			    		MyLog.d(TAG, "---------	is end page: " + curMsgObj.getEndPage() + " ---------", true);						
						mCloudStorageHandler.sendMessage(reMessage);
					} while (!isEndPage);
				}else{
					// An extension with no hits sends nothing, unless it is the last one. In that
					// case an empty end page closes the stream.
					MyLog.d(TAG, "size: " + 0);
					hasNoData = true;
				    resultCode = 1;
					if(j==(FILE_EXT.length-1)){
						MsgObj curMsgObj = new MsgObj(msgObj.getStorageObj());
						curMsgObj.setArgument(msgObj.getArgument());
						curMsgObj.setMsgId(msgObj.getMsgId());
						pageNum++;
						curMsgObj.setPageNum(pageNum);
						curMsgObj.setEndPage(true);
			    		curMsgObj.setResultCode(resultCode);
			    		
			    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, curMsgObj);
			    		reMessage.replyTo = replyToMessenger;
			    		
						MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
	    	    		MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);						
			    		MyLog.d(TAG, "---------	page Number: " + curMsgObj.getPageNum() + " ---------", true);
			    		MyLog.d(TAG, "---------	is end page: " + curMsgObj.getEndPage() + " ---------", true);						
						mCloudStorageHandler.sendMessage(reMessage);
					}
				}
				// Set for both branches, so the finally block below sends its error reply only
				// when an exception cut this iteration short.
				resultCode = 1;
			}catch (DropboxServerException e){	    
				// Server Error
				e.printStackTrace();
				msgObj.setErrMsg(parseErrMsg(e.error));
			}catch (DropboxUnlinkedException e){
				//Token expire
				e.printStackTrace();
				msgObj.setErrMsg(208);	
			}catch (DropboxIOException e) {
				//Network Error
				e.printStackTrace();
				msgObj.setErrMsg(206);
			}
			catch (DropboxException e){
				//Other exception
				e.printStackTrace();
				msgObj.setErrMsg(999);	
			}catch(Exception e){
				//Other exception
				MyLog.d(TAG,"Exception: " + e.toString());
				msgObj.setErrMsg(999);
			} finally{
				// On failure one error reply goes out on the original MsgObj with the end flag
				// set. The return skips every remaining extension.
				if(resultCode == -1){
					msgObj.setResultCode(resultCode);
					msgObj.setEndPage(true);
					pageNum++;
					msgObj.setPageNum(pageNum);

					Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, msgObj);
					reMessage.replyTo = replyToMessenger;
					
					MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
	    			MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);						
	    			MyLog.d(TAG, "---------	page Number: " + msgObj.getPageNum() + " ---------", true);
	    			MyLog.d(TAG, "---------	is end page: " + msgObj.getEndPage() + " ---------", true);						
					mCloudStorageHandler.sendMessage(reMessage);
					return;
				}
			}
			MyLog.d(TAG, "tempnum: " + tempnum);
			MyLog.d(TAG, "end" + "---" + "j: " + j);
		}
	}
	
	/**
	 * Reads account info and writes the total quota and the normal used quota onto the request's
	 * storage object. The single reply carries that same object, so the figures travel back inside
	 * it.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyToMessenger) {
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 103, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;

		try {
			Account accountInfo = api.accountInfo();
			MyLog.d(TAG,
					"Total quota : " + Formatter.formatFileSize(mContext, accountInfo.quota)
					+ " , Used quota : " + Formatter.formatFileSize(mContext, accountInfo.quotaNormal));
		    msgObj.getStorageObj().setStorageQuota(accountInfo.quota);
		    msgObj.getStorageObj().setStorageQuotaUsed(accountInfo.quotaNormal);
		    
			resultCode = 1;
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
    		msgObj.setErrMsg(parseErrMsg(e.error));
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		}catch(Exception e){
			//Other exception
			MyLog.d(TAG, "Exception: " + e.toString());
    		msgObj.setErrMsg(999);
		} finally{
			msgObj.setResultCode(resultCode);

    		Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
			reMessage.replyTo= replyToMessenger;
			
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}
	
    /**
     * Gets a media link for each file in the files array and writes the link and its expiry into
     * that FileObj. The FileObj objects are those of the request's own array. Each valid file gets
     * its own reply.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyToMessenger) {
    	String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger,
					126, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0],
				tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys,
				ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(
				session);
		short resultCode = -1;
		
		FileObj[] files = msgObj.getFileObjFiles();

		if (files == null || files.length == 0) {
			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------	errMsg: " + 5 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 5);
			return;
		}
		int l = files.length;

		MsgObj curMsgObj;

		for (int i = 0; i < l; i++) {
			// Reset per file, so one failed link does not mark the next file as failed.
			resultCode = -1;
			FileObj file = files[i];
			if (null != file && null != file.getFullPath()) {
				String path = file.getFullPath();
				curMsgObj = new MsgObj(msgObj.getStorageObj());

				try {
					// The second argument of media is false, which asks for a non-SSL link.
					DropboxLink dropboxLink = api.media(path, false);
					if (dropboxLink != null) {
						file.setSourceUri(dropboxLink.url);
						resultCode = 1;
						// The expiry is the current epoch milliseconds plus EXPIRES_TIME. A
						// request at time T is stamped T + 12,600,000.
						file.setUrlExpiresIn(System.currentTimeMillis() + EXPIRES_TIME);
						Log.d(TAG, "EXPIRES TIME: " + file.getUrlExpiresIn());
					}else{
						file.setSourceUri(null);
						file.setUrlExpiresIn(0);
						MyLog.d(TAG, "url is null");
					}
				} catch (DropboxServerException e){
					// Server Error
					e.printStackTrace();
					curMsgObj.setErrMsg(parseErrMsg(e.error));
				} catch (DropboxUnlinkedException e){
					//Token expire
					e.printStackTrace();
					curMsgObj.setErrMsg(208);
				} catch (DropboxIOException e) {
					//Network Error
					e.printStackTrace();
					curMsgObj.setErrMsg(206);
				}
				catch (DropboxException e){
					//Other exception
					e.printStackTrace();
					curMsgObj.setErrMsg(999);
				}catch(Exception e){
					//Other exception
					MyLog.d(TAG,"Exception: " + e.toString());
					curMsgObj.setErrMsg(999);
				}
				
				curMsgObj.setResultCode(resultCode);
				
				// A success clears any error value to 0. A failure clears the link and sets the
				// expiry to 0, so a stale link from an earlier request is not reported.
				if(resultCode == 1){
					curMsgObj.setErrMsg(0);
				}else{
					file.setSourceUri(null);
					file.setUrlExpiresIn(0);
				}
				
				// Ids are derived from the path, as in the listing workers, so replies can be
				// matched with listed entries.
				file.setFileId(file.getFullPath());
				file.setParentId(file.getFileParentPath());
				
				curMsgObj.setFileObjPath(file);
				
				Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI, curMsgObj);
				reMessage.replyTo =replyToMessenger;
				
				MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d(TAG, "---------	errMsg: " + curMsgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reMessage);
			} else {
				// An entry with no path is reported through the original MsgObj with error 5, and
				// the loop continues with the next file.
				MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d(TAG, "---------	errMsg: " + 5 + " ---------", true);
				msgObj.setFileObjPath(file);
				sendErrMsg(msgObj, replyToMessenger, 126, 5);
			}
		}
	}

	/**
	 * Probes the stored token with an accountInfo call. Success and a 401 server status both count
	 * as a completed check with result 1, but only 401 sets the invalid flag. The return inside
	 * the 401 branch still runs the finally block, so one reply is sent in every handled case.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyToMessenger) {
		String[] tokenPair = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		boolean isTokenInvalidate = false;
		
		if (null == tokenPair) {
    		MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
    		MyLog.d(TAG, "---------	errMsg: " + 4 + " ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 127, 4);
			return;
		}
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AccessTokenPair accessToken = new AccessTokenPair(tokenPair[0], tokenPair[1]);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		short resultCode = -1;

		try {
			api.accountInfo();
			resultCode = 1;
		}catch (DropboxServerException e){
			// Server Error
			e.printStackTrace();
			// A 401 is treated as an answer, not a failure: no error value is stored and the flag
			// becomes true.
			if(e.error==401){
				isTokenInvalidate = true;
				
				resultCode = 1;
				return;
			}else{
				msgObj.setErrMsg(parseErrMsg(e.error));
			}
		} catch (DropboxUnlinkedException e){
			//Token expire
			e.printStackTrace();
    		msgObj.setErrMsg(208);
		} catch (DropboxIOException e) {
			//Network Error
			e.printStackTrace();
			msgObj.setErrMsg(206);
		}
		catch (DropboxException e){
			//Other exception
			e.printStackTrace();
    		msgObj.setErrMsg(999);
		} finally{
			msgObj.setResultCode(resultCode);
			// The verdict is written onto the storage object carried by the reply. Any error other
			// than 401 leaves it false.
			msgObj.getStorageObj().setIsTokenInvalidate(isTokenInvalidate);
			
			Message reMessage = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, msgObj);
			reMessage.replyTo = replyToMessenger;

			MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
    		MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reMessage);
		}
	}
}
