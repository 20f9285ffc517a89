/*
 * Fetches one entry's details from the home cloud info relay and writes them into the FileObj the
 * caller passed in. doInBackground sends a getAwsFileInfo request and parses the XML reply. It
 * fills name, parent, size, times, a download URL, a thumbnail URL from getThumbnailUrl, and a
 * parent name from a second request in getFileName. It then stores the object in the reply
 * message. Every path reports once through sendCallbackMessage or sendErrorMessage, and
 * cancellation turns any outcome into 6004.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileInfo extends UserConnectionTask {
	private final static String tag = "GetFileInfo.java";
	private static final boolean DBG = HcConstants.DBG;
	private FileObj fileObj;
	/**
	 * Sent as the callback result on success; nothing in this class changes it.
	 */
	short resultCode = 1;
	
	/**
	 * Static because it runs inside the super(...) call, before any field is set, so it can use
	 * only the user context.
	 */
	private static MsgObj getMsgObj(UserContext userContext) {
		StorageObj storageObj = new StorageObj(6,
				userContext.getUserId(), userContext.getToken());
		MsgObj msgObj = new MsgObj(storageObj);
		return msgObj;
	}

	public GetFileInfo(UserContext userContext, FileObj copyDir,
			Messenger replyto, HcConnection connection) {
		super(userContext, getMsgObj(userContext), replyto, connection);
		// Kept by reference and filled in place on success, so the caller's object receives the
		// new name, size, times and URIs.
		fileObj = copyDir;
	}

	@Override
	int getResponseType() {
		return 106;
	}

	@Override
	protected Integer doInBackground(Object... paramss) {
		if (DBG)Log.d(tag, "run GetFileInfo.java");
		int errCode = 0;
		try {
			HttpResponse response;
			ApiConfig mApiConfig = getHcConnection().getApiConfig(false);
			// With no API config the task reports at once (6004 if cancelled, otherwise 6005) and
			// returns 6005 in both cases, skipping the shared reporting block at the end.
			if (mApiConfig == null) {
    			if (this.isCancelled()) {
    				sendErrorMessage(6004);
    			} else {
    				sendErrorMessage(6005);
    			}
				return 6005;
    		}
			String mEntryId = fileObj.getFileId();
			String mIsFolder = (fileObj.getIsDirectory()) ? "1" : "0";
			if (DBG)Log.d(tag, "in first try");
			response = new getAwsFileInfo(getUserContext(), mApiConfig.infoRelay, mApiConfig.token, mIsFolder, mEntryId).execute();
			if (DBG)Log.d(tag, "in second try");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse(response.getEntity()
						.getContent());
				Element root = doc.getDocumentElement();
				if (DBG)Log.d(tag, "doc: " + root.getTextContent());

				// get status
				NodeList statusElement = root.getElementsByTagName("status");
				// Success needs exactly one status element whose text is "0". A single non-zero
				// status is mapped through HcAwsErrorCoverter, and zero or several status elements
				// give 999.
				if (statusElement.getLength() == 1
						&& statusElement.item(0).getTextContent().equals("0")) {
					// get isfolder
					String isfolder = root.getElementsByTagName("isfolder")
							.item(0).getTextContent();
					// get display
					String name = root.getElementsByTagName("display").item(0)
							.getTextContent();
					// decode base64 display
					name = new String(Base64.decodeFast(name), "UTF8");
					// get parent
					String parentid = root.getElementsByTagName("parent")
							.item(0).getTextContent();
					// get lastModify
					String lastModify = null;
					// When there is no lastwritetime element, the value is cut out of the
					// attribute element's text. The start marker may be a literal tag or its
					// percent-encoded form, and so may the end marker, so the two forms can be
					// mixed. If there is no attribute element, item(0) is null, the call throws
					// NullPointerException and the task ends with 999.
					if (root.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = root.getElementsByTagName("lastwritetime")
								.item(0).getTextContent();
					} else {
						String attributeStr = root
								.getElementsByTagName("attribute").item(0)
								.getTextContent();
						if (DBG)Log.d(tag, "ATTRIBUTE: " + attributeStr);

						int startIndex = -1, endIndex = -1;
						String keyWord = null;

						// get startIndex
						if (attributeStr.contains("<lastwritetime>")) {
							startIndex = attributeStr
									.indexOf("<lastwritetime>");
							keyWord = "<lastwritetime>";
						} else {
							if (attributeStr.contains("%3Clastwritetime%3E")) {
								startIndex = attributeStr
										.indexOf("%3Clastwritetime%3E");
								keyWord = "%3Clastwritetime%3E";
							}
						}

						// get endIndex
						if (attributeStr.contains("</lastwritetime>")) {
							endIndex = attributeStr
									.indexOf("</lastwritetime>");
						} else {
							if (attributeStr
									.contains("%3C%2Flastwritetime%3E")) {
								endIndex = attributeStr
										.indexOf("%3C%2Flastwritetime%3E");
							}
						}

						// get content in startIndex and endIndex
						if (startIndex != -1 && endIndex != -1) {
							// The value starts just past the matched start marker. For example, in
							// "%3Clastwritetime%3E120%3C%2Flastwritetime%3E" the 19-character
							// marker starts at 0 and the end marker at 22, giving "120". If either
							// marker is missing, lastModify stays null.
							lastModify = attributeStr.substring(startIndex
									+ keyWord.length(), endIndex);
						}
					}
					if (DBG)Log.d(tag, "lastModify: " + lastModify);

					// get createTime
					String createTime = null;
					// Same lookup as for lastModify, using creationtime: the element if present,
					// otherwise the literal or percent-encoded tags inside the attribute text.
					if (root.getElementsByTagName("creationtime").item(0) != null) {
						createTime = root.getElementsByTagName("creationtime")
								.item(0).getTextContent();
					} else {
						String attributeStr = root
								.getElementsByTagName("attribute").item(0)
								.getTextContent();
						if (DBG)Log.d(tag, "ATTRIBUTE: " + attributeStr);

						int startIndex = -1, endIndex = -1;
						String keyWord = null;

						// get startIndex
						if (attributeStr.contains("<creationtime>")) {
							startIndex = attributeStr.indexOf("<creationtime>");
							keyWord = "<creationtime>";
						} else {
							if (attributeStr.contains("%3Ccreationtime%3E")) {
								startIndex = attributeStr
										.indexOf("%3Ccreationtime%3E");
								keyWord = "%3Ccreationtime%3E";
							}
						}

						// get endIndex
						if (attributeStr.contains("</creationtime>")) {
							endIndex = attributeStr.indexOf("</creationtime>");
						} else {
							if (attributeStr
									.contains("%3C%2Fcreationtime%3E")) {
								endIndex = attributeStr
										.indexOf("%3C%2Fcreationtime%3E");
							}
						}

						// get content in startIndex and endIndex
						if (startIndex != -1 && endIndex != -1) {
							createTime = attributeStr.substring(startIndex
									+ keyWord.length(), endIndex);
						}
					}
					if (DBG)Log.d(tag, "createTime: " + createTime);

					long size = 0;
					String mimeType = null;
					// Only entries whose isfolder text is "0" read mimetype and filesize. Folders
					// keep size 0 and a null mimeType, so they get no thumbnail URL. A non-numeric
					// filesize throws and ends as 999.
					if (isfolder.equals("0")) {
						// get mimetype
						mimeType = root.getElementsByTagName("mimetype").item(0)
								.getTextContent();
						// get size
						size = Long.valueOf(root.getElementsByTagName("filesize")
								.item(0).getTextContent());
					}

					// get url
					String getUrl = this.getHcConnection().getDownloadUrl(mEntryId);
		            Log.d(tag, "getUrl = "+getUrl);
					// get thumbnailUrl
					String thumbnailUrl = null;
					// getThumbnailUrl also returns null for types that are neither image nor
					// video, so thumbnailUrl may stay null for files too.
					if (mimeType != null) {
						thumbnailUrl = getThumbnailUrl(mApiConfig, mimeType, mEntryId);
					}
					// log
					if (DBG)Log.d(
							tag,
							"GET FILE INFO: " + "name = " + name + " isfolder = "
									+ isfolder + " size= " + size + " mimeType = "
									+ mimeType + " parent= " + parentid
									+ " lastModify= " + lastModify
									+ " sourceUrl: " + getUrl
		                            +" thumbnailUrl: "+thumbnailUrl);
					// setFileObj
					FileObj file = fileObj;
					file.setFileName(name);
					file.setParentId(parentid);
					file.setFileSize(size);
					// AWS return second
					if (lastModify != null)
						file.setLastModified(Long.valueOf(lastModify) * 1000);

					// For example, a lastwritetime of 120 is stored as 120000 ms. A null string
					// leaves that field as it was. A non-numeric string throws
					// NumberFormatException, which the generic catch turns into 999 after some
					// fields are already set.
					if (createTime != null)
						file.setCreateTime(Long.valueOf(createTime) * 1000);

					file.setSourceUri(getUrl);
					file.setThumbnailUri(thumbnailUrl);
					// A failed parent lookup only leaves the parent name null; it does not set
					// errCode.
					String parentName = getFileName(mApiConfig, parentid);
					file.setParentName(parentName);

					msgObj.setFileObjPath(file);
				} else if (statusElement.getLength() == 1) {
					errCode = HcAwsErrorCoverter.converter(Integer
							.valueOf(statusElement.item(0).getTextContent()));
				} else {
					errCode = 999;
				}
			} else {
				errCode = 999;
			}
		} catch (HcOperationException e) {
			// Error 206 from an HcOperationException is reported as 6005, the same code used for a
			// missing API config; other codes pass through unchanged.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (Exception e) {
			errCode = 999;
			e.printStackTrace();
			if (DBG)Log.d(tag, "HttpOperation error.");
		}

		if (DBG)Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);
		// Runs for every path that reaches here. Cancellation is checked last, so a cancelled task
		// reports 6004 even if the request succeeded.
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

	/**
	 * Builds the thumbnail URL from a Base64-encoded option string placed in the path after the
	 * token. Images use the resized-photo API with size 2 and preview true; videos use the
	 * snapshot API with preview false. Any other MIME type, or a null config, returns null.
	 */
	public String getThumbnailUrl(ApiConfig apiConfig, String mimeType,
			String fileid) {
		if (apiConfig == null)
			return null;

		String url = null;
		String headerString = "", api = "";
		boolean preview = false;
		int ecd = 1;

		// is image
		if (mimeType.indexOf("image") == 0) {
			String size = "2";
			api = "/webrelay/getresizedphoto/";
			preview = true;

			headerString = "pfd="+ fileid + ",st=" + size + ",pv=" + preview;
		}

		// is video
		else if (mimeType.indexOf("video") == 0) {
			api = "/webrelay/getvideosnapshot/";
			headerString = "fi=" + fileid + ",pv=" + preview;
		} else {
			return null;
		}

		// For an image with file id "42", "pfd=42,st=2,pv=true" is encoded and placed before
		// ".jpg", followed by the dis cookie and ecd=1.
		String headerStringToBase64 = Base64
				.encodeToBase64String(headerString);
		url = ApiConfig.relayScheme() + apiConfig.webRelay + api + apiConfig.token + "/"
				+ headerStringToBase64 + ".jpg?dis=" + ApiCookies.sid + "&ecd="
				+ ecd;

		return url;
	}

	/**
	 * Looks up the parent's display name by posting a getentryinfo request with isfolder fixed to
	 * "1". It returns the Base64-decoded name only for an HTTP 200 reply with a single status of
	 * "0"; otherwise, including on any exception, it returns null.
	 */
	private String getFileName(ApiConfig apiConfig, String parentid) {
		String response = null;
		String mIsFolder = "1";
		String mEntryId = parentid;

		String xml = "<getentryinfo>" + "<token>" + apiConfig.token + "</token>"
				+ "<isfolder>" + mIsFolder + "</isfolder>" + "<entryid>"
				+ mEntryId + "</entryid>" + "</getentryinfo>";

		HttpOperation httpOperation = new HttpOperation();

		try {
			String url = ApiConfig.relayScheme() + apiConfig.infoRelay + "/fsentry/getentryinfo/";
			HttpResponse httpResponse = httpOperation.doPost(url, xml);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse(httpResponse.getEntity()
						.getContent());
				Element root = doc.getDocumentElement();
				if (DBG)Log.d(tag, "doc: " + root.getTextContent());

				// get status
				NodeList statusElement = root.getElementsByTagName("status");
				if (statusElement.getLength() == 1
						&& statusElement.item(0).getTextContent().equals("0")) {
					// get display
					String name = root.getElementsByTagName("display").item(0)
							.getTextContent();
					// decode base64 display
					name = new String(Base64.decodeFast(name), "UTF8");
					response = name;
				}

			}

		} catch (Exception e) {
			response = null;
		} finally {
			// Runs on every outcome, so the connection of the HttpOperation created above is shut
			// down even when parsing throws.
			httpOperation.shutDown();
		}

		return response;
	}
}
