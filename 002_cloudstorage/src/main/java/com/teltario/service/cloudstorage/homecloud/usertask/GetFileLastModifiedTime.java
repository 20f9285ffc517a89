/*
 * Looks up an entry's last-write time after an optional delay and reports it to a listener rather
 * than through a reply message. The constructor records the entry id, the folder flag as "1" or
 * "0", a retry counter and the listener. doInBackground sleeps for the retry counter times 2000
 * ms, then sends getAwsFileInfo, parses the status, and reads lastwritetime from its own element
 * or from the attribute text. Each exit that calls the listener does so only when it is non-null,
 * and a cancelled task reports 6004 instead of its real result.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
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

	public class GetFileLastModifiedTime extends UserConnectionTask {
	private static final String tag = "GetFileLastModifiedTime";

	private static final boolean DBG = HcConstants.DBG;
	private String mEntryId;
	private String mIsFolder;
	/**
	 * Retry number supplied by the caller; it only sets how long doInBackground sleeps before the
	 * request.
	 */
	private int mTryCounter;
	private HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener mListener;

	public GetFileLastModifiedTime(UserContext userContext, HcConnection connection,
							String dirId, boolean isFolder, int tryCounter,
							HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener listener) {

		// No MsgObj or Messenger is passed, so results reach the caller only through mListener.
		super(userContext, null, null, connection);
		this.mEntryId = dirId;
		this.mIsFolder = (isFolder) ? "1" : "0";
		this.mTryCounter = tryCounter;
		this.mListener = listener;
	}

	@Override
	int getResponseType() {
		return 106;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(tag, "run GetFileLastModifiedTime");

		int errCode = 0;
		// Starts empty rather than null, so a successful reply that has no readable time still
		// calls onCompleted with "".
		String lastModify = "";

		if (DBG) Log.d("devtest", "GetFileLastModifiedTime mTryCounter:" + this.mTryCounter);
		// The delay grows with the counter: 0 means no wait, and 3 means a 6000 ms sleep.
		if (this.mTryCounter != 0) {
			try {
				Thread.sleep(this.mTryCounter * 2000);
			}
			catch (InterruptedException e) {
				Log.e(tag, tag+" error:"+e.toString());
				errCode = 999;
				// An interrupted sleep reports 6004 if the task was cancelled, otherwise 999, and
				// returns before any request is made.
				if (this.isCancelled()) {
					if (this.mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
				} else {
					if (this.mListener != null) mListener.onFailed(errCode, "");
				}
				return errCode;
			}
			catch (Exception e) {
				// Unlike the interrupt case, this path returns 999 without calling the listener.
				Log.e(tag, tag+" Exception error:"+e.toString());
				errCode = 999;
				return errCode;
			}
		}

		try {
			HttpResponse response;
			ApiConfig mApiConfig = this.getHcConnection().getApiConfig(false);
			if (mApiConfig == null) {
				if (this.isCancelled()) {
					if (this.mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
				} else {
					if (this.mListener != null) mListener.onFailed(6005, "apiCfg is null");
				}
				return 6005;
			}

			response = new getAwsFileInfo(this.getUserContext(), mApiConfig.infoRelay, mApiConfig.token, this.mIsFolder, this.mEntryId).execute();

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse(response.getEntity().getContent());
				Element root = doc.getDocumentElement();
				NodeList statusElement = root.getElementsByTagName("status");
				if (statusElement.getLength() == 1 && statusElement.item(0).getTextContent().equals("0")) {
					if (root.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
					} else {
						// The attribute element is checked before use here, so a reply with
						// neither lastwritetime nor attribute still succeeds with lastModify left
						// as "".
						if (root.getElementsByTagName("attribute").item(0) != null) {
							String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (DBG) Log.d(tag, "ATTRIBUTE: " + attributeStr);

							int startIndex = -1, endIndex = -1;
							String keyWord = null;

							// get startIndex
							if (attributeStr.contains("<lastwritetime>")) {
								startIndex = attributeStr.indexOf("<lastwritetime>");
								keyWord = "<lastwritetime>";
							} else {
								if (attributeStr.contains("%3Clastwritetime%3E")) {
									startIndex = attributeStr.indexOf("%3Clastwritetime%3E");
									keyWord = "%3Clastwritetime%3E";
								}
							}

							// get endIndex
							if (attributeStr.contains("</lastwritetime>")) {
								endIndex = attributeStr.indexOf("</lastwritetime>");
							} else {
								if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
									endIndex = attributeStr.indexOf("%3C%2Flastwritetime%3E");
								}
							}

							// get content in startIndex and endIndex
							if (startIndex != -1 && endIndex != -1) {
								// Takes the text between the matched start and end markers. If
								// either marker is missing, lastModify stays "".
								lastModify = attributeStr.substring(startIndex + keyWord.length(), endIndex);
							}
						}
					}

					if (DBG) Log.d(tag, "lastModify: " + lastModify);
				} else if (statusElement.getLength() == 1) {
					errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statusElement.item(0).getTextContent()));
				} else {
					errCode = 999;
				}
			} else {
				errCode = 999;
			}
		} catch (HcOperationException e) {
			// Error 206 becomes 6005, the code also returned for a missing API config; other codes
			// pass through.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			Log.e(tag, e.toString());
		} catch (NullPointerException e) {
			errCode = 999;
			Log.e(tag, e.toString());
		} catch (Exception e) {
			errCode = 999;
			Log.e(tag, e.toString());
		}

		if (DBG) Log.d(tag, "errCode=" + errCode + ", isCancelled=" + this.isCancelled());

		if (errCode == 0) {
			if (this.isCancelled()) {
				if (this.mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				// The listener receives the raw text from the reply, with no numeric conversion;
				// it may be "".
				if (this.mListener != null) mListener.onCompleted(lastModify);
			}
		} else {
			if (this.isCancelled()) {
				if (this.mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if (this.mListener != null) mListener.onFailed(errCode, "");
			}
		} 

		return errCode;
	}
}
