/*
 * Resolves download URLs for every FileObj in the task's message. For each file it sends a
 * getAwsFileInfo request and checks the XML status. On success it sets the source URI from the
 * connection's getDownloadUrl and writes the file back with setFileObjPath. One callback or error
 * message is sent at the end, and cancellation overrides both with 6004.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileSourceURI extends UserConnectionTask {
	private final static String tag = "GetFileSourceURI.java";
	private static final boolean DBG = HcConstants.DBG;
	private FileObj []files;
	short resultCode = 1;
	
	public GetFileSourceURI(UserContext userContext, MsgObj msgobj,
			Messenger replyto, HcConnection connection) {
		super(userContext, msgobj, replyto, connection);
	}

	@Override
	int getResponseType() {
		return 126;
	}

	@Override
	protected Integer doInBackground(Object... paramss) {
		if (DBG)Log.d(tag, "run GetFileSourceURI.java");
		int errCode = 0;
		try {
			HttpResponse response;
			ApiConfig mApiConfig = getHcConnection().getApiConfig(false);
			if (mApiConfig == null) {
    			if (this.isCancelled()) {
    				sendErrorMessage(6004);
    			} else {
    				sendErrorMessage(6005);
    			}
				return 6005;
    		}
			
			// The files come from the message passed to the constructor. If that message or its
			// array is null, a NullPointerException is thrown, caught below, and reported as 999.
			files = getMsgObj().getFileObjFiles();
			if (DBG)Log.d(tag, "in first try");
			try {
				// A bad HTTP status or a non-zero reply status records an error but does not stop
				// the loop, so later files are still updated. Because errCode is never reset, any
				// one failure makes the whole task report an error. An empty array sends no
				// requests and reports success.
				for (int index=0; index<files.length; index++){
					String mEntryId = files[index].getFileId();
					String mIsFolder = (files[index].getIsDirectory()) ? "1" : "0";
					response = new getAwsFileInfo(getUserContext(), mApiConfig.infoRelay, mApiConfig.token, mIsFolder, mEntryId).execute();
					if (DBG)Log.d(tag, "in second try");
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc = mDocBuilder.parse(response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						if (DBG)Log.d(tag, "doc: "+root.getTextContent());
		
						// get status
						NodeList statusElement = root.getElementsByTagName("status");
						if (statusElement.getLength() == 1 && statusElement.item(0).getTextContent().equals("0")) {
							// get url
							String getUrl = this.getHcConnection().getDownloadUrl(mEntryId);
							if (DBG)Log.d(tag, "GET FILE INFO: " + "entryId=" + mEntryId
									+",sourceUrl: " + getUrl);
		
							// setFileObj
							FileObj file = files[index];
							file.setSourceUri(getUrl);
		
							getMsgObj().setFileObjPath(file);
						} else if (statusElement.getLength() == 1){
							errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statusElement.item(0).getTextContent()));
						} else {
							errCode = 999;
						}
					} else {
						errCode = 999;
					}
				}	
			} catch (HcOperationException e) {
				// Rethrown so the outer handler can map error 206 to 6005. Any other exception is
				// caught in the next block, which ends the loop and reports 999.
				throw e;
			} catch (Exception e) {
				errCode = 999;
				e.printStackTrace();
				if (DBG)Log.d(tag, "HttpOperation error.");
			}
		} catch (HcOperationException e) {
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} 

		if (DBG)Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);
		// Runs for every path that reaches here. Cancellation is checked first, so a cancelled
		// task reports 6004 even when every lookup succeeded.
		if (errCode == 0) {
			if (this.isCancelled()){
				sendErrorMessage(6004);
			}else{
				sendCallbackMessage(resultCode);
			}			
		} else {
			if (this.isCancelled()){
				sendErrorMessage(6004);
			}else{
				sendErrorMessage(errCode);
			}
		} 

		return errCode;
	}
}
