/*
 * Fetches the user's home-cloud devices in the background, turns each one into a storage entry on
 * the task's MsgObj and posts that MsgObj to the remote storage service handler. A device-manager
 * failure becomes an error code on the same MsgObj instead of propagating. Code 206 is remapped to
 * 6005. A cancelled task sends error 6004 and posts nothing to the handler.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcDevice;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;

public class GetDeviceList extends UserTasks {
    private static final String TAG = "GetDeviceList.java";
    private static final boolean DBG = HcConstants.DBG;

    public GetDeviceList(UserContext usercontext, MsgObj msgobj, Messenger replyto) {
        super(usercontext, msgobj, replyto);
    }

    @Override
    int getResponseType() {
        return 120;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (DBG) Log.d(TAG, "run " + TAG);
        int errCode = 0;
        ArrayList<HcDevice> outList = new ArrayList<HcDevice>();
        try {
            // The device manager fills outList in place. If it throws, storages are never set, so
            // the MsgObj keeps whatever storage objects it held before.
            getUserContext().getDeviceMananger().getHcDeviceList(outList);
            MsgObj.StorageObj[] storages = parse(outList);
            getMsgObj().setStorageObjs(storages);
        } catch (HcOperationException e) {
            e.printStackTrace();
            // Only 206 is remapped; every other code passes through unchanged.
            if (e.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e.getErrCode();
            }
        }
        // Cancellation is checked only after the fetch has run. The returned errCode can still be
        // 0 here even though 6004 was sent.
        if(isCancelled()){
            sendErrorMessage(6004);
            return errCode;
        } else if (errCode == 0) {
            // The error field carries the code (0 on success); the result code is 1 on success and
            // -1 on failure.
            getMsgObj().setErrMsg(errCode);
            getMsgObj().setResultCode(1);
        } else {
            getMsgObj().setErrMsg(errCode);
            getMsgObj().setResultCode(-1);
        }

        // Send the result to the service handler
        Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_GET_DEVICE_LIST, getMsgObj());
        // Copying replyTo lets the handler answer the original requester.
        message.replyTo = getReplyToMessenger();
        getUserContext().getmRemoteStorageServiceHandler().sendMessage(message);

        return errCode;
    }

    /**
     * Sizes the array from the list, so an empty list yields an empty array. Each device becomes a
     * type-6 storage for the current user with its id, status and name copied over.
     */
    private StorageObj[] parse(ArrayList<HcDevice> HcDevices){
        StorageObj[] storages = new StorageObj[HcDevices.size()];
        int i = 0;
        for(HcDevice mHcDevice : HcDevices){
            StorageObj tmpStorageObj = new StorageObj(6,
                    getUserContext().getUserId(), "", "");
            tmpStorageObj.setDeviceId(mHcDevice.getID());
            if(DBG) Log.d(TAG, "in GetDeviceList parse,mHcDevice.getID()="+mHcDevice.getID());
            tmpStorageObj.setState(mHcDevice.getStatus());
            tmpStorageObj.setStorageName(mHcDevice.getName());

            storages[i++] = tmpStorageObj;
        }
        return storages;
    }



}
