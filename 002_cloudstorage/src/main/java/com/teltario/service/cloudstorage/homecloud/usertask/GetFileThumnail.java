/*
 * Fetches a thumbnail for one file on the home device. It looks up the file's entry info, then by
 * its MIME type asks the resized-photo or video-snapshot helper for a bitmap, which is set on the
 * file before the reply. Each failure is turned into a code and sent as an error reply, and
 * cancellation wins over both error and success.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.graphics.Bitmap;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.helper.GetResizedPhotoHelper;
import net.yostore.aws.api.helper.GetVideoSnapshotHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The thumbnail of the request's one file on the home device: a picture's resized photo or a
 * video's snapshot, set on the file and answered on 107. Other files answer with no thumbnail.
 */
public class GetFileThumnail extends UserConnectionTask {
    private static final String TAG = "GetFileThumnail";
    private static final boolean DBG = HcConstants.DBG;

    public GetFileThumnail(UserContext userContext, MsgObj msgObj, Messenger replyTo, HcConnection connection) {
        super(userContext, msgObj, replyTo, connection);
    }

    @Override
    int getResponseType() {
        return 107;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // 0 means success; it is also the task's return value.
        int errCode = 0;
        try {
            ApiConfig apiCfg = getHcConnection().getApiConfig(false);
            // With no config it replies at once, 6004 if cancelled and 6005 otherwise, and returns
            // 6005 either way without reaching the reply step below.
            if (apiCfg == null) {
                sendErrorMessage(isCancelled() ? 6004 : 6005);
                return 6005;
            }
            FileObj file = getMsgObj().getFileObjPath();
            // "0" is the isfolder value, so the entry is looked up as a file.
            HttpResponse response = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, "0",
                    file.getFileId()).execute();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                errCode = 999;
            } else {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(response.getEntity().getContent()).getDocumentElement();
                // A missing status throws and ends as 999; a non-numeric one fails in
                // Integer.valueOf and ends as 999 as well.
                String status = root.getElementsByTagName("status").item(0).getTextContent();
                if (!"0".equals(status)) {
                    errCode = HcAwsErrorCoverter.converter(Integer.valueOf(status));
                } else {
                    NodeList mime = root.getElementsByTagName("mimetype");
                    // A missing mimetype reads as empty, so neither helper runs and the thumbnail
                    // is set to null.
                    String mimeType = mime.getLength() == 0 ? "" : mime.item(0).getTextContent();
                    Bitmap bmp = null;
                    if (mimeType.startsWith("image")) {
                        // The file id must be numeric; otherwise the exception ends as 999.
                        bmp = new GetResizedPhotoHelper(Long.valueOf(file.getFileId()), 1).process(apiCfg);
                    } else if (mimeType.startsWith("video")) {
                        bmp = new GetVideoSnapshotHelper(Long.valueOf(file.getFileId())).process(apiCfg);
                    }
                    file.setThumbnail(bmp);
                }
            }
        } catch (HcOperationException e) {
            // 206, no network answer, is reported as 6005, the same code as a missing config.
            errCode = e.getErrCode() == 206 ? 6005 : e.getErrCode();
        } catch (Exception e) {
            if (DBG) Log.e(TAG, e.toString());
            errCode = 999;
        }
        // Cancellation is checked last, so a cancelled task replies 6004 even after it got a
        // thumbnail.
        if (isCancelled()) {
            sendErrorMessage(6004);
        } else if (errCode != 0) {
            sendErrorMessage(errCode);
        } else {
            sendCallbackMessage(1);
        }
        return errCode;
    }
}
