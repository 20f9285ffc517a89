/*
 * Deletes the files and folders listed in the task's message with one remote remove call per
 * entry, and reports a single outcome through the inherited message channel. Each entry picks a
 * file or folder remove helper from its directory flag, runs it on the ApiConfig from the
 * connection, and folds its converted status into one error code. The loop also moves the config's
 * current and parent folder fields and the message's path as it goes, so after the run both point
 * at the last entry. A cancelled task always reports 6004; otherwise a zero code sends the
 * callback and any other code is sent as an error.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BaseHelper;
import net.yostore.aws.api.helper.FileRemoveHelper;
import net.yostore.aws.api.helper.FolderRemoveHelper;

public class DeleteFile extends UserConnectionTask {
	
	private final static String tag = "DeleteFile.java";
	private final static boolean DBG = HcConstants.DBG;
	private static final String IS_GROUP_AWARE = "1";
	
	
	/**
	 * Sent in the callback on success; this class does not change it, so success reports 1.
	 */
	short resultCode = 1;
	
    public DeleteFile (UserContext usercontext, MsgObj msgObj, Messenger messenger,
            HcConnection hcConnection) {
        super(usercontext, msgObj, messenger, hcConnection);
    }

    @Override
	int getResponseType() {
		return 112;
	}
    
    @Override
    protected Integer doInBackground(Object... params){
    	
    	if (DBG)
    		Log.d(tag, "run DeleteFile.java");
    	
    	MsgObj msgObj = getMsgObj();
    	MsgObj.FileObj[] fileObj = msgObj.getFileObjFiles();
    	// One FsInfo per requested entry; an empty request skips the loop and reports success.
    	FsInfo fsInfos[] = new FsInfo[fileObj.length];
    	int errCode = 0;
    	
    	
    	try {    		
    		
    		ApiConfig apiCfg = getHcConnection().getApiConfig(false);
    		    		
    		if (apiCfg == null) {
    			if (isCancelled()) {
    				sendErrorMessage(6004);
    			} else {
    				sendErrorMessage(6005);//No connection
    			}
    			return 6005;
    		}
    		    		
			for (int j = 0; j < fsInfos.length; j++) {
																
				String path = fileObj[j].getFullPath();
				String display = fileObj[j].getFileName();
				String entryId = fileObj[j].getFileId();
				boolean isDirectory = fileObj[j].getIsDirectory();
				
				if (DBG)
					Log.d(tag, "call deleteFiles path: " +path+" display: "+display+
								" entryId: "+entryId+" isDirectory: "+isDirectory);
				
				// The config's current folder is shifted into the parent fields before this entry
				// becomes current, so with entries A then B, after B's pass parentFolderId holds
				// A's id and currentFolderId holds B's.
				apiCfg.parentFolderId = apiCfg.currentFolderId;
				apiCfg.parentName = apiCfg.folderName;
				apiCfg.currentFolderId = entryId;
				apiCfg.folderName = display;
				
				if (DBG)
					Log.d(tag, "call deleteFiles parentName: " +apiCfg.folderName+" parentFolderId: "+apiCfg.currentFolderId);
				
				fsInfos[j] = null;
				
				// entry type 1 is a folder, 0 is a file
				if (isDirectory) {
					fsInfos[j] = new FsInfo(1, display);
				} else {
					fsInfos[j] = new FsInfo(0, display);
				}
				fsInfos[j].entryId = entryId;
				
				BaseHelper helper = null;
				ApiResponse rsp = null;
				
				// The helper follows the entry type just set, so a true directory flag leads to a
				// folder remove and false to a file remove.
				if (fsInfos[j].entryType == 0) { 
					helper = new FileRemoveHelper(fsInfos[j].entryId,IS_GROUP_AWARE);
				} else if(fsInfos[j].entryType == 1) {
					helper = new FolderRemoveHelper(fsInfos[j].entryId,IS_GROUP_AWARE);
				} else {
					errCode = 999;
					Log.w(tag, "delete file but we get the entry type is invalid");
				}
				
				try {
					rsp = helper.process(apiCfg);
					
					// errCode keeps the first failing entry's converted status, so after the loop
					// it reports success only if every entry succeeded.
					int entryCode = HcAwsErrorCoverter.converter(rsp.getStatus());
					if (errCode == 0)
						errCode = entryCode;
										
				} catch (APIException e) {
					// An API failure replaces any earlier code with 999, and the loop still goes
					// on to the next entry.
					errCode = 999;
				}
				
				// The switch reads the accumulated code rather than this entry's own status, and
				// only logs in debug builds.
				switch(errCode) {
					case 200: // Access Deny		
						if (DBG)
							Log.d(tag, "delete file but we get the msg: Access Deny");
						break;
					case 218:
						if (DBG)
							Log.d(tag, "delete file but we get the msg: Folder Not Found");// Folder Not Found
						break;
					case 219:
						if (DBG)
							Log.d(tag, "delete file but we get the msg: File Not Found");// File Not Found
						break;
					case 2:
						if (DBG)
							Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");//Authenticatioin Fail
						break;
					default:
						break;
				}
				
				if (DBG)
					Log.d(tag, "delete file type: " +fsInfos[j].entryType+" get the response: "+errCode);
					
				// Each entry in turn is stored as the message's path, so after the loop the path
				// holds the last entry processed.
				getMsgObj().setFileObjPath(fileObj[j]);
							
			}
			
    		
		} catch (HcOperationException e) {
			// Code 206 from the connection layer becomes 6005 and other codes pass through; either
			// exception ends the loop, so later entries are not attempted.
			if ( e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			e.printStackTrace();
		} catch ( NullPointerException e) {
			// A NullPointerException, such as from a null response, stops the loop and reports
			// 999.
			errCode = 999;
			e.printStackTrace();
		}
    	
    	
    	if (DBG)
    		Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);
    	
    	// Cancellation wins in both branches, so a cancelled task reports 6004 whatever the
    	// removes returned.
    	if (errCode == 0) {
    		if (isCancelled()) {
    			sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		} else {    		
    		if (isCancelled()) {
    			sendErrorMessage(6004);
    		} else {
				sendErrorMessage(errCode);
    		}
    	}
    	
    	return errCode;
    }
}
