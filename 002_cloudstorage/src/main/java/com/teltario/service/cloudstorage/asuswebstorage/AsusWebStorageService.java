/*
 * Runs cloud-storage requests that arrive as Android Messages on background tasks, calls the
 * remote storage service for each one, and sends the results back through the handler given at
 * construction. handleMessage turns each request code into a CloudTask subclass and queues it with
 * the base class; thumbnail and URL requests are first split into one task per file. Each task's
 * doInBackground calls one worker method. Every worker builds an ApiConfig from the account's JSON
 * token with createApiConfig, then calls the service through a library helper or a raw XML POST,
 * and maps the service status through parseErrMsg. The result goes out as one or more reply
 * Messages whose obj is a MsgObj carrying the result code, error code and paging or progress
 * fields; folder listing and search send one reply per page, and copy sends progress replies
 * before its final one.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.Attribute;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.EntryInfo;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.entity.SqlQueryResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BaseHelper;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.FileRemoveHelper;
import net.yostore.aws.api.helper.FileRenameHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.FolderRemoveHelper;
import net.yostore.aws.api.helper.FolderRenameHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;
import net.yostore.aws.api.helper.GetResizedPhotoHelper;
import net.yostore.aws.api.helper.GetVideoSnapshotHelper;
import net.yostore.aws.api.helper.SqlQueryHelper;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs on the Looper handed to the base CloudHandler; results are never sent straight to the
 * requester but posted to mCloudStorageHandler, with the requester's Messenger carried along in
 * Message.replyTo.
 */
public class AsusWebStorageService extends CloudHandler {
    private static final String TAG = "AsusWebStorageService";
    /**
     * Process-wide instance created lazily by getInstance; once it exists, later calls get it back
     * and their handler and looper arguments are ignored.
     */
    private static AsusWebStorageService mAsusWebStorageService;
    private final int BUFFER_SIZE = 1024*1024;
    /**
     * Number of entries asked for per page by both folder browsing and search; it also sets the
     * step of the paging arithmetic that decides whether another page follows.
     */
    private final int PAGE_SIZE = 200;
	private final String MICROTHUMBNAIL_TARGET_SIZE = "96x96";
	/**
	 * "WidthxHeight" size string embedded in the thumbnail URLs built by getFileInfo, search and
	 * getFileUri.
	 */
	private final String LARGETHUMBNAIL_TARGET_SIZE = "640x640";
    /**
     * Target of every reply Message this class sends, whether success, error or progress.
     */
    private Handler mCloudStorageHandler;
    private int sortBy = -1;
    private int sortByDesc = -1;

    /**
     * Lazy creation is not synchronized, so the first caller fixes the handler and looper for the
     * life of the process.
     */
    public static AsusWebStorageService getInstance(Handler handler, Looper looper) {
        if ( mAsusWebStorageService == null) {
            mAsusWebStorageService = new AsusWebStorageService(handler, looper);
		}
        return mAsusWebStorageService;
    }

    /**
     * Private so instances only come from getInstance; the base class receives the looper and the
     * reply handler is kept for all later replies.
     */
    private AsusWebStorageService(Handler handler, Looper looper) {
        super(looper);
        mCloudStorageHandler = handler;
        setCloudType(5);
    }

