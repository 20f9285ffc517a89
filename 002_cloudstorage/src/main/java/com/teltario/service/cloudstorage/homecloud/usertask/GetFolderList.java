/*
 * Lists the contents of a home-cloud folder named by the message object's path and sends the
 * result back through the messenger, one message per page. At the literal root "/" it first
 * fetches the sync folder id if the shared ApiConfig lacks one, then answers with two fixed folder
 * entries. Any other path moves the current folder into the parent fields of ApiConfig, points
 * currentFolderId at the requested entry, and browses it 200 entries at a time. sendFolderListMsg
 * turns each page into MsgObj.FileObj entries and sends it. When an entry has no timestamp,
 * getSyncFolderTime supplies the sync folder's creation time. Errors are recorded before throwing
 * ArgumentErrorException, which jumps to the closing block that sends the error message.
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
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFolderList extends UserConnectionTask
{    
    private String tag      = "GetFolderList.java";
    private static final boolean DBG = HcConstants.DBG;
	/**
	 * Sort settings go to the browse helper only when greater than zero, so the -1 defaults leave
	 * its sort unset.
	 */
	private int sortBy = -1;
	private int sortByDesc = -1;
	
	/**
	 * Code sent through sendCallbackMessage on success; every assignment in this class sets it to
	 * 1.
	 */
	short resultCode = 1;
	/**
	 * Kept in a field rather than a local so that sendFolderListMsg and its timestamp fallback use
	 * the same config that doInBackground loaded and changed.
	 */
	ApiConfig apiCfg;
	
	public GetFolderList(UserContext userContext, MsgObj msgObj, Messenger msgCenter,
            HcConnection hcConn) 
	{
    	super(userContext,msgObj,msgCenter,hcConn);
    }
	
	@Override
    int getResponseType() 
	{
	    return 104;
	}
	
    @Override
	protected Integer doInBackground(Object... arg0)
	{
        if (DBG)Log.d(tag, "run " + tag);

    	int errCode = 0;
    	
    	// Set up front; sendFolderListMsg overwrites it for each page, and the closing block sets
    	// it again before the final message.
    	getMsgObj().setEndPage(true);
    	
        String path = getMsgObj().getFileObjPath().getFullPath();
        String display = getMsgObj().getFileObjPath().getFileName();
        String entryId = getMsgObj().getFileObjPath().getFileId();
        // This is the same value as path, so every listed entry is reported with the requested
        // folder's full path as its parent path.
        String parentPath = getMsgObj().getFileObjPath().getFullPath();
        if (DBG)Log.d(tag, "path=" + path);
        if (DBG)Log.d(tag, "display=" + display);
        if (DBG)Log.d(tag, "entryId=" + entryId);
        if (DBG)Log.d(tag, "parentPath=" + parentPath);
        List<FsInfo> tmpList = new LinkedList<FsInfo>();
	    try {
            	// A null config sets 6005 and jumps straight to the closing block, which sends
            	// that code.
            	apiCfg = getHcConnection().getApiConfig(false);
                if (apiCfg == null) {
                    errCode = 6005;
                    throw new ArgumentErrorException("error");
                }
                // At the root, fetch the sync folder id if it is not known yet
            	if((path.equals("/") || path.equals("root")) && 
                        (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)){
            	    if (DBG)Log.d(tag, "in apiCfg.mySyncFolderId == null.");
                    GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
                    try {
                        // On a nonzero status an empty list goes out with the converted code, so
                        // sendFolderListMsg only stores the error on the message object, and the
                        // closing block sends it.
                        GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
                        if(rsp.getStatus() != 0){
                            errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
                            if (DBG)Log.d(tag, "call getFolderList function and the response error code: " + errCode);
                            sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true);
                            throw new ArgumentErrorException("error");
                        }
                        apiCfg.mySyncFolderId = rsp.getId();
        				if (DBG)Log.d(tag,"apiCfg.mySyncFolderId="+apiCfg.mySyncFolderId);
                    }
                    catch (APIException e) {
                        errCode = 6005;
                        if (DBG)Log.d(tag, "call getFolderList function and the response error code: " + errCode);
                        sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true);
                        throw new ArgumentErrorException("error");
                    }
                }
                if (DBG)Log.d(tag, "apicfg1=" + apiCfg.toString());
                // Only the literal "/" gets the two fixed entries; a path of "root" still fetched
                // the sync folder id above but browses below.
                if(path.equals("/"))
                {
                    tmpList = new LinkedList<FsInfo>();
                    FsInfo fo1 = new FsInfo();
                    fo1.display = "MySyncFolder";
                    fo1.entryId = apiCfg.mySyncFolderId;
                    // Entry type 1 is what sendFolderListMsg treats as a directory.
                    fo1.entryType = 1;
                    tmpList.add(fo1);

                    FsInfo fo2 = new FsInfo();
                    fo2.display = "FamilyFolder";
                    fo2.entryId = apiCfg.teamFolderId;
                    fo2.entryType = 1;
                    tmpList.add(fo2);
                    
                    // Sent as a single final page; returning here skips the closing block, so no
                    // second message follows.
                    sendFolderListMsg(tmpList, errCode, parentPath, entryId, true);
                    return errCode;
                }
                else
                {
                    // The folder being left becomes the parent before currentFolderId moves to the
                    // requested entry; each browse response below then replaces both parent fields
                    // with the server's values.
                    apiCfg.parentFolderId = apiCfg.currentFolderId;
                    apiCfg.parentName = apiCfg.folderName;
                    // An id of "root" is stored as null, and that null is what the browse helper
                    // receives as the folder id.
                    if(entryId.equals("root") == true){
                        entryId = null;
                    }
                    apiCfg.currentFolderId = entryId;
                    apiCfg.folderName = display;
					Log.d(tag,"syncfolder="+apiCfg.mySyncFolderId+
							",current="+apiCfg.currentFolderId+",family="+apiCfg.teamFolderId);
                }
                if (DBG)Log.d(tag, "apicfg2=" + apiCfg.toString());

                int pagenum = 1;
                boolean isendpage = false;
                // Paging example: with a total of 450, page 1 (1×200 = 200) and page 2 (400)
                // continue, and page 3 (600 ≥ 450) is the last.
                int PAGE_SIZE = 200;
                do{
                    if (DBG)Log.d(tag, "====================================pagenum=" + pagenum + "===============================");
                    tmpList = new LinkedList<FsInfo>();
                    BrowseFolderResponse fbRsp=null;
                    BrowseFolderHelper fbHelp = 
                        new BrowseFolderHelper(apiCfg.currentFolderId, 
                            1, 
                            0, PAGE_SIZE, pagenum);
                    // The fresh helper for each page gets the same sort settings, so all pages
                    // share one ordering.
                    if(sortBy > 0){
                        fbHelp.setSort(sortBy);
                    }
                    if(sortByDesc > 0){
                        fbHelp.setSortByDesc(sortByDesc);
                    }
                    try {
                        fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
                        // The error goes out with the empty list for this page, so it is only
                        // recorded, and the exception carries it to the closing block.
                        if (fbRsp.getStatus() != 0) {
                            errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
                            if (DBG)Log.d(tag, "call getFolderList function and the response error code: " + errCode);
                            sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true);
    						throw new ArgumentErrorException("error");
                        }
                        // The server's parent id and raw folder name overwrite the values set
                        // before the loop, once per page.
                        apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
                        apiCfg.parentName = fbRsp.getRawfoldername();
                        if(DBG)Log.d(tag,"parentFolderId="+apiCfg.parentFolderId+",parentName="+apiCfg.parentName);
                        if (DBG)Log.d(tag, "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
                        // A total of zero ends paging at once, and an empty final page is still
                        // sent below.
                        if (fbRsp.getTotalcount() > 0) {
                            for (Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator(); foIter
                                    .hasNext();) {
                                B_FolderInfo fo = foIter.next();
                                tmpList.add(new FsInfo(fo));
                            }
                            for (Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator(); fiIter.hasNext();) {
                                B_FileInfo fi = fiIter.next();
                                tmpList.add(new FsInfo(fi));
                            }
                            // The total counts folders and files together, since both lists are
                            // appended to the same page list.
                            if (fbRsp.getTotalcount() <= pagenum * PAGE_SIZE) {
                                if (DBG)Log.d(tag, "pagenum= " + pagenum + " is the last page.");
                                isendpage = true;
                            }
                        } else {
                            isendpage = true;
                        }
                    }
                    catch (APIException e) {
                        // Any API exception while browsing sets 999 and stops paging, even after
                        // earlier pages were sent.
                        errCode = 999;
                        if (DBG)Log.d(tag, "call getFolderList function and the response error code: " + errCode);
                        sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true);
                        throw new ArgumentErrorException("error");
                    }
		            // Each page is sent as soon as it is built, with endPage false until the last
		            // one.
		            sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, isendpage);
		            // Returning here is the only way the loop finishes normally, so the closing
		            // block runs only after an exception.
		            if(isendpage)return errCode;
		            pagenum++;
                }while(!isendpage);
		} catch (HcOperationException e1) {
			// 206 is reported as 6005, and any other operation code passes through unchanged.
			if(e1.getErrCode() == 206){
				errCode = 6005;
			}else {
				errCode = e1.getErrCode();
			}
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			errCode = 999;
			e2.printStackTrace();
		} catch (ArithmeticException e3) {
			errCode = 999;
			e3.printStackTrace();
		} catch (ArgumentErrorException e4){
		    
		}

		// Reached only when an exception left the try block, since both successful paths return
		// inside it; a cancelled task reports 6004 in place of whatever code it ended with.
		if(DBG)Log.d(tag, "errCode=" + errCode + ",resultCode="+resultCode);
        
        if(errCode == 0)
		{
		    if (isCancelled()) {
		        getMsgObj().setEndPage(true);
		        sendErrorMessage(6004);
		    } else {
		        getMsgObj().setEndPage(true);
		        sendCallbackMessage(resultCode);
		    }
		}
		else
		{
	        if (isCancelled()) {
	            getMsgObj().setEndPage(true);
	            sendErrorMessage(6004);
	        } else {
	            getMsgObj().setEndPage(true);
	            sendErrorMessage(errCode);
	        }
		}
		return errCode;
	}
	/**
	 * Used only to jump from nested code to the closing block once errCode is already set, which
	 * is why its catch does nothing.
	 */
	private class ArgumentErrorException extends Exception{
	    private static final long serialVersionUID = 60021215L;

	    public ArgumentErrorException(String message){
	        super(message);
	    }
	}
	/**
	 * Converts one page of FsInfo entries into FileObj entries, stores them with the folder id and
	 * the endPage flag on the shared message object, then sends a callback, or 6004 if cancelled.
	 * A nonzero code only stores that code as the error message and sends nothing.
	 */
	private void sendFolderListMsg(List<FsInfo> fsInfos, Integer errcode,
	        String parentPath, String folderId, boolean endPage) {
		Log.d(tag, "sendFolderList errcode=" + errcode);
		MsgObj.FileObj[] files = new MsgObj.FileObj[fsInfos.size()];
		if(errcode.intValue() == 0){
			for (int i = 0; i < files.length; i++) {
				boolean isDirectory = fsInfos.get(i).entryType == 1;
				Log.d(tag, "sendFolderList MsgisDirectory="+isDirectory);
				double size = 0;
				// Directories always report size 0; only files carry the listed size.
				if(!isDirectory){
					size = fsInfos.get(i).size;
				}
				long modifyTime = 0;
				// Timestamps are tried in the order last write, creation, last access. Each is a
				// decimal string of seconds scaled to milliseconds, so "1500000000.25" becomes
				// 1500000000250.
				if(fsInfos.get(i).attribute != null &&
				        fsInfos.get(i).attribute.getLastwritetime() != null &&
				        fsInfos.get(i).attribute.getLastwritetime().trim().length() > 0){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getLastwritetime()) * 1000);
				}
				else if(fsInfos.get(i).attribute != null &&
				        fsInfos.get(i).attribute.getCreationtime() != null &&
				        fsInfos.get(i).attribute.getCreationtime().trim().length() > 0){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getCreationtime()) * 1000);
				}
				else if(fsInfos.get(i).attribute != null &&
				        fsInfos.get(i).attribute.getLastaccesstime() != null &&
				        fsInfos.get(i).attribute.getLastaccesstime().trim().length() > 0){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getLastaccesstime()) * 1000);
				}
				// Every entry with no usable timestamp triggers its own getSyncFolderTime call,
				// and so its own network request.
				if(modifyTime == 0){
				    modifyTime = getSyncFolderTime(apiCfg);
				    Log.d(tag,"have no time,new modifyTime="+modifyTime);
				}else
				    Log.d(tag,"have time,modifyTime="+modifyTime);
				
				files[i] = new MsgObj.FileObj(fsInfos.get(i).display, parentPath,
						isDirectory, size, modifyTime, isDirectory?"DWR":"-WR", false);
				if (DBG)Log.d(tag,"GetFolderList: files.display "+fsInfos.get(i).display+",entryid="+
				   fsInfos.get(i).entryId+",createTime="+modifyTime);
				files[i].setFileId(fsInfos.get(i).entryId);
				// Every entry's parent id is the browsed folder id, which is null when "root" was
				// requested.
				files[i].setParentId(folderId);
			}
			resultCode = 1;
			getMsgObj().setFileObjFiles(files);
			// The path's file id takes the same folder id as the entries' parent id.
			getMsgObj().getFileObjPath().setFileId(folderId);
            getMsgObj().setEndPage(endPage);
			if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
		}else{
			getMsgObj().setErrMsg(errcode);
		}

	}
	/**
	 * Fetches file info for the sync folder and returns its creation time in milliseconds, or 0
	 * when the request, parsing or number conversion fails.
	 */
	private long getSyncFolderTime(ApiConfig apiCfg) {
        String entryId = null;
        String ATTRIBUTE = null;
        String createTime = null;
        try {
            entryId = apiCfg.mySyncFolderId;
            String isFolder    = "1";
            
            if(DBG)Log.d(tag, "in first try");
            HttpResponse response = new getAwsFileInfo(
                    getUserContext(),
                    apiCfg.infoRelay, 
                    apiCfg.token, 
                    isFolder,
                    entryId)
                    .execute();
            
            if(DBG)Log.d(tag, "in second try");
                        
            // Any status other than 200 leaves createTime null, which becomes 0 below.
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations so the server response cannot pull in external entities
                try {
                    dBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException pce) {
                    if(DBG)Log.d(tag, "disallow-doctype-decl not supported.");
                }
                dBF.setExpandEntityReferences(false);
                DocumentBuilder mDocBuilder = dBF.newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();
                if(DBG)Log.d(tag, "doc: " + root.getTextContent());
                // A creationtime element wins; otherwise the time is searched for inside the
                // attribute element's text.
                if (root.getElementsByTagName("creationtime").item(0) != null){
                    createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
                }else{
                    // The creation time may be embedded, plain or URL-encoded, inside the attribute text
                    ATTRIBUTE = root.getElementsByTagName("attribute").item(0).getTextContent();
                    if(DBG)Log.d(tag, "ATTRIBUTE: " + ATTRIBUTE);
                    String temp = null;
                    int i=-1, j=-1;
                    if(ATTRIBUTE.contains("<creationtime>")){
                        i = ATTRIBUTE.indexOf("<creationtime>");
                        temp = "<creationtime>";
                    }else if(ATTRIBUTE.contains("%3Ccreationtime%3E")){
                        i = ATTRIBUTE.indexOf("%3Ccreationtime%3E");
                        temp = "%3Ccreationtime%3E";
                    }
                    // The opening and closing tags are looked up separately, so a raw tag on one
                    // side and an encoded one on the other still pair.
                    if(ATTRIBUTE.contains("</creationtime>")){
                        j = ATTRIBUTE.indexOf("</creationtime>");
                    }else if(ATTRIBUTE.contains("%3C%2Fcreationtime%3E")){
                        j = ATTRIBUTE.indexOf("%3C%2Fcreationtime%3E");
                    }
                    // Both tags must be found. The text between them is the time, so
                    // "<creationtime>1500000000</creationtime>" gives "1500000000".
                    if(i != -1 && j != -1){
                        createTime = ATTRIBUTE.substring(i+temp.length(), j);
                    }
                }
                if(DBG)Log.d(tag, "createTime: " + createTime);
            }
        } catch (HcOperationException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(DBG)Log.d(tag, "HttpOperation error.");
        }
        // Only whole seconds parse. A missing value gives 0, and a decimal such as "1.5" throws
        // and returns 0, which the caller then keeps as the entry's time.
        if(createTime == null) createTime = "0";
        try {
            return Long.valueOf(createTime)*1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
	
}
