/*
 * Creates one folder on the remote storage as a background task and reports the outcome through
 * the message channel it inherits. doInBackground gets the API config from the connection, builds
 * a create request from the task's message object, runs it and turns the response status into an
 * error code. A nonzero code goes out through sendErrorMessage and zero sends the callback with
 * resultCode. A cancelled task sends 6004 in place of either.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.Calendar;
import java.util.TimeZone;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.FolderCreateHelper;

public class CreateFolder extends UserConnectionTask {
	
	private final static String tag = "CreateFolder.java";
	private final static boolean DBG = HcConstants.DBG;
	private static final String IS_GROUP_AWARE = "1";
	
	/**
	 * Value sent in the callback on success; this class does not change it, so a successful create
	 * reports 1.
	 */
	short resultCode = 1;
	/**
	 * Set only when the converted status is 0 and stays 0 on any failure; the callback carries
	 * resultCode, not this id.
	 */
	long folderId = 0;
	
    public CreateFolder (UserContext usercontext, MsgObj msgObj, Messenger messenger,
            HcConnection hcConnection) {
        super(usercontext, msgObj, messenger, hcConnection);
    }

    @Override
	int getResponseType() {
		return 111;
	}
    
    @Override
    protected Integer doInBackground(Object... params){
    	
    	if (DBG)
    		Log.d(tag, "run CreateFolder.java");
    	
    	int errCode = 0;
    	String payLoad = "";
    	
    	try {    		
    		
    		ApiConfig apiCfg = getHcConnection().getApiConfig(false);    		
    		
    		// Without a config no request can be made, so the task returns at once and skips the
    		// reporting at the end; it returns 6005 even when it reported 6004 for a cancelled
    		// task.
    		if (apiCfg == null) {
    			if (isCancelled()) {
    				sendErrorMessage(6004);
    			} else {
    				sendErrorMessage(6005);//No connection
    			}
    			return 6005;
    		}
    		
    		MsgObj msgObj = getMsgObj();    		
    		// The parent comes from the message's path object and the name from the first file
    		// object only; a null path or file array ends in the NullPointerException handler with
    		// 999.
    		String parentId = msgObj.getFileObjPath().getFileId();
    		String folderName = msgObj.getFileObjFiles()[0].getFileName();
    		
    		Calendar nowcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Seconds since the epoch in UTC, by integer division, so a reading of 5,999 ms
			// becomes 5.
			long currentTime = nowcal.getTimeInMillis()/1000;
			
			//using a StringBuilder to handler the construction of payload for create folder
			StringBuilder payload_SB = new StringBuilder();
	    	// All three timestamps get the same value, so the folder's creation, access and write
	    	// times match.
	    	payload_SB.append("<creationtime>").append(currentTime).append("</creationtime>");
	    	payload_SB.append("<lastaccesstime>").append(currentTime).append("</lastaccesstime>");
	    	payload_SB.append("<lastwritetime>").append(currentTime).append("</lastwritetime>");
	    	payLoad = payload_SB.toString();
			
			FolderCreateHelper helper = new FolderCreateHelper(parentId, folderName,payLoad,IS_GROUP_AWARE);

						
    		try {
				
				FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);
				
				// The error code comes only from the converter; the switch below just logs known
				// statuses in debug builds and does not change errCode.
				errCode = HcAwsErrorCoverter.converter(response.getStatus());
				
				switch(response.getStatus()) {
				
				case 3://Payload is not valid
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Payload is not valid");
					break;
				case 200:// Access Deny		
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Access Deny");
					break;
				case 2://Authenticatioin Fail
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");
					break;
				case 211://Name can not be empty
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Name can not be empty");
					break;
				case 213://Name is too long
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Name is too long");
					break;
				case 214:
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Folder Not Found");// Folder Not Found
					break;
				case 218:
					if (DBG)
						Log.d(tag, "delete file but we get the msg: Parent is not existed");// Parent is not existed
					break;
				default:
					break;
				}
				
				if (errCode == 0)
					folderId = response.getId();
				
			} catch (APIException e) {
				// A failed API call is reported as 999, the same code the NullPointerException
				// handler uses.
				errCode = 999;
			}
    		
		} catch (HcOperationException e) {
			// Code 206 from the connection layer is reported as 6005, the code also used when no
			// config is available; other codes pass through unchanged.
			if ( e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			e.printStackTrace();
		} catch ( NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		}
		
		if (DBG)
			Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);
		
		// Cancellation is checked last, so a task cancelled while the request ran reports 6004
		// even if the folder was created.
		if (errCode != 0) {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}	
		} else {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		}
		
		return errCode;
    }
}