    /**
     * Each task subclass follows the same shape: the constructor stores the request MsgObj and
     * reply Messenger in CloudTask, doInBackground pulls them back and runs one worker method off
     * the handler thread, and onPostExecute logs and hands control back to the base class. This
     * one runs folder listing, which may post several page replies before it returns.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFolderAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFolderList(msgObj, replyTo);
			return null;
		}

        @Override
		protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetFolderAsyncTask", true);            
			super.onPostExecute(v);
		}

    }

    /**
     * Runs getFileInfo for a single entry; queued on the common task queue by handleMessage.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start GetFileInfoAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
			return null;
		}

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end GetFileInfoAsyncTask", true);            
			super.onPostExecute(v);
		}

    }

    /**
     * Runs getFileThumbnail for one file; splitTask queues it on the thumbnail queue rather than
     * the common one.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFileThumbnailAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            // When the base class marks this task as a duplicate, the service is not contacted and
            // an error reply with code 8 is posted under what 107 instead.
            if(getIsDuplicateTask()){
                sendErrMsg(msgObj, replyTo, 107, 8);
            }else{
			    getFileThumbnail(msgObj, replyTo);
            }
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end GetFileThumbnailAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    /**
     * Runs copyFilesUpdateRemote, which handles both move and copy depending on the request
     * argument.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start CopyUpdateAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end CopyUpdateAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    /**
     * Runs createFolder for the one folder named in the request.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start CreateFolderAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			createFolder(msgObj, replyTo);
			return null;
        }

    	@Override
		protected void onPostExecute(Object v) {
    		MyLog.d(TAG, "AsusWebStorageService : end CreateFolderAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    /**
     * Runs deleteFiles over every entry in the request's file array.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(v);
		}

    }
    
    /**
     * Runs renameFile for the request's path entry.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start RenameFileAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			renameFile(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end RenameFileAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    /**
     * Runs the scoped search variant (reply code 115) through searchFile.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start SearchFileAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			searchFile(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
          MyLog.d(TAG, "AsusWebStorageService : end SearchFileAsyncTask", true);            
			super.onPostExecute(v);
		}
    }
    /**
     * Runs the media search variant (reply code 119) through searchAllMediaFile.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start SearchAllMediaFileAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
          MyLog.d(TAG, "AsusWebStorageService : end SearchAllMediaFileAsyncTask", true);            
			super.onPostExecute(v);
		}
    }
    /**
     * Runs getStorageUsage to fill quota and used bytes into the request's StorageObj.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start GetStorageUsageAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end GetStorageUsageAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    /**
     * Runs getFileUri; splitUrlTask queues it on the URL queue, usually with one file per task.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start GetFileUriAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getFileUri(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end GetFileUriAsyncTask", true);            
			super.onPostExecute(v);
		}
    }
    
    /**
     * Runs getIsTokenInvalidate, which probes the service to decide whether the account token has
     * stopped working.
     */
    private class GetIsTokenInvalidateAsyncTask extends CloudTask {
        public GetIsTokenInvalidateAsyncTask( MsgObj msgObj, Messenger messenger) {
            super(msgObj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	MyLog.d(TAG, "AsusWebStorageService : start GetIsTokenInvalidateAsyncTask", true);            
            MsgObj msgObj = this.getMsgObj();
            Messenger replyTo = this.getReplyToMessenger();
            getIsTokenInvalidate(msgObj, replyTo);
			return null;
        }

        @Override
		protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "AsusWebStorageService : end GetIsTokenInvalidateAsyncTask", true);            
			super.onPostExecute(v);
		}
    }

    @SuppressLint("NewApi")
	@Override
    public void handleMessage(Message msg) {
        
    	switch (msg.what) {
    		case 6:
			{
				MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FOLDER_LIST", true);            
				GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask( (MsgObj)msg.obj, msg.replyTo );
                this.addCommonTask(getFolderAsyncTask);
				break;
            }
    		case 8:
    		{
    			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_INFO", true);            
                GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask( (MsgObj)msg.obj, msg.replyTo );
                this.addCommonTask(getFileInfoAsyncTask);
    			break;
            }
    		case 9:
    		{
    			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_THUMBNAIL", true);
				// Thumbnail requests may name many files, so they go through splitTask instead of
				// being queued directly.
				splitTask(msg.obj, msg.replyTo);
    			break;
			}
    		case 12:
    		{
    			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
				CopyUpdateAsyncTask copyupdateAsyncTask = new CopyUpdateAsyncTask((MsgObj)msg.obj, msg.replyTo);
				this.addCommonTask(copyupdateAsyncTask);
    			break;
			}
    		case 14:
    		{
    			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_CREATE_FOLDER", true);           
			    CreateFolderAsyncTask createfolderAsyncTask = new CreateFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
		        this.addCommonTask(createfolderAsyncTask);
    			break;
            }
    		case 15:
    		{
    			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_DELETE_FILES", true);            
    			DeleteFilesAsyncTask deletefilesAsyncTask = new DeleteFilesAsyncTask( (MsgObj)msg.obj, msg.replyTo);
		        this.addCommonTask(deletefilesAsyncTask);
    			break;
            }
            case 16:
            {
                MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_RENAME_FILE", true);            
                RenameFileAsyncTask renamefileAsyncTask = new RenameFileAsyncTask( (MsgObj)msg.obj, msg.replyTo );
		        this.addCommonTask(renamefileAsyncTask);
                break;
            }
            case 17:
            {
                MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_STORAGE_USAGE", true);            
    			GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask( (MsgObj)msg.obj, msg.replyTo);
		        this.addCommonTask(getStorageUsageAsyncTask);
    			break;
            }
            
			case 18:{
				MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_FILES", true);
	            SearchFileAsyncTask searchfileAsyncTask = new SearchFileAsyncTask( (MsgObj)msg.obj, msg.replyTo );
			    this.addCommonTask(searchfileAsyncTask);
				break;   
			}
			case 24:{
				MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
				SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask( (MsgObj)msg.obj, msg.replyTo );
			    this.addCommonTask(searchAllMediaFileAsyncTask);
				break;   
			}
			case 26:
			{
				MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_URI", true);
				// URL requests are likewise split per file before queuing.
				splitUrlTask(msg.obj, msg.replyTo);
				break;
			}
			case 30:{
				MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
                GetIsTokenInvalidateAsyncTask isTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj)msg.obj, msg.replyTo);
		        this.addCommonTask(isTokenInvalidateAsyncTask);
				break;
			}
			default:
			{
				// Any code not handled here is passed to CloudHandler unchanged.
				super.handleMessage(msg);
				break;
			}
    	}
    }

    /**
     * A single path object takes priority over the file array; an empty or missing selection gets
     * an immediate error reply with code 5 and no task.
     */
    private void splitTask(Object object, Messenger msger){
	
		MsgObj msgObj = (MsgObj)object;
    	MsgObj.FileObj[] files;
        MsgObj.FileObj file = msgObj.getFileObjPath();
        if(file != null){
            files = new MsgObj.FileObj[]{ file };
        }else{
    	    files = msgObj.getFileObjFiles();
        }

    	if( null == files || 0 == files.length ) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
            sendErrMsg( msgObj, msger, 107, 5);
    	} else {
    		// One file reuses the original MsgObj as is; several files each get their own MsgObj,
    		// so each reply carries exactly one file and the same message id.
    		if ( 1 == files.length ) {
                GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, msger);
                this.addThumbnailTask(getFileThumbnailAsyncTask);
    		} else {
                List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>(); 
    			for ( int i = 0; i < files.length; i++ ) {
    				MsgObj tmpObj = new MsgObj(msgObj.getStorageObj());
    				tmpObj.setArgument(msgObj.getArgument());
                    // Indexing getFileObjFiles() matches files here because a non-null path always
                    // yields a one-element array and takes the branch above, so this loop only
                    // runs when the files came from that array.
                    tmpObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
    				tmpObj.setMsgId(msgObj.getMsgId());
                    tmpObj.setThumbnailType(msgObj.getThumbnailType());
                    GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(tmpObj, msger);
                    tasklistCloudTasks.add(getFileThumbnailAsyncTask); 
    			}
                // The whole batch is handed to the thumbnail queue in one call as a list.
                this.addThumbnailTask(tasklistCloudTasks);
    		}
    	}
    }

	/**
	 * Unlike splitTask, only the file array is read; the path object is ignored.
	 */
	private void splitUrlTask(Object object, Messenger msger){

		MsgObj msgObj = (MsgObj)object;
		MsgObj.FileObj[] files = msgObj.getFileObjFiles();
		if(files == null || files.length == 0){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg( msgObj, msger, 126, 5);
		}else{
			// A single file keeps the original MsgObj; otherwise each file gets a fresh MsgObj
			// holding a one-element array and is queued separately.
			if(1 == files.length){
				GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, msger);
                this.addUrlTask(getFileUriAsyncTask);
				
			}else{
				for(int i = 0; i<files.length; i++){
                    MsgObj tmpObj = new MsgObj(msgObj.getStorageObj());
					tmpObj.setArgument(msgObj.getArgument());
					tmpObj.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
					tmpObj.setMsgId(msgObj.getMsgId());

					GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(tmpObj, msger);
					this.addUrlTask(getFileUriAsyncTask);
				}
			}
		}
	}

	/**
	 * Returns null when the token is null, is not valid JSON, has no "token" field, or its token
	 * equals "error"; callers treat null as reply error 4. Relay hosts fall back to fixed defaults
	 * when absent. A missing service gateway is built from the web relay by replacing its first
	 * character with "sg", so a webRelay beginning "w05" gives a gateway beginning "sg05". The
	 * search server is left null if not given.
	 */
	public static ApiConfig createApiConfig(String token){
		ApiConfig apiCfg = new ApiConfig();
        if( null != token ) {
            try {
                JSONObject tokenJson = new JSONObject(token);
                String awsToken = null;
                String infoRelay = null;
                String webRelay = null;
                String awsSearchServer = null;
                String serviceGateway = null;
                if ( tokenJson.has("webRelay") )
                    webRelay = (String) tokenJson.get("webRelay");
                else
                    webRelay = "w03.asuswebstorage.com";

                if ( tokenJson.has("infoRelay") )
                    infoRelay = (String) tokenJson.get("infoRelay");
                else
                    infoRelay = "ir03.asuswebstorage.com";

                if ( tokenJson.has("token") )
    			    awsToken = (String) tokenJson.get("token");
                
                if ( tokenJson.has("awssearchserver") )
                    awsSearchServer = (String) tokenJson.get("awssearchserver");

                if ( tokenJson.has("serviceGateway") )
                    serviceGateway = (String) tokenJson.get("serviceGateway");
                else
                    serviceGateway = "sg" + webRelay.substring(1);

    			// The token check comes after every field has been read, so a JSON object with
    			// good relays but no token still yields null.
    			if( null == awsToken || awsToken.equals("error")) {				
    				return null;
    			}
    			
    			apiCfg.token = awsToken;
    			apiCfg.infoRelay = infoRelay;
                apiCfg.webRelay = webRelay;
                apiCfg.searchServer = awsSearchServer;
                apiCfg.ServiceGateway = serviceGateway;
                
            } catch (JSONException exception) {			
                return null;
            }
        } else {            
            MyLog.e(TAG, "AccountManagerCallback.run(), token is null");            
            return null;
        }

		return apiCfg;

	}    

	/**
	 * Converts a service or internal status into the error code placed in replies. Zero stays 0; 2
	 * and 403 both become 2; 205, 999 and 6003 pass through; 1000, which workers use for
	 * IOException, becomes 206; every code not listed, for example 404, becomes 999. Example: a
	 * service status of 218 gives reply error 103.
	 */
	private int parseErrMsg( int errCode ) {
        int errMsg = 999;

        switch (errCode) {
        	case 0:
        	{
        		errMsg = 0;
        		break;
        	}
            case 218:	
            {
            	errMsg = 103;
        	    break;
            }
            case 219:
            {
            	errMsg = 104;
                break;
            }		            			
            case 2:
            case 403:
            {
    			errMsg = 2;
        	    break;
            }					
            case 213:
            {
	            errMsg = 106;
                break;
            }
            case 214:
            {
	            errMsg = 105;
                break;
            }
            case 224:
            {
                errMsg = 3;
                break;
            }
            case 211:
            {
                errMsg = 107;
                break;
            }
            case 200:
            {
                errMsg = 108;
                break;
            }
            case 205:
            {
	            errMsg = 205;
                break;
            }
            case 1000:
            {
	            errMsg = 206;
                break;
            }
            case 999:
            {
	            errMsg = 999;
                break;
            }
            case 6003:
            {
                errMsg = 6003;
                break;
            }
            default:
            {
                break;
            }
        }
        return errMsg;
	}

	/**
	 * Builds the direct-download URL from the relay scheme, web relay host, the token as a path
	 * segment, and the entry id as the fi query value with fue=1; null when there is no config.
	 */
	private String getSourceUrl(ApiConfig apiCfg, String entryId){
		if( apiCfg == null) return null;
		String url = ApiConfig.relayScheme()+apiCfg.webRelay+"/webrelay/directdownload/"+apiCfg.token+"/?fi="+entryId+"&fue=1";

		return url;
	}

	/**
	 * Chooses the web-relay API by mime prefix and packs its parameters into a comma-separated
	 * string that is Base64-encoded into the path before ".jpg". The session id comes from the
	 * static ApiCookies.sid and ecd is fixed at 1. Example: an image with entry id 42 and size
	 * "640x640" encodes "pfd=42,size=640x640,pv=true", while a video only encodes "fi=42,pv=false"
	 * and ignores size. Other mime types return null.
	 */
	private String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String entryId, String size){
		if(null == apiCfg) return null;
		String url = null;
		String api = "";
		String headerString = "";
		boolean preview = false;
		int ecd = 1;
		String headerStringToBase64 = "";		

		// An indexOf of 0 means the mime string starts with "image", so "image/jpeg" matches;
		// every caller checks mimeType for null before calling.
		if( 0 == mimeType.indexOf("image") ){
			api = "/webrelay/getresizedphoto/";
			preview = true;
			headerString = "pfd="+entryId+",size="+size+",pv="+preview;
			headerStringToBase64 = Base64.encodeToBase64String(headerString); 										
		} else if( 0 == mimeType.indexOf("video") ){
			api = "/webrelay/getvideosnapshot/";
			headerString = "fi="+entryId+",pv="+preview;
			headerStringToBase64 = Base64.encodeToBase64String(headerString);
		} else {
			return null;
		}
		
		url = ApiConfig.relayScheme()+apiCfg.webRelay+api+apiCfg.token+"/"+headerStringToBase64+".jpg"+"?dis="+ApiCookies.sid+"&ecd="+ecd;
		return url;
	}

	/**
	 * Marks the given MsgObj itself as failed (result -1) before posting it; errMsg is used as
	 * given, not passed through parseErrMsg.
	 */
	private void sendErrMsg( MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        msgObj.setResultCode(-1);
    	msgObj.setErrMsg(errMsg);
    	Message message = Message.obtain(null, what, msgObj) ;
    	message.replyTo = replyTo;
    	mCloudStorageHandler.sendMessage(message) ;
    }

   	/**
   	 * Turns the requested path into a folder id, then pages through that folder with
   	 * BrowseFolderHelper, posting one MSG_CLOUD_RESPONE_FOLDER_LIST reply per page. The last page
   	 * is flagged as the end. A config or path problem produces a single error reply instead.
   	 */
   	private void getFolderList(MsgObj msgObj, Messenger replyTo){
	
	    ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 104, 4);
			return;
	    }

        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
    	if( null == fileObj ){
    		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 104, 5);
			return;
	    }
    	String path = fileObj.getFullPath();
    	String entryId = fileObj.getFileId();
        fileObj.getFileName();

    	String parentPath = fileObj.getFullPath();

    	int errCode = 0;
        // The root path "/" maps to the user's sync folder on the service; any other path uses the
        // entry id already carried in the path object.
        if( path.equals("/") ) {
            // The sync folder id is looked up from the service only when the config does not
            // already hold one.
            if ( null == apiCfg.mySyncFolderId || 0 == apiCfg.mySyncFolderId.trim().length() ) {
                GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
                try {
                    GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)mySyncFolder.process(apiCfg);

                    errCode = rsp.getStatus();

                    if ( errCode == 0 ) {
                        apiCfg.mySyncFolderId = rsp.getId();
                        apiCfg.parentFolderId = "-5";
                        apiCfg.currentFolderId = rsp.getId();
                        apiCfg.folderName = "MySyncFolder";
                    } else {
                        // A failed lookup is still reported through sendFolderListMsg as page 1
                        // with the end flag set, so the receiver sees a finished listing that
                        // carries the error.
                        sendFolderListMsg(msgObj, null, replyTo, errCode, parentPath, apiCfg.currentFolderId, 1, true);
                        return;
                    }
    		    } catch (APIException e) {
                    errCode = e.status;
                    sendFolderListMsg(msgObj, null, replyTo, errCode, parentPath, apiCfg.currentFolderId, 1, true);
                    return;
                }
            }
            apiCfg.currentFolderId = apiCfg.mySyncFolderId;
        } else {
		    apiCfg.currentFolderId = entryId;
        }

		// Reached for a non-root path whose object had no file id, which gives error 5.
		if(null == apiCfg.currentFolderId){
		    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 104, 5);
			return;
		}

        // Page numbers are 1-based and hasNextPage is recomputed on each pass.
        int pageNum = 1; //start from 1
	    int total = 0;
	    boolean hasNextPage = false;
        BrowseFolderHelper fbHelp = null;
        do{
            errCode = 0;
            hasNextPage = false;
            // A fresh MsgObj per page keeps each reply's file array separate, while the path
            // object is shared with the request.
            MsgObj tmpobj = new MsgObj(msgObj.getStorageObj());
            // Writes the resolved folder id back into the request's path object, so for "/" the
            // replies carry the sync folder's real id instead of whatever id the caller sent.
            msgObj.getFileObjPath().setFileId(apiCfg.currentFolderId);
            tmpobj.setFileObjPath(msgObj.getFileObjPath());
            tmpobj.setMsgId(msgObj.getMsgId());
            List<FsInfo> tmpList = new LinkedList<FsInfo>();

            MyLog.d("blenda", "-----folder id: " + apiCfg.currentFolderId + "---------");
            MyLog.d("blenda", "------pageNum: " + pageNum + "--------");
            fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, PAGE_SIZE, pageNum);
	    	try {
		        BrowseFolderResponse fbRsp = (BrowseFolderResponse)fbHelp.process(apiCfg);

                errCode = fbRsp.getStatus() ;
                //no error
                if( 0 == errCode ) {
                    apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
                    apiCfg.parentName = fbRsp.getRawfoldername();
                    MyLog.d(TAG, "fbRsp.getTotalcount(): " + fbRsp.getTotalcount());    
                    total = fbRsp.getTotalcount();
                    // More pages follow while the total exceeds the entries covered so far.
                    // Example with 450 entries: page 1 gives 450-200>0, page 2 gives 50>0, and
                    // page 3 gives 450-600<0, so three replies are sent and only the third is
                    // flagged as the end.
                    if(total - pageNum * PAGE_SIZE > 0)
                        hasNextPage = true;

                    // Folders are added before files, so each page lists its folders first.
                    Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
                    while ( foIter.hasNext() ) {
                        B_FolderInfo fo = foIter.next();
                        tmpList.add(new FsInfo(fo));
                    }

                    Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
                    while ( fiIter.hasNext() ) {
                        B_FileInfo fi = fiIter.next();
                        tmpList.add(new FsInfo(fi));
                    }
                } else {
                    MyLog.d(TAG, "errCode: " + errCode);
                }
            } catch (APIException e) {
             	// hasNextPage is reset at the top of each pass and only set after a zero status,
             	// so an API error or a failure before the total is read stops the loop after
             	// posting this page's error reply.
             	errCode = e.status;
                MyLog.d(TAG, "errCode: " + errCode);
            } catch (Exception e) {
                errCode = 999;
            }
            MyLog.d(TAG, "errCode: " + errCode);
            MyLog.d(TAG, "pageNum: " + pageNum);
            // The end flag is the inverse of hasNextPage, so only the last reply of the loop
            // carries it.
            sendFolderListMsg(tmpobj, tmpList, replyTo, errCode, parentPath, apiCfg.currentFolderId, pageNum, !hasNextPage);
            pageNum++;
        }while(hasNextPage);
	}

    /**
     * Converts FsInfo entries to FileObj only when result is 0; with a nonzero result and a
     * non-empty list, an array of that length is attached with its slots left null. An empty or
     * null list attaches nothing. Result code 1 means success and -1 failure, and the error code
     * always goes through parseErrMsg.
     */
    private void sendFolderListMsg( MsgObj msgObj, List<FsInfo> fsInfos, Messenger replyTo, int result, String parentPath, String folderId, int pageNum, boolean isEndPage) {
        MsgObj.FileObj[] files = null;
        double modifySize = 0;

        short resultCode = -1;

        if ( fsInfos != null && fsInfos.size() > 0 ) {
            MyLog.d(TAG, "size: " + fsInfos.size());    
            files = new MsgObj.FileObj[fsInfos.size()];
            if(result == 0){
                for(int i=0 ; i<files.length ; i++){
                    boolean isDirectory = false;
                    long modifyTime = 0;
                    long createTime = 0;

                    // An entryType of 1 is handled as a directory; any other value as a file.
                    if( fsInfos.get(i).entryType == 1 ){
                        isDirectory = true;
                    }
                    modifySize = 0; //0 for folder
			        modifySize = fsInfos.get(i).size;

                    try{
                        // Times arrive as numeric strings that are parsed as double and truncated.
                        // Values under 10,000,000,000 are treated as seconds and scaled to
                        // milliseconds: "1500000000.5" becomes 1500000000000, while a value
                        // already as large as 1500000000000 is left as it is.
                        if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastwritetime() != null && fsInfos.get(i).attribute.getLastwritetime().trim().length()>0 ) {
                            String str = fsInfos.get(i).attribute.getLastwritetime();
                            if(str != null && !str.equals("")){
                                modifyTime = (long)(double)Double.valueOf(str);
                                if(modifyTime < 10000000000L)
                                    modifyTime = modifyTime*1000L;
                            }
                        }

                        if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getCreationtime() != null && fsInfos.get(i).attribute.getCreationtime().trim().length()>0 ) {
                            String str = fsInfos.get(i).attribute.getCreationtime();
                            if(str != null && !str.equals("")){
                                createTime = (long)(double)Double.valueOf(str);
                                if(createTime < 10000000000L)
                                    createTime = createTime*1000L;
                            }
                            // When there is no last-write time, the creation time stands in as the
                            // modified time.
                            if(modifyTime == 0)
                                modifyTime = createTime;
                        }

                        if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastaccesstime() != null && fsInfos.get(i).attribute.getLastaccesstime().trim().length()>0 ) {
                            // The last-access time is used only when neither of the earlier fields
                            // gave a modified time, and it then also fills a missing creation
                            // time.
                            if(modifyTime == 0){
                                String str = fsInfos.get(i).attribute.getLastaccesstime();
                                if(str != null && !str.equals("")){
                                    modifyTime = (long)(double)Double.valueOf(str);
                                    if(modifyTime < 10000000000L)
                                        modifyTime = modifyTime*1000L;
                                }
                            }
                            if(createTime == 0)
                                createTime = modifyTime;
                        }

                    } catch (Exception e){
                        // A parse failure keeps whichever times were already computed and still
                        // adds the entry to the page.
                        MyLog.w(TAG, e.toString());
                    }
                    // The parent path is the listed folder's full path; the permission string is
                    // "DWR" for directories and "-WR" for files.
                    files[i] = new MsgObj.FileObj(fsInfos.get(i).display, parentPath, isDirectory, modifySize, modifyTime, isDirectory? "DWR":"-WR", false);
                    files[i].setFileId(fsInfos.get(i).entryId);
                    if(fsInfos.get(i).entryId == null)
                        MyLog.e("blenda", "!!!!!!!!!!!!!entry id == null");
                    files[i].setParentId(folderId);
                    files[i].setCreateTime(createTime);
                    MyLog.d(TAG, "FILE NAME: " + fsInfos.get(i).display + "; modifyTime: " + modifyTime + "; createTime: " + createTime);
                    // The mime type is guessed from the display name through FileUtility, not
                    // taken from the service.
                    files[i].setMimeType( FileUtility.getMimeType(fsInfos.get(i).display));
                    Log.d(TAG, "name: " + fsInfos.get(i).display + "; mimetype: " + FileUtility.getMimeType(fsInfos.get(i).display));
                }
            }
            msgObj.setFileObjFiles(files);
        } 

        msgObj.setErrMsg(parseErrMsg(result));
        if (result == 0 ) {
            resultCode = 1;
        }

        msgObj.setResultCode(resultCode) ;
        msgObj.setPageNum(pageNum);
        msgObj.setEndPage(isEndPage);
        Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST, msgObj) ;
    	message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
	    MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);            
	    MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------", true);            
        mCloudStorageHandler.sendMessage(message);
    }

	/**
	 * Fetches a parent folder's decoded name and times with a getentryinfo POST for a search
	 * result, making up to five attempts one second apart. It returns {name, modifyTime,
	 * createTime}, the last two as boxed Long. When every attempt fails it throws an Exception
	 * whose message is the numeric error code, which search parses back into its errCode.
	 */
	private Object[] getParentFileInfo(ApiConfig apiCfg, String parentId) throws Exception{
        String xml = "<getentryinfo>"
		+"<token>"+apiCfg.token+"</token>"
		+"<isfolder>"+"1"+"</isfolder>"
		+"<entryid>"+parentId+"</entryid>"
		+"</getentryinfo>";
		
		int try_count = 0;
		int try_total_count = 5;
    	int errCode = 0;
        
		// retry up to try_total_count times, throwing the last error code as the message
		while(try_count < try_total_count){
			HttpOperation httpOperation = new HttpOperation();
			if(try_count > 0) 
				MyLog.d(TAG, "!!!  get parent file info try again : " + try_count);
			try {
				HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/fsentry/getentryinfo/", xml);
				if( response.getStatusLine().getStatusCode() == 200) {
					DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = mDocBuilder.parse( response.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList statuses = root.getElementsByTagName("status");
	
					if( statuses != null && statuses.item(0) != null &&
					statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0") ) {//OK
	
						String name = "";
						String display = "";
						String lastModify = null;
						String createTime = null;
						long modifyTime = 0;
						long createTimeLong = 0;
	
						if(root.getElementsByTagName("display") != null && root.getElementsByTagName("display").item(0) != null){
							display = root.getElementsByTagName("display").item(0).getTextContent();
						}	
	
						// The display field holds the name Base64-encoded as UTF-8; when it is
						// missing, the empty string is decoded instead.
						name = new String(Base64.decodeFast(display), "UTF8");
	
						// The last-write time is read from its own element first; otherwise it is
						// cut out of the attribute element's text, where the tags may appear
						// literally or percent-encoded. Example: in
						// "%3Clastwritetime%3E1500000000%3C%2Flastwritetime%3E" the opening mark
						// is 19 characters long, so the substring from index 19 up to the closing
						// mark is "1500000000".
						if(root.getElementsByTagName("lastwritetime") != null && root.getElementsByTagName("lastwritetime").item(0) != null){
							lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
						}else if(root.getElementsByTagName("attribute") != null && root.getElementsByTagName("attribute").item(0) != null){
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if(attribute != null){
								int head = -1;
								int rear = -1;
								String headMark = null;
								if(attribute.contains("<lastwritetime>")){
									head = attribute.indexOf("<lastwritetime>");
									headMark = "<lastwritetime>";
								}else if(attribute.contains("%3Clastwritetime%3E")){
									head = attribute.indexOf("%3Clastwritetime%3E");
									headMark = "%3Clastwritetime%3E";
								}
								if(attribute.contains("</lastwritetime>")){
									rear = attribute.indexOf("</lastwritetime>");
								}else if(attribute.contains("%3C%2Flastwritetime%3E")){
									rear = attribute.indexOf("%3C%2Flastwritetime%3E");
								}
								// Both marks must be found; the opening and closing marks may each
								// be in either form, independently.
								if(head != -1 && rear != -1)
									lastModify = attribute.substring(head+headMark.length(), rear);
							}
						}
	
						// Same seconds-to-milliseconds scaling as for listings; a value that fails
						// to parse leaves the time at 0 without failing the lookup.
						try {
							if(lastModify != null && !lastModify.equals("")){
								modifyTime = (long)(double)Double.valueOf(lastModify);
								if(modifyTime < 10000000000L){
									modifyTime *= 1000L;
								}
							}
						} catch (Exception e) {
							MyLog.d(TAG, e.toString());
						}
	
						// Creation time is found the same way: its own element first, then the
						// literal or percent-encoded tags inside the attribute text.
						if(root.getElementsByTagName("creationtime") != null && root.getElementsByTagName("creationtime").item(0) != null){
							createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
						}else if(root.getElementsByTagName("attribute") != null && root.getElementsByTagName("attribute").item(0) != null){
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if(attribute != null){
								MyLog.d(TAG, "ATTRIBUTE: " + attribute);
								int head = -1;
								int rear = -1;
								String headMark = null;
								if(attribute.contains("<creationtime>")){
									head = attribute.indexOf("<creationtime>");
									headMark = "<creationtime>";
								}else if(attribute.contains("%3Ccreationtime%3E")){
									head = attribute.indexOf("%3Ccreationtime%3E");
									headMark = "%3Ccreationtime%3E";
								}
								if(attribute.contains("</creationtime>")){
									rear = attribute.indexOf("</creationtime>");
								}else if(attribute.contains("%3C%2Fcreationtime%3E")){
									rear = attribute.indexOf("%3C%2Fcreationtime%3E");
								}
								if(head != -1 && rear != -1)
									createTime = attribute.substring(head+headMark.length(), rear);
							}
						}
	
						try {
							if(createTime != null && !createTime.equals("")){
								createTimeLong = (long)(double)Double.valueOf(createTime);
								if(createTimeLong < 10000000000L)
									createTimeLong *= 1000L;
							}
						} catch (Exception e) {
							MyLog.d(TAG, e.toString());
						}
						MyLog.d(TAG, "PARENT FILE NAME: " + name + "; modifyTime: " + modifyTime + "; createTimeLong: " + createTimeLong);
						// Boxed Long values are returned because search casts these array slots to
						// Long.
						return new Object[]{name,modifyTime,createTimeLong};
	
					} else {
						// A numeric non-zero status becomes errCode; a status that is not a number
						// raises NumberFormatException, which is handled by the generic catch
						// below.
						String sStatus = null;
						if( statuses.item(0) != null ) {
							sStatus = statuses.item(0).getTextContent();
							if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
								 errCode = Integer.valueOf(sStatus);
							} else {
								errCode = 999;
							}
						} else {
							errCode = 999;
						}
						// Only the final attempt throws; earlier failures fall through to the
						// sleep and the next attempt.
						if(try_count == try_total_count - 1){
							MyLog.d(TAG, "aws response xml status code: " + errCode + ", throw Exception");
							throw new Exception(String.valueOf(errCode));
						}
					}
										
				} else {
					// HTTP 500, 501, 503 and 504 become 205; any other non-200 status becomes 999.
					switch (response.getStatusLine().getStatusCode()) {
					    case 500:
					    case 501:
					    case 503:
					    case 504: {
					    	errCode = 205;
					    	break;
					    }
					    default: {
					    	errCode = 999;
					    	break;
					    }
					}
					if(try_count == try_total_count - 1){
						MyLog.d(TAG, "response.getStatusLine().getStatusCode(): " + response.getStatusLine().getStatusCode() + ", throw Exception");
						throw new Exception(String.valueOf(errCode));
					}
					
				}

			} catch (IOException e) {
				// Network failures become 1000; as elsewhere, only the final attempt turns this
				// into a thrown Exception.
				errCode = 1000;
				if(try_count == try_total_count - 1){
					MyLog.d(TAG, "throw IOException: " + e.toString());
					throw new Exception(String.valueOf(errCode));
				}
			} catch (Exception e) {
				// The Exceptions thrown inside the try on the final attempt are caught here too;
				// since their errCode is already nonzero it is kept and thrown again with the same
				// code. errCode also carries over from earlier attempts, so only a still-zero code
				// becomes 999.
				if( e instanceof HcOperationException){
                    errCode = 6003;
                }else{
                    if( errCode == 0 ) {
                        errCode = 999;
                    }
                }
				if(try_count == try_total_count - 1){
					MyLog.d(TAG, "throw Exception: " + e.toString());
					throw new Exception(String.valueOf(errCode));
				}
			}finally {
				// Each attempt builds its own HttpOperation and shuts it down here, whether the
				// attempt succeeded or failed.
				httpOperation.shutDown();
			}

			// Sleeps only after a failed, non-final attempt; a success has already returned. A
			// fully failing lookup therefore sleeps four times before throwing, and an interrupt
			// propagates through the throws clause.
			Thread.sleep(1000);
			try_count++;
		}
		return null;
	}

	/**
	 * Makes one getentryinfo POST without retry and fills the request's own path FileObj with
	 * name, parent id, size, times, and source and thumbnail URLs. The same MsgObj is then posted
	 * as MSG_CLOUD_RESPONE_FILE_INFO.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyTo){
    	short resultCode = -1;
	
	    ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 106, 4);
			return;
	    }
    	int errCode = 0;
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
    	if( null == fileObj ){
    		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 106, 5);
			return;
	    }
    	String entryId = fileObj.getFileId();
    	// isFolder comes from a ternary, so in practice only a missing entry id trips the check
    	// below.
    	String isFolder = fileObj.getIsDirectory() ? "1":"0";
    	if( null == entryId || null == isFolder){
    		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 106, 5);
			return;
	    }

		String xml = "<getentryinfo>"
        +"<token>"+apiCfg.token+"</token>"
        +"<isfolder>"+isFolder+"</isfolder>"
        +"<entryid>"+entryId+"</entryid>"
        +"</getentryinfo>";
		HttpOperation httpOperation = new HttpOperation();
		try {
			HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/fsentry/getentryinfo/", xml);

			if( response.getStatusLine().getStatusCode() == 200) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse( response.getEntity().getContent());
				Element root = doc.getDocumentElement();
				NodeList statuses = root.getElementsByTagName("status");

				if( statuses != null && statuses.item(0) != null &&
				statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0") ){//OK

					String isfolder = "";
					String name = "";
					String parentid = "";
					String lastModify = null;

					String createTime = null;
					long modifyTime = 0;
					long createTimeLong = 0;

					if(root.getElementsByTagName("isfolder") != null && root.getElementsByTagName("isfolder").item(0) != null){
						isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
					}

					String display = "";				
					if(root.getElementsByTagName("display") != null && root.getElementsByTagName("display").item(0) != null){
						display = root.getElementsByTagName("display").item(0).getTextContent();
					}	

					name = new String(Base64.decodeFast(display), "UTF8");

					if(root.getElementsByTagName("parent") != null && root.getElementsByTagName("parent").item(0) != null){
						//getFileParentId
						parentid = root.getElementsByTagName("parent").item(0).getTextContent();
					}

					if(root.getElementsByTagName("lastwritetime") != null && root.getElementsByTagName("lastwritetime").item(0) != null){
						lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
					}else if(root.getElementsByTagName("attribute") != null && root.getElementsByTagName("attribute").item(0) != null){
						String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
						if(attribute != null){
							int head = -1;
							int rear = -1;
							String headMark = null;
							if(attribute.contains("<lastwritetime>")){
								head = attribute.indexOf("<lastwritetime>");
								headMark = "<lastwritetime>";
							}else if(attribute.contains("%3Clastwritetime%3E")){
								head = attribute.indexOf("%3Clastwritetime%3E");
								headMark = "%3Clastwritetime%3E";
							}
							if(attribute.contains("</lastwritetime>")){
								rear = attribute.indexOf("</lastwritetime>");
							}else if(attribute.contains("%3C%2Flastwritetime%3E")){
								rear = attribute.indexOf("%3C%2Flastwritetime%3E");
							}
							if(head != -1 && rear != -1)
								lastModify = attribute.substring(head+headMark.length(), rear);
						}
					}

					try {
						if(lastModify != null && !lastModify.equals("")){
							modifyTime = (long)(double)Double.valueOf(lastModify);
							if(modifyTime < 10000000000L){
								modifyTime *= 1000L;
							}
						}
					} catch (Exception e) {
						MyLog.d(TAG, e.toString());
					}

					if(root.getElementsByTagName("creationtime") != null && root.getElementsByTagName("creationtime").item(0) != null){
						createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
					}else if(root.getElementsByTagName("attribute") != null && root.getElementsByTagName("attribute").item(0) != null){
						String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
						if(attribute != null){
							MyLog.d(TAG, "ATTRIBUTE: " + attribute);
							int head = -1;
							int rear = -1;
							String headMark = null;
							if(attribute.contains("<creationtime>")){
								head = attribute.indexOf("<creationtime>");
								headMark = "<creationtime>";
							}else if(attribute.contains("%3Ccreationtime%3E")){
								head = attribute.indexOf("%3Ccreationtime%3E");
								headMark = "%3Ccreationtime%3E";
							}
							if(attribute.contains("</creationtime>")){
								rear = attribute.indexOf("</creationtime>");
							}else if(attribute.contains("%3C%2Fcreationtime%3E")){
								rear = attribute.indexOf("%3C%2Fcreationtime%3E");
							}
							if(head != -1 && rear != -1)
								createTime = attribute.substring(head+headMark.length(), rear);
						}
					}

					try {
						if(createTime != null && !createTime.equals("")){
							createTimeLong = (long)(double)Double.valueOf(createTime);
							if(createTimeLong < 10000000000L)
								createTimeLong *= 1000L;
						}
					} catch (Exception e) {
						MyLog.d(TAG, e.toString());
					}

					long size = 0;
					String mimeType = null;
					// Size and mime type are read only when the service reports a file; folders
					// keep size 0 and no mime type, so no thumbnail URL is built for them.
					if(isfolder.equals("0")){
						if(root.getElementsByTagName("mimetype") != null && root.getElementsByTagName("mimetype").item(0) != null){
							mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
						}
						if(root.getElementsByTagName("filesize") != null && root.getElementsByTagName("filesize").item(0) != null){
							String filesize = root.getElementsByTagName("filesize").item(0).getTextContent();
							// A filesize that is not a number throws NumberFormatException, which
							// fails the whole reply with 999.
							if(filesize != null && !filesize.equals("") && Long.valueOf(filesize) != null){
								size = Long.valueOf(filesize);
							}
						}
					}

					// A source URL is built for every successful entry, folders included.
					String sourceUrl = getSourceUrl(apiCfg, entryId);
					String thumbnailUrl = null;
					if(mimeType != null){
						thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId, LARGETHUMBNAIL_TARGET_SIZE);
					}
					fileObj = msgObj.getFileObjPath();
					fileObj.setFileName(name);
					fileObj.setParentId(parentid);
					fileObj.setFileSize(size);
					fileObj.setLastModified(modifyTime);
					fileObj.setCreateTime(createTimeLong);
					fileObj.setSourceUri(sourceUrl);
					fileObj.setThumbnailUri(thumbnailUrl);
					msgObj.setFileObjPath(fileObj);
				} else {
					String sStatus = null;
					if( statuses.item(0) != null ) {
						sStatus = statuses.item(0).getTextContent();
						if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
							 errCode = Integer.valueOf(sStatus);
						} else {
							errCode = 999;
						}
					} else {
						errCode = 999;
					}
				}					
			} else {
				errCode = 999;
			}
		} catch (IOException e) {
			errCode = 1000;
		} catch (Exception e) {
            if( e instanceof HcOperationException){
                errCode = 6003;
            }else{
                errCode = 999;
            }
        }
		// Shutdown runs after the catches rather than in finally; since every Exception is caught
		// above, it is still reached on every path except an Error.
		httpOperation.shutDown();
		// On success errMsg is not written, so it keeps whatever value the request already held.
		if(errCode == 0){
			resultCode = 1;
		}else{
            msgObj.setErrMsg(parseErrMsg(errCode));
		}
		msgObj.setResultCode(resultCode);
		    
		Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO, msgObj);
		message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
		mCloudStorageHandler.sendMessage(message);
	}

	/**
	 * For each file, asks the service for the entry's mime type, then downloads a bitmap: a
	 * resized photo for images or a snapshot for videos. The bitmap is attached to a copy of the
	 * FileObj and one MSG_CLOUD_RESPONE_FILE_THUMBNAIL reply is posted per file, so a batch yields
	 * as many replies as files.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyTo){
	
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 107, 4);
			return;
	    }

        MsgObj.FileObj file = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = null;
        if (file != null) {
            files = new MsgObj.FileObj[]{ file };
        } else {
            files = msgObj.getFileObjFiles();
        }

		if(null == files || 0 == files.length){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
            sendErrMsg(msgObj, replyTo, 107, 5);
			return ;
		}
		
		int errCode = 0;

		for(int i = 0; i<files.length; i++){
			errCode = 0;
			// A null file or one without an id gets its own error reply, sent on the shared msgObj
			// with that file set as its path, and the loop moves on to the next file.
			if(null == files[i] || null == files[i].getFileId()){
	            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);            
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
                msgObj.setFileObjPath(files[i]);
	        	sendErrMsg(msgObj, replyTo, 107, 5);
				continue;
			}

			// Working on a clone leaves the caller's FileObj untouched; only the reply carries the
			// bitmap.
			MsgObj.FileObj fileObj = MsgObj.FileObj.clone(files[i]);

			String entryId = fileObj.getFileId();

			// The request argument is read as the requested "WxH" size.
			String size = msgObj.getArgument();
			int size_format = 1;

			String xml = "<getentryinfo>"
			+"<token>"+apiCfg.token+"</token>"
			+"<isfolder>0</isfolder>"//only get file
			+"<entryid>"+entryId+"</entryid>"
			+"</getentryinfo>";

			String mimeType = null;
			HttpOperation httpOperation = new HttpOperation();
			try {
				HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/fsentry/getentryinfo/", xml);
				
				if( response.getStatusLine().getStatusCode() == 200) {
					DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = mDocBuilder.parse( response.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList statuses = root.getElementsByTagName("status");

					if( statuses != null && statuses.item(0) != null &&
					statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0") ){//OK

						String isfolder = "";
						if(root.getElementsByTagName("isfolder") != null && root.getElementsByTagName("isfolder").item(0) != null)
							isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
						if(isfolder.equals("0")){
							if(root.getElementsByTagName("mimetype") != null && root.getElementsByTagName("mimetype").item(0) != null)
								mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();

                            // map the requested "WxH" size to the service's size format
                            if(size == null)
                                size_format = 1;
                            else{
                                // The larger side picks the format: up to 50 gives 2, up to 100
                                // gives 1, up to 150 gives 4, up to 640 gives 3, and above that 0.
                                // Examples: "96x96" gives 1, "200x120" gives 3, "800x600" gives 0.
                                // A string without "x" makes substring throw, which is reported as
                                // 999.
                                int index = size.indexOf("x");
                                int width = Integer.valueOf(size.substring(0, index));
                                int height = Integer.valueOf(size.substring(index+1, size.length()));
                                int max = width > height? width : height;

                                if(max < 50 || max == 50)
                                    size_format = 2;
                                else if(max < 100 || max == 100)
                                    size_format = 1;
                                else if(max < 150 || max == 150)
                                    size_format = 4;
                                else if(max < 640 || max == 640)
                                    size_format = 3;
                                else
                                    size_format = 0;
                            }

							Bitmap bmp = null;
							// Images and videos use different helpers, and only the photo helper
							// receives the size format. Any other mime type gets a null thumbnail
							// yet is still answered with result 1.
							if(null != mimeType && mimeType.indexOf("image") == 0) {
								GetResizedPhotoHelper getResizedPhotoHelper = new GetResizedPhotoHelper(Long.valueOf(fileObj.getFileId()), size_format);							
								bmp = getResizedPhotoHelper.process(apiCfg);	
								MyLog.d(TAG, "AWS + " + " - setThumbnail : " + bmp.getWidth() + " x " + bmp.getHeight() + "byte: " + bmp.getByteCount());
								fileObj.setThumbnail(bmp);
							} else if(null != mimeType && mimeType.indexOf("video") == 0){
								GetVideoSnapshotHelper getVideoSnapshotHelper = new GetVideoSnapshotHelper(Long.valueOf(fileObj.getFileId()));
								bmp = getVideoSnapshotHelper.process(apiCfg);
								fileObj.setThumbnail(bmp);
							} else {
								MyLog.d(TAG, "get mimeType error");
								fileObj.setThumbnail(null);
							}

						} else {
							MyLog.d(TAG, "get mimeType error");
							fileObj.setThumbnail(null);
						}
					} else {
						String sStatus = null;
						if( statuses.item(0) != null ) {
							sStatus = statuses.item(0).getTextContent();
							if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null) {	
								errCode = Integer.valueOf(sStatus);
							} else {
								errCode = 999;
							}
						} else {
							errCode = 999;
						}
						
					}

				} else {
					errCode = 999;
				}
			} catch (APIException e) {
				// Helper failures carry the service status in APIException.status.
				errCode = e.status;
			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
                if( e instanceof HcOperationException){
                    errCode = 6003;
                }else{
                    errCode = 999;
                }
            }
			httpOperation.shutDown();
			// Each reply gets a fresh MsgObj holding the clone plus the request's argument,
			// message id and thumbnail type; result is 1 unless errCode is nonzero.
			MsgObj tmpobj = new MsgObj(msgObj.getStorageObj());
            tmpobj.setArgument(msgObj.getArgument());
            tmpobj.setMsgId(msgObj.getMsgId());
            tmpobj.setThumbnailType(msgObj.getThumbnailType());
			tmpobj.setFileObjPath(fileObj);
			short resultCode = 1;
			if(errCode != 0){
				resultCode = -1;
				tmpobj.setErrMsg(parseErrMsg(errCode));
			}
			tmpobj.setResultCode(resultCode);
			Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL, tmpobj);
			message.replyTo = replyTo;
		    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);            
            MyLog.d(TAG, "---------\terrMsg: " + tmpobj.getErrMsg() + " ---------", true);            
		    mCloudStorageHandler.sendMessage(message);
		}
	}

    /**
     * Moves or copies the selected entries into the target folder, depending on whether the
     * argument is "1". While it works it posts MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD replies
     * with result code 2 and progress, and it ends with one final reply on the request MsgObj with
     * result 1 or -1. Missing config, selection or target id gets a single error reply instead.
     */
    private  void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo){

		short resultCode = -1;
	
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 110, 4);
			return;
	    }

		MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
	    MsgObj.FileObj targetFolderObj = msgObj.getFileObjPath();
		if(copyFileObj == null || targetFolderObj == null || copyFileObj.length == 0){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}
		String targetFolderId = targetFolderObj.getFileId();
		if(targetFolderId == null){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}

		int errCode = 0;

		String accountName = msgObj.getStorageObj().getStorageName();

		// Each entry is moved with one XML POST; the first failure stops the loop, and entries
		// moved before it stay moved.
		if(msgObj.getArgument().equals("1")){// move the entries into the target folder
			String copyFileName;
			String copyFileId;
			Boolean isDirectory;
			HttpOperation httpOperation = new HttpOperation();
			try {
				for(int i = 0; i<copyFileObj.length; i++){

					// Progress replies use their own MsgObj so the final reply's fields are not
					// disturbed.
					MsgObj tmpObj = new MsgObj(msgObj.getStorageObj());
					tmpObj.setArgument(msgObj.getArgument());
					tmpObj.setFileObjFiles(msgObj.getFileObjFiles());
					tmpObj.setFileObjPath(msgObj.getFileObjPath());
					tmpObj.setMsgId(msgObj.getMsgId());

					copyFileName = copyFileObj[i].getFileName();
					copyFileId = copyFileObj[i].getFileId();
					isDirectory = copyFileObj[i].getIsDirectory();
					MyLog.d(TAG, "copy file: " + copyFileName + " -- " + copyFileId + " -- " + isDirectory);
					String xml = "<move>"
					+"<token>"+apiCfg.token+"</token>"
					+"<userid>"+accountName+"</userid>"
					+"<id>"+copyFileId+"</id>"
					+"<parent>"+targetFolderId+"</parent>"
					+"</move>";

					HttpResponse response = null;
					// Folders and files use separate move endpoints but the same XML body.
					if(isDirectory){//folder
						response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/folder/move/", xml);
					} else {
						response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/file/move/", xml);
					}

					if( response.getStatusLine().getStatusCode() == 200) {
						DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc = mDocBuilder.parse( response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList statuses = root.getElementsByTagName("status");
						if(statuses != null && statuses.item(0) != null &&
						statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0")){//OK
							// Move progress counts entries, not bytes: with three entries the
							// replies show 1/3, 2/3 and 3/3 before the final reply.
							tmpObj.setResultCode(2);
							tmpObj.setCopyProgress(i + 1, copyFileObj.length);

							Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, tmpObj);
							message.replyTo = replyTo;
							MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
                            MyLog.d(TAG, "---------\terrMsg: " + tmpObj.getErrMsg() + " ---------", true);      
		                    MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
		                    MyLog.d(TAG, "---------\tcopy size: " + tmpObj.getCopySize() + " total size: " + tmpObj.getCopyTotalSize() + " ---------", true);
							mCloudStorageHandler.sendMessage(message);
						} else {

							String sStatus = null;
							if( statuses.item(0) != null ) {
								sStatus = statuses.item(0).getTextContent();
								if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
								 	errCode = Integer.valueOf(sStatus);
								} else {
									errCode = 999;
								}
							} else {
								errCode = 999;
							}

							// Throwing leaves the loop at the first failed entry; the errCode
							// already parsed from the status is kept by the catch below.
							throw new Exception("Error : " );

						}
						
					} else {
						
						errCode = 999;

						throw new Exception("Error : " );

					}
				}
		    	resultCode = 1;

			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
                if( e instanceof HcOperationException){
                    errCode = 6003;
                }else{
                    // Only a still-zero errCode becomes 999, so a status parsed before the throw
                    // is what the reply reports.
                    if(errCode == 0){
                        errCode = 999;
                    }
                }
			} finally {
				// The final reply is sent from finally, so exactly one closing message follows the
				// progress messages whether the loop finished or stopped early.
				httpOperation.shutDown();
                msgObj.setErrMsg(parseErrMsg(errCode));
				msgObj.setResultCode(resultCode);
				Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);
				message.replyTo = replyTo;
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);   
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);      
                MyLog.d(TAG, "---------\tcopy finishes ---------", true);            
				mCloudStorageHandler.sendMessage(message);
			}
		}else{// copy the expanded entries one by one
			// Copy mode first flattens the selection into a list of folders and files with their
			// paths, sizes and a total size, then recreates folders and copies files in list
			// order.
			resultCode = -1;
            double copySize = 0;
			AsusWebStorageFileUtility.ExpandAsusWebStorageFilesInfo copyFilesInfo = null;
			try {
				// A null expansion or an IOException ends the copy with an immediate reply error
				// of 999, passed straight to sendErrMsg without parseErrMsg.
				copyFilesInfo = AsusWebStorageFileUtility.expandFiles(apiCfg, copyFileObj);
                if(null == copyFilesInfo){
			    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
            		MyLog.d(TAG, "---------\terrMsg: 999 ---------", true);            
	    			sendErrMsg(msgObj, replyTo, 110, 999);
	    			return;
                }

			} catch (IOException e1) {
				
			    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
            	MyLog.d(TAG, "---------\terrMsg: 999 ---------", true);            
	    		sendErrMsg(msgObj, replyTo, 110, 999);
	    		return;
			}

			//save new folder id for create new folder use
			HashMap<String, String> parentIdMapping = new HashMap<String, String>();
            // Paths whose parent is "/" land in the target folder. Each created folder records its
            // own path here, so its children can find their new parent id; this needs every folder
            // to come before its contents in the expanded list. Example: creating "/Photos"
            // records its new id, and "/Photos/a.jpg" is then copied into that id.
            parentIdMapping.put("/", targetFolderObj.getFileId());
			HttpOperation httpOperation = new HttpOperation();
			try {
				for(int i = 0; i<copyFilesInfo.files.size(); i++){
					MsgObj tmpObj = new MsgObj(msgObj.getStorageObj());
					tmpObj.setArgument(msgObj.getArgument());
					tmpObj.setFileObjFiles(msgObj.getFileObjFiles());
					tmpObj.setFileObjPath(msgObj.getFileObjPath());
					tmpObj.setMsgId(msgObj.getMsgId());
					AsusWebStorageFileUtility.CopyFile eachFile = copyFilesInfo.files.get(i);
					File tempFile = new File(eachFile.mPath);

					if(eachFile.mIsDirectory){
						//create new folder
						String aws_parent = parentIdMapping.get(tempFile.getParent());
						//add file attribute
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						long now = cal.getTimeInMillis()/1000;

						StringBuilder sb = new StringBuilder();
						sb.append("<creationtime>").append(now).append("</creationtime>");
						sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
						sb.append("<lastwritetime>").append(now).append("</lastwritetime>");

						String attribute = sb.toString();

						long folderId = 0;
						FolderCreateHelper helper = new FolderCreateHelper(aws_parent, eachFile.mFileName, attribute);
						FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);
						errCode = response.getStatus();
						if(errCode != 0) {                   
							MyLog.w(TAG, "Error : can't insert Folder");
							throw new Exception("Error : can't insert Folder");
						} else {
							folderId = response.getId();
						}

						// Recorded only after the folder was created successfully; a failed create
						// has already thrown.
						parentIdMapping.put(eachFile.mPath, String.valueOf(folderId));

					} else {
						//search parent path id
						String parentId = parentIdMapping.get(tempFile.getParent());
						// A file whose parent folder was never mapped stops the whole copy.
						if(parentId == null){
							MyLog.w(TAG, "Error : can't get ParentId");
							throw new Exception("Error : can't get ParentId");
						}

						//copy file
						String xml = "<copy><token>"+apiCfg.token+"</token>"
					    +"<userid>"+accountName+"</userid>"
                        +"<parent>"+parentId+"</parent>"
                        +"<fileid>"+eachFile.mFileId+"</fileid>"
                        +"</copy>";
				
						HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/file/copy/", xml);
						if(response.getStatusLine().getStatusCode() != 200) {
							errCode = 999;
							throw new Exception("Error : can't insert Folder");
						}
						DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc = mDocBuilder.parse( response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList statuses = root.getElementsByTagName("status");
						if( statuses.item(0) != null && statuses.item(0).getTextContent() != null 
							&& statuses.item(0).getTextContent().equals("0") ) {//OK
                            // Copy progress is in bytes: file sizes add up against the expanded
                            // total, and folders add nothing. Example: files of 2 and 3 units out
                            // of 5 report 2/5 and then 5/5.
                            copySize = copySize + eachFile.mFileSize;
                            tmpObj.setResultCode(2);
                            tmpObj.setCopyProgress(copySize, copyFilesInfo.totalSize);

                            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, tmpObj);
                            message.replyTo = replyTo;
                            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);            
                            MyLog.d(TAG, "---------\terrMsg: " + tmpObj.getErrMsg() + " ---------", true);      
                            MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
                            MyLog.d(TAG, "---------\tcopy size: " + tmpObj.getCopySize() + " total size: " + tmpObj.getCopyTotalSize() + " ---------", true);
                            mCloudStorageHandler.sendMessage(message);
						} else {

                            String sStatus = null;
							if( statuses.item(0) != null ) {
								sStatus = statuses.item(0).getTextContent();
								if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
								 	errCode = Integer.valueOf(sStatus);
								} else {
									errCode = 999;
								}
							} else {
								errCode = 999;
							}

							throw new Exception("Error : can't insert Folder");
					
						}
					}
				}
				resultCode = 1;
			} catch (APIException e) {
		        // APIException here comes from FolderCreateHelper and carries the service status.
		        errCode = e.status ;
			} catch (IOException e) {
		        errCode = 1000;
			} catch (Exception e) {
                if( e instanceof HcOperationException){
                    errCode = 6003;
                }else{
                    if(errCode == 0){
                        errCode = 999;
                    }
                }
			}
			// Unlike the move branch this is not in finally, but every Exception is caught above,
			// so the final reply is still sent after any caught failure.
			httpOperation.shutDown();

            msgObj.setErrMsg(parseErrMsg(errCode));
			msgObj.setResultCode(resultCode);
			Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);   
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);      
            MyLog.d(TAG, "---------\tcopy finishes ---------", true);            
			mCloudStorageHandler.sendMessage(message);
		}
	}

	/**
	 * Creates one folder named by the first entry of the file array inside the folder given by the
	 * path object's id. The folder's creation, access and write times are set to now in seconds.
	 * On success the new id is written into that first entry, and the same MsgObj is posted as
	 * MSG_CLOUD_RESPONE_CREATE_FOLDER.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyTo){

		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 111, 4);
			return;
	    }
	    MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newNamefileObj = msgObj.getFileObjFiles();
		if(newNamefileObj == null || fileObj == null || newNamefileObj.length == 0 || newNamefileObj[0] == null ){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);   
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 111, 5);
			return;
		}
		String entryId = fileObj.getFileId();
		String folderName = newNamefileObj[0].getFileName();

		if(null == entryId ||  folderName == null){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);   
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 111, 5);
			return;
		}

		//add file attribute
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = cal.getTimeInMillis()/1000;

		StringBuilder sb = new StringBuilder();
		sb.append("<creationtime>").append(now).append("</creationtime>");
		sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
		sb.append("<lastwritetime>").append(now).append("</lastwritetime>");

		String attribute = sb.toString();

		long folderId = 0;
		int errCode = 0;
		FolderCreateHelper helper = new FolderCreateHelper(entryId, folderName, attribute);
		try {
			FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);
			errCode = response.getStatus();
			if(errCode == 0) {
				folderId = response.getId();
			}
		} catch (APIException e) {
			errCode = e.status;
		} catch (Exception e) {
		    errCode = 999;
		}
		short resultCode = 1;
		if(errCode != 0){
			resultCode = -1;
            msgObj.setErrMsg(this.parseErrMsg(errCode));
		}
		// The new id is written only on success; on failure the entry keeps whatever id it had.
		if( errCode == 0 ) {
        	msgObj.getFileObjFiles()[0].setFileId(String.valueOf(folderId));
        }
		msgObj.setResultCode(resultCode);
		Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
		message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);   
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
		mCloudStorageHandler.sendMessage(message);
	}

    /**
     * Deletes the entries one after another with the file or folder remove helper chosen from each
     * entry's isDirectory flag. The first non-zero status stops the loop and one
     * MSG_CLOUD_RESPONE_DELETE_FILES reply reports the outcome; entries deleted before a failure
     * stay deleted.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo){

		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 112, 4);
			return;
	    }

	    MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
	    if(fileObjs == null || fileObjs.length == 0){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 112, 5);
			return;
	    }

	    int errCode = 0;
    	try {
            for(int i=0 ; i<fileObjs.length ; i++){
                // A null entry or missing id partway through sends error 5 and returns, after the
                // earlier entries in the list have already been removed.
                if(null == fileObjs[i] || null == fileObjs[i].getFileId()){
	                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);            
                    MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	        sendErrMsg(msgObj, replyTo, 112, 5);
				    return;
                }
                fileObjs[i].getFullPath();
                fileObjs[i].getFileName();
                String entryId = fileObjs[i].getFileId();
                boolean isDirectory = fileObjs[i].getIsDirectory();

                BaseHelper helper = null;
        		ApiResponse rsp = null;
        		if(!isDirectory){
        			helper = new FileRemoveHelper(entryId);
        		} else {
        			helper = new FolderRemoveHelper(entryId);
			    }

		        rsp = helper.process(apiCfg);
                errCode = rsp.getStatus();
                if( errCode != 0 ) {
				    // Throwing carries the nonzero status out of the loop; the generic catch keeps
				    // it because it is no longer zero.
				    throw new Exception("Error : ");
    	        }
            }
		} catch (APIException e) {
			errCode = e.status;
		} catch (Exception e) {
		    if( errCode == 0 ) {
		        errCode = 999;
		    }
		}
		short resultCode = -1;
        if( errCode != 0 ) {
	        resultCode = -1;
            msgObj.setErrMsg(parseErrMsg(errCode));
        } else {
            resultCode = 1;
        }
	    msgObj.setResultCode(resultCode);
	    Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
	    message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
	    mCloudStorageHandler.sendMessage(message);

    }
 
	/**
	 * Renames the entry given by the path object to the name of the first entry in the file array,
	 * using the folder or file rename helper chosen from the path object's isDirectory flag. On
	 * success the path object's name is updated before the same MsgObj is posted as
	 * MSG_CLOUD_RESPONE_RENAME_FILE.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo){
		short resultCode = -1;
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 113, 4);
			return;
	    }
	    int errCode = 0;
	    MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newNamefileObj = msgObj.getFileObjFiles();
		if(newNamefileObj == null || fileObj == null || newNamefileObj.length == 0 || newNamefileObj[0] == null ){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}
		String entryId = fileObj.getFileId();
		String folderName = newNamefileObj[0].getFileName();
		if(null == entryId ||  folderName == null){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}
		boolean isDirectory = fileObj.getIsDirectory();
		BaseHelper helper = null;
		if(isDirectory){
		    // Both boolean flags are passed as false to either rename helper.
		    helper = new FolderRenameHelper(entryId, false, false, folderName);
        } else {
            helper = new FileRenameHelper(entryId, false, false, folderName);
        }
		try{
			ApiResponse rsp = helper.process(apiCfg);
            errCode = rsp.getStatus() ;
	    } catch (APIException e) {
            errCode = e.status;
        } catch (Exception e) {
            errCode = 999;
        }
        if( errCode == 0 ) {
            resultCode = 1;
        } else {
            resultCode = -1;
            msgObj.setErrMsg(parseErrMsg(errCode));
        }
        msgObj.setResultCode(resultCode) ;
        if ( resultCode == 1 ){
            msgObj.getFileObjPath().setFileName(folderName);
        }
	    Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
        message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
	    mCloudStorageHandler.sendMessage(message);
    }
  
    /**
     * Serves both search entry points; what is at once the reply message code and the mode. With
     * 115 a path object is required and its id limits the search scope; otherwise the scope is the
     * sync folder. The argument is JSON with keyword, kind (default 2) and ext. Results are
     * fetched page by page through SqlQueryHelper, and each result is enriched with its parent
     * folder's name and times.
     */
    private void search(MsgObj msgObj, Messenger replyTo, int what) {
        short resultCode = -1;

	    int errCode = 0;
	    ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, what, 4);
			return;
	    }
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        String queryString = msgObj.getArgument();

        if(fileObj == null && what == 115) { 
            MyLog.d(TAG, "FILE OBJ IS NULL");
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
            sendErrMsg(msgObj, replyTo, what, 5);
            return;
        }
        
        String keyword  = null;
        int kind = 2;
        String ext = null;
        
        // A malformed query is only logged; the search then runs with a null keyword, kind 2 and
        // no extensions.
        try {
            JSONObject tokenJson = new JSONObject(queryString);
            if ( tokenJson.has("keyword") )
                keyword = (String)tokenJson.getString("keyword");
            if ( tokenJson.has("kind") )
                kind = tokenJson.getInt("kind");
            else
                kind = 2;
            if ( tokenJson.has("ext") )
            ext = (String)tokenJson.getString("ext");
        } catch (JSONException e) {
            MyLog.d(TAG, "exception: ");
            e.printStackTrace();
        }

        String mimeType = null;
        // Only these two exact extension lists map to an image or video wildcard, and that one
        // mime type is used to build thumbnail URLs for every result; any other list leaves
        // results without thumbnail URLs.
        if(ext != null){
            if(ext.equals("jpg gif png jpeg bmp")){
                mimeType = "image/*";
            }else if(ext.equals("avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv")){
                mimeType = "video/*";
            }
        }

        // The storage name is also set as the config's userid before any query runs.
        String accountName = msgObj.getStorageObj().getStorageName();
        //set myid for mine file
        apiCfg.userid = accountName;
        SqlQueryHelper helper = new SqlQueryHelper(keyword, null, kind, 0);
        String fileIdString = null;
        if(fileObj != null && what == 115)
            fileIdString = fileObj.getFileId();
        MyLog.d(TAG, "search folder id: " + fileIdString);
        // A missing id or the literal "root" resolves the scope to the sync folder looked up from
        // the service; a failed lookup ends the search with a single error reply whose code has
        // already been through parseErrMsg.
        if("root".equals(fileIdString) || fileIdString == null){
            //set Ancestor id
            GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
            try {
                GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)mySyncFolder.process(apiCfg);

                errCode = rsp.getStatus();

                if ( errCode == 0 ) {
                    MyLog.d(TAG, "setAncestorId: " + rsp.getId());
                    helper.setAncestorId(rsp.getId());
                }
    		} catch (APIException e) {
                MyLog.d(TAG, "throw APIException: " + e.toString());
                errCode = e.status;
            }

            if ( errCode != 0) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);            
                MyLog.d(TAG, "---------\terrMsg: " + parseErrMsg(errCode) + " ---------", true);            
                sendErrMsg(msgObj, replyTo, what, parseErrMsg(errCode));
                return;
            }
        }else{
            MyLog.d(TAG, "setAncestorId: " + fileIdString);
        	helper.setAncestorId(fileIdString);
        }
        helper.setPageSize(PAGE_SIZE);
        helper.setExtensions(ext);
        // Parent lookups are cached by parent id across all pages, so each distinct parent is
        // fetched at most once; lookups that return null are not cached.
        HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
        long createTimeLong = 0;
        long modifyTimeLong = 0;
        int offset = 0;
        int total = 0;
        int pageNum = 0;
        boolean hasNextPage = false;
        // The offset advances by PAGE_SIZE after each successful page and another page follows
        // while total exceeds it. Example with 250 results: the first page moves the offset to 200
        // and 50 remain, so a second page is fetched, which moves the offset to 400 and ends the
        // loop.
        do{
            resultCode = -1;
            MyLog.d(TAG, "offset: " + offset);
            helper.setOffset(offset);
            hasNextPage = false;
            MsgObj tmpobj = new MsgObj(msgObj.getStorageObj());
            tmpobj.setArgument(msgObj.getArgument());
            tmpobj.setMsgId(msgObj.getMsgId());
            tmpobj.setFileObjPath(msgObj.getFileObjPath());
            int tempnum = 0;
	        try {
		        SqlQueryResponse response = (SqlQueryResponse) helper.process(apiCfg);
                errCode = response.getStatus();
                MyLog.d(TAG, "err code: " + errCode);
                total = 0;
	        	if( errCode == 0 ) {
                    total = response.getTotal();
                    MyLog.d(TAG, "total: " + total);
                    MyLog.d(TAG, "response size: " + response.getEntryList().size());

	        		// An empty result list still counts as success but leaves the reply with no
	        		// file array.
	        		if( response.getEntryList() != null && response.getEntryList().size() != 0 ) {

                        MsgObj.FileObj[] files = new MsgObj.FileObj[response.getEntryList().size()];

	        		    for ( int i = 0; i < response.getEntryList().size(); i++ ) {
	        			    EntryInfo entry = (EntryInfo)response.getEntryList().get(i);
						
	        			    String fileId = entry.getId();
	        			    String rawentryname = entry.getRawentryname();
	        			    String parentId = entry.getParent(); 
	        			    long size = entry.getSize();

                            String createTime = null;
                            String modifyTime = null;
                            Attribute attribute = entry.getAttribute();
                            //get create time and modify time
                            createTime = attribute.getCreationtime();
                            // Creation and write times use the same seconds-to-milliseconds
                            // scaling as listings, and both are reset for each entry so values
                            // never leak from the previous one.
                            modifyTime = attribute.getLastwritetime();
                  
                            MyLog.d(TAG, "id: " + fileId + "; name: " + rawentryname + "; createTime: " + createTime + "; modifytime: " + modifyTime);
                            try {
                                createTimeLong = 0;
                                modifyTimeLong = 0;
                                if(createTime != null && !createTime.equals("")){
                                    createTimeLong = (long)(double)Double.valueOf(createTime);
                                    if(createTimeLong < 10000000000L)
                                        createTimeLong *= 1000L;
                                }
                                if(modifyTime != null && !modifyTime.equals("")){
                                    modifyTimeLong = (long)(double)Double.valueOf(modifyTime);
                                    if(modifyTimeLong < 10000000000L)
                                        modifyTimeLong *= 1000L;
                                }
                                MyLog.d(TAG, "id: " + fileId + "; name: " + rawentryname + "; createTime: " + modifyTimeLong + "; modifytime: " + modifyTimeLong);
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }    
				
	        			    // A result without a kind aborts the rest of this page with error 999,
	        			    // and because hasNextPage stays false the search stops.
	        			    EntryInfo.KIND k = entry.getKind();
	        			    if( k == null ) {
	        				    throw new Exception("Error : getKind is null");
	        			    }
	        			    // A kind of 2 is treated as a file; any other value as a folder.
	        			    int kStr = k.getInt() ;// == 2 ? file:folder
	        			    String sourceUrl = getSourceUrl(apiCfg, fileId);
	        			    String thumbnailUrl = null;
	        			    if(mimeType != null){
							    thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, fileId, LARGETHUMBNAIL_TARGET_SIZE);
						    }

	        			    if(kStr == 2){//file
	                            // Results come from many folders, so the parent path is left empty
	                            // and the parent is identified by id instead.
	                            files[i] = new MsgObj.FileObj(rawentryname, "", false, size, modifyTimeLong, "-WR", false);
	        			    }else{//folder
                                files[i] = new MsgObj.FileObj(rawentryname, "", true, size, modifyTimeLong, "DWR", false);
	        			    }
	        			    files[i].setFileId(fileId);
                            files[i].setParentId(parentId);
	        			    files[i].setMimeType( FileUtility.getMimeType(rawentryname));
                        
                            Object[] parentInfo = parentInfoHashMap.get(parentId);
                            if(parentInfo == null){
                                tempnum++;
                                try {
                                    // After its own retries fail, the parent lookup's code is
                                    // parsed from the exception message and kept as errCode; the
                                    // rethrow ends this page, and with it the search, with that
                                    // code.
                                    parentInfo = getParentFileInfo(apiCfg, parentId);
                                } catch (Exception e) {
                                    if( e.getMessage() != null && !e.getMessage().equals("") && Integer.valueOf(e.getMessage()) != null )			
                                        errCode = Integer.valueOf(e.getMessage());
                                    else
                                 	    errCode = 999;
                                    throw new Exception("get parent file info error: " + errCode);
                                }
				                if(parentInfo != null)
                                    parentInfoHashMap.put(parentId, parentInfo);
                            }
                            if(parentInfo != null){
                                files[i].setParentName((String)parentInfo[0]);
                                files[i].setParentLastModified((Long)parentInfo[1]);
                                files[i].setParentCreateTime((Long)parentInfo[2]);
                            }
                            files[i].setCreateTime(createTimeLong);
	        			    files[i].setSourceUri(sourceUrl);
	        			    files[i].setThumbnailUri(thumbnailUrl);
            		    }
                        tmpobj.setFileObjFiles(files);
	        		}
                    offset += PAGE_SIZE;

                    if(total - offset > 0)
                        hasNextPage = true;
		            resultCode = 1;
	        	}
            } catch (APIException e) {
             	// Any failure leaves hasNextPage false, because it is set only after the whole
             	// page was built, so the loop ends after posting this page's error reply.
             	errCode = e.status;
                MyLog.d(TAG, "err code in APIException: " + errCode);
            } catch (IOException e) {
                errCode = 1000;
            } catch (Exception e) {
                if( errCode == 0 )
                    errCode = 999;
                MyLog.d(TAG, "exception e: " + e.getMessage());
            }

            MyLog.d(TAG, "temp num: " + tempnum);
            tmpobj.setErrMsg(parseErrMsg(errCode));
            tmpobj.setResultCode(resultCode) ;
            // Pre-increment makes the first reply page 1.
            tmpobj.setPageNum(++pageNum);
            tmpobj.setEndPage(!hasNextPage);
            Message message = Message.obtain(null, what, tmpobj) ;
            message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);            
            MyLog.d(TAG, "---------\terrMsg: " + tmpobj.getErrMsg() + " ---------", true);            
	    MyLog.d(TAG, "---------\tpage Number: " + tmpobj.getPageNum() + " ---------", true);            
	    MyLog.d(TAG, "---------\tis end page: " + tmpobj.getEndPage() + " ---------", true);            
    	    mCloudStorageHandler.sendMessage(message) ;
        }while(hasNextPage);
    }

    private void searchFile(MsgObj msgObj, Messenger replyTo){
        search(msgObj, replyTo, 115);
    }
    
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo){
        search(msgObj, replyTo, 119);
    }

	/**
	 * Posts a getinfo request with the storage name, token and current UTC time in seconds to the
	 * service gateway. Used and free capacity come back in megabytes and are converted to bytes,
	 * then stored on the request's StorageObj as quota (used plus free) and used. The same MsgObj
	 * is posted as MSG_CLOUD_RESPONE_STORAGE_USAGE.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo){
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        if( null == apiCfg ) {
        	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);            
        	MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
        	sendErrMsg(msgObj, replyTo, 103, 4);
			return;
        }
		
		String accountName = msgObj.getStorageObj().getStorageName();
    	short resultCode = -1;
		int errCode = 0;
			
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    	String timeStamp = String.valueOf(cal.getTimeInMillis()/1000);
		    	
        String xml = "<getinfo>"
			+"<userid>"+accountName+"</userid>"
			+"<token>"+apiCfg.token+"</token>"
			+"<time>"+timeStamp+"</time>"
			+"</getinfo>";
        HttpOperation httpOperation = new HttpOperation();
		try {
			HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.ServiceGateway+"/member/getinfo/", xml);
			if( response.getStatusLine().getStatusCode() == 200) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse( response.getEntity().getContent());
				Element root = doc.getDocumentElement();
				NodeList statuses = root.getElementsByTagName("status");
				if( statuses != null && statuses.item(0) != null &&
				statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0") ){//OK

					NodeList useds = root.getElementsByTagName("usedcapacity");
					NodeList frees = root.getElementsByTagName("freecapacity");

					long used = 0;
					long free = 0;

					// capacities are reported in MB
					if( useds.item(0) != null ){
						String usedString = useds.item(0).getTextContent();
						if(usedString != null && !usedString.equals("") && Long.valueOf(usedString) != null){
							// Example: 512 used and 1536 free give 536870912 used bytes and a
							// quota of 2147483648 bytes; a missing element leaves its value at 0.
							used = Long.valueOf(usedString) * 1024l * 1024l;
						}
					}
					if( frees.item(0) != null ){
						String frddString = frees.item(0).getTextContent();
						if(frddString != null && !frddString.equals("") && Long.valueOf(frddString) != null){
							free = Long.valueOf(frddString) * 1024l * 1024l;
						}
					}
					MsgObj.StorageObj storageObj = msgObj.getStorageObj();
					storageObj.setStorageQuota( used + free );
					storageObj.setStorageQuotaUsed( used );
					msgObj.setStorageObj(storageObj);
		    		resultCode = 1;
				} else {
					String sStatus = null;
					if( statuses.item(0) != null ) {
						sStatus = statuses.item(0).getTextContent();
						if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
							 errCode = Integer.valueOf(sStatus);
						} else {
							errCode = 999;
						}
					} else {
						errCode = 999;
					}
					
				}
			} else {
				errCode = 999;
			}
		} catch (IOException e) {
			errCode = 1000;
		} catch (Exception e) {
	        if( e instanceof HcOperationException){
	            errCode = 6003;
	        }else{
	            errCode = 999;
	        }
        }

		httpOperation.shutDown();
		if(errCode != 0){
			resultCode = -1;
            msgObj.setErrMsg(parseErrMsg(errCode));
		} else {
			resultCode = 1;				
		}
        msgObj.setResultCode(resultCode) ;
    	Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj) ;
    	message.replyTo = replyTo;
    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
    	mCloudStorageHandler.sendMessage(message) ;
    }
	
	/**
	 * Looks up each file with getentryinfo and attaches its direct-download URL, plus a thumbnail
	 * URL when it is a file with a mime type. Each file gets its own MSG_CLOUD_RESPONE_FILE_URI
	 * reply on a fresh MsgObj, so one request can produce several replies.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo){
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
        if( null == apiCfg ) {
        	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);            
        	MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
        	sendErrMsg(msgObj, replyTo, 126, 4);
			return;
        }

		short resultCode = -1;
		int errCode = 0;

        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
		if(files == null || files.length == 0){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);            
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
	        sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}

		// errCode and resultCode are reset for each file so one failure does not carry over to the
		// next.
		for(MsgObj.FileObj file : files){
			errCode = 0;
			resultCode = -1;
			// A null entry is answered with error 5 on the shared msgObj, whose path is set to
			// null, and the loop moves on.
			if(null == file){
	            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);            
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
                msgObj.setFileObjPath(file);
	        	sendErrMsg(msgObj, replyTo, 126, 5);
				continue;
			}else{
				String entryId = file.getFileId();
				String isFolder = file.getIsDirectory() ? "1" : "0";
				if(null == entryId || null == isFolder){
	            	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);            
                	MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);            
                	msgObj.setFileObjPath(file);
	        		sendErrMsg(msgObj, replyTo, 126, 5);
					continue;
				}

				String xml = "<getentryinfo>"
				+"<token>"+apiCfg.token+"</token>"
				+"<isfolder>"+isFolder+"</isfolder>"
				+"<entryid>"+entryId+"</entryid>"
				+"</getentryinfo>";
				HttpOperation httpOperation = new HttpOperation();
				try {
					HttpResponse response = httpOperation.doPost(ApiConfig.relayScheme()+apiCfg.infoRelay+"/fsentry/getentryinfo/", xml);
					if( response.getStatusLine().getStatusCode() == 200) {
						DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc = mDocBuilder.parse( response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						MyLog.d(TAG, "doc: " + root.getTextContent());
						NodeList statuses = root.getElementsByTagName("status");
						if( statuses != null && statuses.item(0) != null &&
						statuses.item(0).getTextContent() != null && statuses.item(0).getTextContent().equals("0") ){//OK
							String isfolder = "";
							String mimeType = null;
							if(root.getElementsByTagName("isfolder") != null && root.getElementsByTagName("isfolder").item(0) != null)
								isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
							if(isfolder.equals("0")){
								if(root.getElementsByTagName("mimetype") != null && root.getElementsByTagName("mimetype").item(0) != null)
									mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
							}
							String sourceUrl = getSourceUrl(apiCfg, entryId);
							String thumbnailUrl = null;
							if(mimeType != null){
								thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId, LARGETHUMBNAIL_TARGET_SIZE);
							}
							file.setSourceUri(sourceUrl);
							file.setThumbnailUri(thumbnailUrl);

						}else{
							String sStatus = null;
							if( statuses.item(0) != null ) {
								sStatus = statuses.item(0).getTextContent();
								if( sStatus != null && !sStatus.equals("") && Integer.valueOf(sStatus) != null ) {									
									 errCode = Integer.valueOf(sStatus);
								} else {
									errCode = 999;
								}
							} else {
								errCode = 999;
							}
						}

					}else{
						errCode = 999;
					}

				} catch (IOException e) {
					errCode = 1000;
				} catch (Exception e) {
                    if( e instanceof HcOperationException){
                        errCode = 6003;
                    }else{
                        errCode = 999;
                    }
                }
                httpOperation.shutDown();
                MsgObj tmpObj = new MsgObj(msgObj.getStorageObj());
                if(errCode == 0){
		    		resultCode = 1;
                    tmpObj.setErrMsg(0);
	    		}else{
                    tmpObj.setErrMsg(parseErrMsg(errCode));
                    // On failure both URIs are cleared on the caller's FileObj, so a partial
                    // result from the success branch is not sent out.
                    file.setSourceUri(null);
			        file.setThumbnailUri(null);
                }
				tmpObj.setResultCode(resultCode);
                tmpObj.setFileObjPath(file);
		    	Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI, tmpObj);
		    	message.replyTo = replyTo;
	            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);            
                MyLog.d(TAG, "---------\terrMsg: " + tmpObj.getErrMsg() + " ---------", true);            
		    	mCloudStorageHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Probes the token by asking the service for the sync folder. Status 0 means the token works;
	 * 403 still counts as a successful check but sets the invalidate flag; any other status is a
	 * failed check with the flag cleared. The error code always goes through parseErrMsg, so 403
	 * is reported as error 2.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo) {
		ApiConfig apiCfg = createApiConfig((String)msgObj.getStorageObj().getAccount());
		int errCode = 0;
	    if(null == apiCfg){
	    	MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);            
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);            
	    	sendErrMsg(msgObj, replyTo, 127, 4);
			return;
	    }
        GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
        try {
            GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)mySyncFolder.process(apiCfg);
            if (rsp.getStatus() != 0) {
                errCode = rsp.getStatus();
            }
        } catch (APIException e) {
            errCode = e.status;
        }
        if(errCode == 0){
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(false); 
        }else if(errCode == 403){
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(true); 
        }else{
            msgObj.setResultCode(-1);
            msgObj.getStorageObj().setIsTokenInvalidate(false); 
        }
        msgObj.setErrMsg(parseErrMsg(errCode));
        Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, msgObj) ;
		message.replyTo = replyTo;
	    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);            
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);            
		mCloudStorageHandler.sendMessage(message);
    }
}
