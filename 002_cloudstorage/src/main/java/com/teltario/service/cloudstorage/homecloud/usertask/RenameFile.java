/*
 * Renames one file or folder on the home cloud. The entry id and directory flag come from the
 * message object's path, and the new name comes from its first file entry. It picks the folder or
 * file rename helper, converts the response status into an error code, and on success writes the
 * new name back to the path. The closing block then sends a callback or an error, with
 * cancellation taking precedence.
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

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BaseHelper;
import net.yostore.aws.api.helper.FileRenameHelper;
import net.yostore.aws.api.helper.FolderRenameHelper;

public class RenameFile extends UserConnectionTask {

    private static final String tag = "RenameFile.java";
    private static final boolean DBG = HcConstants.DBG;
    private static final String IS_GROUP_AWARE = "1";
    
    /**
     * Sent through sendCallbackMessage on success and always 1.
     */
    short resultCode = 1;
    
    public RenameFile(UserContext userContext, MsgObj msgObj, Messenger msgCenter,
            HcConnection hcConn) {
    	super(userContext,msgObj,msgCenter,hcConn);
    }

    @Override
    int getResponseType() {
        return 113;
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        
        if (DBG)Log.d(tag, "run " + tag);
        
        int errCode = 0;
        try {

            ApiConfig apiCfg = getHcConnection().getApiConfig(false);

            // This branch sends its own message and returns early, skipping the closing dispatch,
            // so it repeats the cancellation check.
            if (apiCfg == null) {
                
                if (isCancelled()) {
                    sendErrorMessage(6004);
                }else {
                    sendErrorMessage(6005);
                }
                return 6005;
            }

            String entryId =    getMsgObj().getFileObjPath().getFileId();
            // A null file array, or a null entry in it, surfaces as a NullPointerException and
            // ends as 999.
            String folderName = getMsgObj().getFileObjFiles()[0].getFileName();
            boolean isDirectory = getMsgObj().getFileObjPath().getIsDirectory();
                        
            if (DBG)Log.d(tag, "renameFile entryId: " + entryId +" folderName: " + folderName +" isDirectory: " + isDirectory);

            BaseHelper helper = null;
            // Both helpers take the same arguments, so only the directory flag decides which
            // endpoint is used.
            if (isDirectory) {
                helper = new FolderRenameHelper(entryId, false, true, folderName, IS_GROUP_AWARE);                      
            } else {
                helper = new FileRenameHelper(entryId, false, true, folderName, IS_GROUP_AWARE);           
            }            
            try {                    
                ApiResponse rsp = helper.process(apiCfg);
                
                // The converted status becomes the result directly; an APIException from the
                // request is reported as 6005.
                errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
                
            } catch (APIException e) {
                errCode = 6005;
            }
            // on success, update the file name in the message object
            if (errCode == 0){ 
                resultCode = 1;
                
                // Only a successful rename updates the path's name, so a failed one leaves the old
                // name in place.
                getMsgObj().getFileObjPath().setFileName(folderName);
            }
            
        } catch (HcOperationException e1) {
            // 206 maps to 6005, and other operation codes pass through unchanged.
            if (e1.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e1.getErrCode();
            }
            e1.printStackTrace();
        } catch (NullPointerException n) {
            errCode = 999;
            n.printStackTrace();
        }
        
        // A cancelled task sends 6004 whether the rename succeeded or not, although the returned
        // value is still the real code.
        if (errCode == 0){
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
