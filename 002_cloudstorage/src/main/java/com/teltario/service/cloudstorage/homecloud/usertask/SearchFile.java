/*
 * Searches one user's cloud files in the background and relays the results page by page through
 * the shared MsgObj. doInBackground first looks up the user's sync root folder id, using
 * rootFolderId when the lookup reports a nonzero status, then appends the team folder id and
 * queries each folder in turn, paging by PAGE_SIZE entries. Each page's entries become
 * MsgObj.FileObj items set on the message object before sendMessageToRemote forwards them. When
 * the keyword is exactly "%", entries also get times parsed from their attribute text, download
 * and thumbnail URLs, and parent folder details that getParentFileInfo caches per parent id.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;
import com.teltario.service.cloudstorage.homecloud.request.getAwsSearchFile;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchFile extends UserConnectionTask {

	private static final String tag = "SearchFile.java";
	private static final boolean DBG = HcConstants.DBG;

	/**
	 * Passed as the result code with every page callback; it is widened to int when
	 * sendMessageToRemote is called.
	 */
	short resultCode = 1;

	/**
	 * Maps a parent id to {name, lastwritetime, creationtime} for the life of this task, so each
	 * parent is queried at most once after a successful lookup; lookups that return null are not
	 * stored.
	 */
	private HashMap<String, String[]> parentInfoMap = new HashMap<String, String[]>();
	private int searchMode = 0;	// 0: normal search, 1: search all media files
	/**
	 * Page k of a folder is requested at offset k * PAGE_SIZE, so page 2 starts at 400.
	 */
	private static final int PAGE_SIZE = 200;
	/**
	 * Holds the <total> of the most recent first-page response and is overwritten for each folder
	 * searched.
	 */
	private int total = 0;
	/**
	 * Search root used when the sync folder lookup answers with a nonzero status.
	 */
	private String rootFolderId = "-5";
	/**
	 * Folder ids are searched in list order; index 1 is the only index that marks the final page
	 * as the end page.
	 */
	private List<String> folderIdList = null;
	
	public SearchFile(UserContext userContext, MsgObj msgObj, Messenger relayTo, HcConnection hcConn) {
		super(userContext, msgObj, relayTo, hcConn);		
		// The argument is the JSON query text; here it only decides the search mode.
		String shareId = getMsgObj().getArgument();
		folderIdList = new ArrayList<String>();	
		if (isSearchAllMediaFiles(shareId)) {
			searchMode = 1;
		}
	}
	
	// a keyword of "%" means that all media files are requested
	private boolean isSearchAllMediaFiles(String shareId) {
		// Stays null when the JSON cannot be parsed or has no "keyword" key, which gives normal
		// mode.
		String keyword = null;
        try{
        JSONObject queryJson = new JSONObject(shareId);
            if(queryJson.has("keyword")){
                keyword = (String)queryJson.get("keyword");
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        Log.d(tag, "isSearchAllMediaFiles keyword:" + keyword);
		// Needs an exact match: {"keyword":"%"} gives true, while {"keyword":"%a"} or an empty
		// keyword gives false.
		if (keyword != null && keyword.length() > 0 && keyword.equals("%")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	int getResponseType() {
		// Media mode and normal mode report under two distinct response type codes.
		if (searchMode == 1) {
			if(DBG) Log.d(tag, "in media search.");
			return 119;
		} else {
			return 115;
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG)
			Log.d(tag, "run SearchFile.java");
		int errCode = 0;
		try {

			// Without a config no search is attempted; a cancelled task sends a different error
			// code from an uncancelled one, but both paths return the same value.
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}
			GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
			try {
				// A nonzero status is only logged; the folder list below still gets an entry, just
				// the fallback id.
				GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
				if (rsp.getStatus() != 0) {
					int rootErrCode = HcAwsErrorCoverter
							.converter(rsp.getStatus());
					if (DBG)
						Log.d(tag, "get root folder id fail and the response error code: " + rootErrCode + "use default -5.");
				}
				// Cleared so the root folder is always the first search target.
				folderIdList.clear();
				folderIdList.add(rsp.getStatus() != 0 ? rootFolderId : rsp.getId());	
				if (DBG)
					Log.d(tag, "rootFolderId=" + rootFolderId + " rsp.getId()=" + rsp.getId());
			} catch (APIException e) {
				// On failure no root id is added, so the team folder becomes index 0; the code
				// recorded here is carried by the later sendMessageToRemote calls and by the
				// return value.
				errCode = 6005;
				if (DBG)
					Log.d(tag, "get root folder id fail and the response error code: " + errCode + "use default -5.");
			}	
			Log.d(tag, "apiCfg.teamFolderId=" + apiCfg.teamFolderId);
			// The team folder is appended last and is index 1 when the root lookup succeeded.
			folderIdList.add(apiCfg.teamFolderId);
			
			String shareId = getMsgObj().getArgument();
			if (isSearchAllMediaFiles(shareId)) {
				searchMode = 1;
			}
			String accountName = getUserContext().getUserId();
			String xml = "<sqlquery><userid>" + accountName + "</userid>" + shareId + "</sqlquery>";
			if (DBG) Log.d(tag, "xml=" + xml + ",accountName=" + accountName);
			try {
				int sum = 0;
				HttpResponse response = null;
				DocumentBuilder mDocBuilder = null;
				Document doc = null;
				// Each folder is paged through completely before the next folder is queried.
				for (int j = 0; j < folderIdList.size(); j++) {
					if (DBG) Log.d(tag, "j=" + j);
					// The first request uses offset "0"; its <total> decides how many pages
					// follow.
					response = new getAwsSearchFile(getUserContext(), apiCfg.searchServer, apiCfg.token, accountName, shareId, "0", folderIdList.get(j)).execute();
					StatusLine statusLine = response.getStatusLine();
					String responseContent = null;
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
						Log.d(tag, "search responseContent =" + responseContent);
						doc = mDocBuilder.parse(new ByteArrayInputStream(responseContent.getBytes()));
						Element root = doc.getDocumentElement();
						NodeList statuses = root.getElementsByTagName("status");

						NodeList searchresultsize = root.getElementsByTagName("total");
						// A missing <total> element or non-numeric text throws, and the catch
						// below ends the whole search with code 999.
						total = Integer.parseInt(searchresultsize.item(0).getTextContent());
						sum += total;
						if (DBG) Log.d(tag, "Search result total size = " + total + "sum=" + sum);
						
						// An empty folder still sends one empty page with page number 0, so the
						// receiver gets a message for every folder searched.
						if (total == 0) {
							Log.d(tag, "total == 0");
							getMsgObj().setFileObjFiles(new MsgObj.FileObj[0]);
							if (j == 1) {
								getMsgObj().setEndPage(true);	
							} else {
								getMsgObj().setEndPage(false);								
							}
							getMsgObj().setPageNum(0);
							sendMessageToRemote(0, resultCode);
						} else {
							// Ceiling division: a total of 450 gives (450 + 199) / 200 = 3 pages,
							// at offsets 0, 200 and 400.
							int totalPageCount = (total + PAGE_SIZE - 1) / PAGE_SIZE;
							for (int resultpageNum = 0; resultpageNum < totalPageCount; resultpageNum++) {
								if (DBG) Log.d(tag, "=================================" + "resultpagenum=" + resultpageNum + "=================================");
								// Page 0 reuses the response already parsed above; every later
								// page sends its own request at its own offset.
								if (resultpageNum != 0) {
									response = null;
									mDocBuilder = null;
									doc = null;
									root = null;
									response = new getAwsSearchFile(getUserContext(), apiCfg.searchServer, apiCfg.token, accountName, shareId, Integer.toString(resultpageNum * PAGE_SIZE), folderIdList.get(j)).execute();
									mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
									responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
									Log.d(tag, "search responseContent =" + responseContent);
									doc = mDocBuilder.parse(new ByteArrayInputStream(responseContent.getBytes()));
									root = doc.getDocumentElement();
									statuses = root.getElementsByTagName("status");
								}
								// A page counts as successful only with exactly one <status>
								// element whose text is "0"; otherwise errCode is set, no message
								// goes out for that page, and the loop moves on to the next page.
								if (statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")) {
									NodeList entries = root.getElementsByTagName("entry");
									// Sized to this page's entry count, and each slot is filled in
									// the loop below.
									MsgObj.FileObj[] files = new MsgObj.FileObj[entries.getLength()];
									Log.d(tag, "entries.getLength = " + entries.getLength());
									for (int i = 0; i < entries.getLength(); i++) {						
										Element entry = (Element) entries.item(i);
										String id = entry.getElementsByTagName("id").item(0).getTextContent();
										String name = entry.getElementsByTagName("rawentryname").item(0).getTextContent();
										// id, rawentryname, size, parent and kind are read without
										// null checks, so an entry missing one of them aborts the
										// whole search through the outer catch.
										Long size = Long.valueOf(entry.getElementsByTagName("size").item(0).getTextContent());
										long lastModify = 0;
										long createTime = 0;
										try {
											// lastchangetime wins over lastwritetime; text that
											// does not parse is logged and leaves the time at 0.
											if (entry.getElementsByTagName("lastchangetime").item(0) != null) {
												lastModify = Long.valueOf(entry.getElementsByTagName("lastchangetime").item(0).getTextContent());
											} else if (entry.getElementsByTagName("lastwritetime").item(0) != null) {
												lastModify = Long.valueOf(entry.getElementsByTagName("lastwritetime").item(0).getTextContent());
											}	
										} catch (Exception e) {
											Log.e(tag, e.toString());
										}
										try {
											if (entry.getElementsByTagName("creationtime").item(0) != null) {
												createTime = Long.valueOf(entry.getElementsByTagName("creationtime").item(0).getTextContent());
											} 
										} catch (Exception e) {
											Log.e(tag, e.toString());
										}
										String parentid = entry.getElementsByTagName("parent").item(0).getTextContent();	
										String kind = entry.getElementsByTagName("kind").item(0).getTextContent();
										if (DBG) Log.d(tag, "SEARCH FILES: " + "name = " + name
												+ " id = " + id + " size= " + size + " lastModify = "
												+ lastModify + " parent= " + parentid + " kind= " + kind);
										// Kind "2" is built with the flag false and "-WR"; every
										// other kind is built with true and "DWR".
										if (kind.equals("2")) {
				 							files[i] = new MsgObj.FileObj(name, "", false, size, lastModify, "-WR", false);
										} else {
											files[i] = new MsgObj.FileObj(name, "", true, size, lastModify, "DWR", false);
										}									
										files[i].setFileId(id);
										files[i].setParentId(parentid);
										files[i].setFileName(name);
										files[i].setFileSize(size);
										files[i].setMimeType(FileUtility.getMimeType(name));
										if (DBG) Log.d(tag, "name: " + name + "; mimetype: " + FileUtility.getMimeType(name));
	
										// Everything in this block runs in media mode only.
										if (searchMode == 1) {
											// if the lastwritetime & creationtime is not empty, using these first
											if (!(lastModify == 0 || createTime == 0) || entry.getElementsByTagName("attribute").item(0) == null) {
												// times are already known or there is no attribute to parse
											} else {
												// else parse time from attribute												
												String attributeStr = entry.getElementsByTagName("attribute").item(0).getTextContent();
												// Reached only when an attribute exists and at least
												// one of the two times is still 0.
												if (DBG) Log.d(tag, "ATTRIBUTE: " + attributeStr);
												// m and n are the positions of the opening and
												// closing tag, found in literal form or in its
												// percent-encoded form, where %3C is '<', %3E is '>'
												// and %2F is '/'.
												int m = -1, n = -1;
												String temp = null;

												// get lastwritetime from attribute												
												if (attributeStr.contains("<lastwritetime>")) {
													m = attributeStr.indexOf("<lastwritetime>");
													temp = "<lastwritetime>";
												} else if (attributeStr.contains("%3Clastwritetime%3E")) {
													m = attributeStr.indexOf("%3Clastwritetime%3E");
													temp = "%3Clastwritetime%3E";												
												}
												
												if (attributeStr.contains("</lastwritetime>")) {
													n = attributeStr.indexOf("</lastwritetime>");
												} else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
													n = attributeStr.indexOf("%3C%2Flastwritetime%3E");
												}
												
												// For "<lastwritetime>1400000000</lastwritetime>", m
												// = 0 and temp has 15 characters, so substring(15,
												// n) is "1400000000"; text that is not numeric
												// throws, and the outer catch ends the search.
												if (m != -1 && n != -1 && attributeStr.substring(m + temp.length(), n) != null) {
													lastModify = Long.valueOf(attributeStr.substring(m + temp.length(), n));
												}

												// get creationtime from attribute
												temp = null;
												// Reset so the creationtime lookup cannot reuse the
												// lastwritetime positions or tag.
												m = -1;
												n = -1;
												if (attributeStr.contains("<creationtime>")) {
													m = attributeStr.indexOf("<creationtime>");
													temp = "<creationtime>";												
												} else if (attributeStr.contains("%3Ccreationtime%3E")) {
													m = attributeStr.indexOf("%3Ccreationtime%3E");
													temp = "%3Ccreationtime%3E";													
												}
												
												if (attributeStr.contains("</creationtime>")) {
													n = attributeStr.indexOf("</creationtime>");
												} else if (attributeStr.contains("%3C%2Fcreationtime%3E")) {
													n = attributeStr.indexOf("%3C%2Fcreationtime%3E");
												}
	
												if (m != -1 && n != -1 && attributeStr.substring(m + temp.length(), n) != null) {
													createTime = Long.valueOf(attributeStr.substring(m + temp.length(), n));
												}
											}

											// if the time length is larger than 10 digital, then need to remove 3 digital,
											// because the timestamp from the server is in ms not in sec
											if (String.valueOf(lastModify).length() > 10) {
												// Values longer than 10 digits are treated as
												// milliseconds: 1400000000123 (13 digits) becomes
												// 1400000000, while a 10-digit seconds value is left
												// as it is.
												lastModify /= 1000;
											}
											if (String.valueOf(createTime).length() > 10) {
												createTime /= 1000;
											}
	
											if (lastModify != 0) {
												try {
													// The time is now in seconds and is stored in
													// milliseconds; a time of 0 leaves the FileObj's
													// constructor value in place.
													files[i].setLastModified(Long.valueOf(lastModify) * 1000);
												} catch (Exception e) {
													Log.e(tag, e.toString());
												}
											}
											if (createTime != 0) {
												try {
													files[i].setCreateTime(Long.valueOf(createTime) * 1000);
												} catch (Exception e) {
													Log.e(tag, e.toString());
												}
											}
	
											// The same entry id serves both the download URL and
											// the thumbnail URL.
											String sourceUrl = getHcConnection().getDownloadUrl(id);
											files[i].setSourceUri(sourceUrl);
	
											String thumbnailUrl = null;
											String mimeType = shareId.substring(shareId.indexOf(':') + 2, shareId.indexOf(',') - 2);
											if (mimeType != null) {
												thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, id);
											}
											files[i].setThumbnailUri(thumbnailUrl);
	
											String[] parentInfo = new String[3];
											// A cached array or a fresh lookup; null when the
											// request fails, in which case no parent fields are
											// set.
											parentInfo = getParentFileInfo(apiCfg, parentid);
											if (parentInfo != null && parentInfo.length == 3) { 
												files[i].setParentName(parentInfo[0]);
												if (parentInfo[1] != null) {
													try {
														// Parent times come back as text in seconds and are
														// stored in milliseconds; text that does not parse
														// is logged and skipped.
														files[i].setParentLastModified(Long.valueOf(parentInfo[1]) * 1000);
													} catch (Exception e) {
														Log.e(tag, e.toString());
													}
												}
												if (parentInfo[2] != null) {
													try {
														files[i].setParentCreateTime(Long.valueOf(parentInfo[2]) * 1000);
													} catch (Exception e) {
														Log.e(tag, e.toString());
													}
												}
											}
										}
									}

									// Only the last page of the folder at index 1 is flagged as
									// the end page; page numbers sent out are 1-based.
									if (resultpageNum == totalPageCount - 1) {
										getMsgObj().setFileObjFiles(files);
										if (j == 1) {
											getMsgObj().setEndPage(true);
										} else {
											getMsgObj().setEndPage(false);
										}
										getMsgObj().setPageNum(resultpageNum + 1);
										sendMessageToRemote(errCode, resultCode);
									} else {
										// Pages before the last are always sent with the end flag
										// off.
										getMsgObj().setFileObjFiles(files);
										getMsgObj().setEndPage(false);
										getMsgObj().setPageNum(resultpageNum + 1);
										sendMessageToRemote(errCode, resultCode);
									}
								} else {
									if (DBG) Log.d(tag, "search fail!");
									// A single non-zero status is converted to a client error
									// code; no status or several statuses give 999.
									if (statuses.getLength() == 1) {							
										errCode = HcAwsErrorCoverter.converter(Integer.valueOf
												(statuses.item(0).getTextContent()));
									} else {
										errCode = 999;
									}
								}

							}
						}
					} else {
						// A non-200 first-page response skips this folder without sending a page,
						// and the loop moves on to the next folder id.
						errCode = 999;
						if (DBG)
							Log.d(tag, "error");
					}				
				}
			} catch (Exception e) {
				// Any failure while requesting or parsing, such as a missing element or bad
				// number, ends all remaining folders with code 999.
				errCode = 999;
				e.printStackTrace();
			}

		} catch (HcOperationException hcException) {
			// Code 206 from the connection is reported with the same code as a missing config;
			// other codes pass through unchanged.
			if (hcException.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = hcException.getErrCode();
			}
			hcException.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		}
		// Successful pages have already been sent in the loop, so a final message is sent only
		// when an error code is left over.
		if (errCode != 0) {
			sendMessageToRemote(errCode, resultCode);
		}
		return errCode;
	}

	private void sendMessageToRemote(int errCode, int resultCode) {

		if (DBG) Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);

		// Cancellation takes priority, so a cancelled task reports its cancel code whatever code
		// it was given.
		if (isCancelled()) {
			sendErrorMessage(6004);
		} else if (errCode == 0) {
			sendCallbackMessage(resultCode);
		} else {
			sendErrorMessage(errCode);
		}
	}

	/**
	 * Images map to the resized-photo relay with size "2" and preview on, videos to the snapshot
	 * relay with preview off, and any other type to null. The header, for example
	 * "pfd=123,st=2,pv=true" for image id 123, is Base64-encoded into the URL path, followed by
	 * the session id and ecd=1.
	 */
	public String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String entryId) {
		if (apiCfg == null) return null;
		String url = null;
		String headerString = "";
		String api = "";
		boolean preview = false;
		int ecd = 1;
		
		if (mimeType.indexOf("image") == 0) {
			String size = "2";
			api = "/webrelay/getresizedphoto/";
			preview = true;
			headerString = "pfd=" + entryId + ",st=" + size + ",pv=" + preview;
		}
		else if (mimeType.indexOf("video") == 0) {				
			api = "/webrelay/getvideosnapshot/";
			headerString = "fi=" + entryId + ",pv=" + preview;
		} else {
			return null;
		}

		String headerStringToBase64 = Base64.encodeToBase64String(headerString);
		url = ApiConfig.relayScheme() + apiCfg.webRelay + api + apiCfg.token
				+ "/" + headerStringToBase64
				+ ".jpg?dis=" + ApiCookies.sid
				+ "&ecd=" + ecd;

		return url;
	}

	// returns {name, lastwritetime, creationtime} of the parent folder, cached per entry id
	private String[] getParentFileInfo(ApiConfig apiCfg, String entryId) {
		// A cache hit returns the stored array instance itself.
		String[] info = new String[3];
		if (parentInfoMap.containsKey(entryId)) {
			return parentInfoMap.get(entryId);
		} else {
			try {
				HttpResponse response = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, "1", entryId).execute();
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = null;
					// With debug on, the body is read into a string so it can be logged; otherwise
					// the stream is parsed directly.
					if (DBG) {
						String responseContent = EntityUtils.toString(response.getEntity());
						if (DBG) Log.d(tag, "getParentFileInfo responseContent =" + responseContent);
						doc = mDocBuilder.parse(new ByteArrayInputStream(responseContent.getBytes()));
					} else {
						doc = mDocBuilder.parse(response.getEntity().getContent());
					}
					Element root = doc.getDocumentElement();
					NodeList statuses = root.getElementsByTagName("status");
					if (statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")) {
						
						info[0] = root.getElementsByTagName("display").item(0).getTextContent();	
						// The display name arrives Base64-encoded and is decoded as UTF-8.
						info[0] = new String(Base64.decodeFast(info[0]),"UTF8");
						if (info[0].equals("MySyncFolder")) {
							info[0] = "MySyncFolder";
						} else if (info[0].equals("CircleFolder")) {
							info[0] = "FamilyFolder";
						}			

						// The dedicated lastwritetime element wins; the attribute text is searched
						// only when that element is absent, using the same tag search as the
						// entries.
						if (root.getElementsByTagName("lastwritetime").item(0) != null) {
							info[1] = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
						} else if (root.getElementsByTagName("attribute").item(0) != null) {
							String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (DBG) Log.d(tag, "ATTRIBUTE: " + attributeStr);
							int i = -1, j = -1;
							String temp = null;
							if (attributeStr.contains("<lastwritetime>")) {
								i = attributeStr.indexOf("<lastwritetime>");
								temp = "<lastwritetime>";
							} else if (attributeStr.contains("%3Clastwritetime%3E")) {
								i = attributeStr.indexOf("%3Clastwritetime%3E");
								temp = "%3Clastwritetime%3E";												
							}
							
							if (attributeStr.contains("</lastwritetime>")) {
								j = attributeStr.indexOf("</lastwritetime>");
							} else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
								j = attributeStr.indexOf("%3C%2Flastwritetime%3E");
							}
							if (i != -1 && j != -1) { 
								info[1] = attributeStr.substring(i + temp.length(), j);
							}
						}
						
						// Same order as for the write time: the creationtime element first, then
						// the attribute text.
						if (root.getElementsByTagName("creationtime").item(0) != null) {
							info[2] = root.getElementsByTagName("creationtime").item(0)
							.getTextContent();
						} else if (root.getElementsByTagName("attribute").item(0) != null) {
							String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (DBG) Log.d(tag, "ATTRIBUTE: " + attributeStr);
							int i = -1, j = -1;
							String temp = null;
							if (attributeStr.contains("<creationtime>")) {
								i = attributeStr.indexOf("<creationtime>");
								temp = "<creationtime>";	
							} else if (attributeStr.contains("%3Ccreationtime%3E")) {
								i = attributeStr.indexOf("%3Ccreationtime%3E");
								temp = "%3Ccreationtime%3E";	
							}
							
							if (attributeStr.contains("</creationtime>")) {
								j = attributeStr.indexOf("</creationtime>");
							} else if (attributeStr.contains("%3C%2Fcreationtime%3E")) {
								j = attributeStr.indexOf("%3C%2Fcreationtime%3E");
							}
							if (i != -1 && j != -1) { 
								info[2] = attributeStr.substring(i + temp.length(), j);
							}
						}
					}

					if (DBG) Log.d(tag, "parentName=" + info[0] + ",parentCreateTime=" + info[2] + ",parentlastmodifytime=" + info[1]);

					// Also cached when the status is non-zero, in which case all three fields stay
					// null.
					parentInfoMap.put(entryId, info);
					return info;
				} else {
					// A non-200 reply is not cached, so the next entry with this parent asks
					// again.
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
