/*
 * Runs a background user task that moves or copies items on the remote storage into a target
 * folder and reports one result or error code to the reply messenger. The message argument picks
 * the mode: "1" sends one move request per item, and anything else sends one copy request for all
 * plain files. Selected folders in copy mode are expanded recursively into copyFilesList,
 * recreated under their destination with createFolder, and their files are then copied in groups
 * that share a destination folder. The methods share apiCfg, copyFilesList, resultCode and errCode
 * as instance state, and doInBackground reads the last two at the end to choose which message to
 * send.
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
import com.teltario.service.cloudstorage.homecloud.request.getAwsUpdateRemote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CopyFilesUpdateRemote extends UserConnectionTask {

	private static final String tag = "CopyFilesUpdateRemote.java";
	private static final boolean DBG = HcConstants.DBG;

	/**
	 * Passed as the last argument of FolderCreateHelper for every folder that createFolder
	 * creates.
	 */
	private static final String IS_GROUP_AWARE = "1";

	/**
	 * Shared connection settings; createFolder replaces this object and expandfolder writes
	 * parentFolderId and parentName into it, so later requests see those changes.
	 */
	ApiConfig apiCfg;

	String accountName;
	
	/**
	 * Direction label sent with every update request: synctofamily, familytosync or default,
	 * chosen in doInBackground.
	 */
	String copyBetweenRootFolder = null;
	
	/**
	 * Success code sent through sendCallbackMessage when errCode stays 0; the code sets 1, 3, 4 or
	 * -1 here.
	 */
	short resultCode = -1;
	/**
	 * Zero means no error; any other value is sent through sendErrorMessage in place of
	 * resultCode, and later failures overwrite earlier ones.
	 */
	int errCode = 0;
	
	@Override
	int getResponseType() {
		return 110;
	}
	
	/**
	 * One entry of a folder expansion: desid stays empty until beforeSuperCopy or doInBackground
	 * assigns a destination folder, and filesize is set only for files.
	 */
	private	class CopyFiles{
		String id = "";
		String parentid = "";
		String desid = "";
		String name = "";
		boolean isdir = false;
		long filesize = 0;
	}
	
	/**
	 * Depth-first listing of selected folders: superExpandFolder fills it, beforeSuperCopy reduces
	 * it to files with destinations, and startSuperCopy empties it.
	 */
	ArrayList<CopyFiles> copyFilesList = new ArrayList<CopyFiles>();
	
	public CopyFilesUpdateRemote(UserContext userCtx, MsgObj msgObj, 
			Messenger replyTo, HcConnection hcConn) {
		super(userCtx, msgObj, replyTo, hcConn);		
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if(DBG) Log.d(tag,"run CopyFilesUpdateRemote.java");
		try {
			apiCfg = getHcConnection().getApiConfig(true);
			// Without a config a cancelled task reports 6004 and any other reports 6005; both
			// return 6005 before any request is made.
			if (null == apiCfg) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {					
					sendErrorMessage(6005);
				}
				return 6005 ;
			}
			
			MsgObj.FileObj[] copyFileObj = getMsgObj().getFileObjFiles();
			MsgObj.FileObj targetFolderObj = getMsgObj().getFileObjPath();
			// A missing selection, a missing target or an empty selection ends the task with 5, or
			// 6004 if cancelled.
			if(copyFileObj == null || targetFolderObj == null || copyFileObj.length == 0) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				}else{
					sendErrorMessage(5);
				}
				return 5;
			}
			
			if (targetFolderObj != null && copyFileObj.length != 0) {
				// check the full path is between MySyncFolder and FamilyFolder
				if (targetFolderObj.getFullPath().contains("FamilyFolder")
						&& copyFileObj[0].getFullPath().contains("MySyncFolder")) {
					copyBetweenRootFolder = "synctofamily";
				} else if (targetFolderObj.getFullPath().contains("MySyncFolder")
						&& copyFileObj[0].getFullPath().contains("FamilyFolder")) {
					copyBetweenRootFolder = "familytosync";
				} else {
					copyBetweenRootFolder = "default";
				}
				Log.d(tag ,"copyBetweenRootFolder=" + copyBetweenRootFolder);
			}
			
			String targetFolderId = targetFolderObj.getFileId();	
			
			// get account name from the userConntext
			accountName = getUserContext().getUserId();
			if(DBG) Log.d(tag,"account name=" + accountName +",admin=" + apiCfg.teamAdmin );
			// The admin match only logs; teamAdmin is passed to every request either way.
			if (accountName.equals(apiCfg.teamAdmin) ){
				// this is admin account.
				if(DBG) Log.d(tag,"this is admin account.");
			}
			
			if(DBG) Log.d(tag,"target folder: " + targetFolderId);
						
			// argument "1" means cut (move) the files, anything else means copy
			if( (getMsgObj().getArgument()).equals("1") ){
				if(DBG) Log.d(tag,"is cut file now.");
				// One move request per item, each with its own directory flag and true as the
				// second flag.
				for(int i = 0; i < copyFileObj.length; i++){
					
					String copyFileName = copyFileObj[i].getFileName();
					String copyFileId = copyFileObj[i].getFileId();	
					Boolean isDirectory = copyFileObj[i].getIsDirectory();
					if(DBG) Log.d(tag,"copy file: " + copyFileName + " -- " + copyFileId + " -- " + isDirectory );
				
					try {
						HttpResponse response =new getAwsUpdateRemote(getUserContext(),apiCfg.infoRelay,apiCfg.token,isDirectory,true,accountName,copyFileId,targetFolderId,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
						if (response.getStatusLine().getStatusCode() == 200) {
					
							DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
							DocumentBuilder mDocBuilder = mFactory.newDocumentBuilder();
							Document doc = mDocBuilder.parse(response.getEntity().getContent());
							Element root = doc.getDocumentElement();
							NodeList statuses = root.getElementsByTagName("status");
							// Exactly one status element with text 0 means success; a single
							// element with another value is converted with HcAwsErrorCoverter;
							// zero or several elements, a non-200 reply or an exception give 999.
							if(statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")){
								resultCode = 1;
							}else if(statuses.getLength() == 1){
								errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
							}else{
								errCode = 999;
							}
						}else{
							errCode = 999;
						}
						
					} catch (Exception e){
						errCode = 999;
						e.printStackTrace();
						// An exception stops the remaining moves; items already sent stay moved.
						break;
					}
					
		        } //End-of-for
				// If no item returned status 0, the move is reported as 4, though a non-zero
				// errCode still takes precedence when the result is sent.
				if(resultCode != 1) {
					resultCode = 4; // move failed
				}
				
			}else{
				if(DBG) Log.d(tag,"is copy file now.");
				// Collects one fileid element per plain file; folders are skipped here and copied
				// later through the expansion path.
				String idxml = new String();
				boolean hasFolders = false;
				for(int i = 0; i < copyFileObj.length; i++){
					
					String copyFileId = copyFileObj[i].getFileId();
					if( copyFileObj[i].getIsDirectory()){
						resultCode = 3;	//WARNING_COPY_FOLDER
						hasFolders = true;
					}else{
						idxml = idxml + "<fileid>" + copyFileId + "</fileid>\n";
					}
				}
				
				try {
					// One copy request for every plain file into targetFolderId; the id list goes
					// where the move path passes a single file id.
					HttpResponse response =new getAwsUpdateRemote(getUserContext(),apiCfg.infoRelay,apiCfg.token,false,false,accountName,idxml,targetFolderId,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
					if (response.getStatusLine().getStatusCode() == 200) {
						if(DBG) Log.d(tag,"in copy,status = 200.");
						DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder mDocBuilder = mFactory.newDocumentBuilder();
						Document doc = mDocBuilder.parse(response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList statuses = root.getElementsByTagName("status");
						if(statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")){
							// On success the folder warning 3 is kept whenever a folder was
							// selected, even though the folders are still copied below.
							if(hasFolders == true){
								resultCode = 3;	//WARNING_COPY_FOLDER
								if(DBG) Log.d(tag,"WARNING_COPY_FOLDER");
							}else{
								resultCode = 1;
								if(DBG) Log.d(tag,"SUCCESS");
							}							
						}else if(statuses.getLength() == 1){
							errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
							if(DBG) Log.d(tag,"** " + errCode);
						}else{
							errCode = 999;
							if(DBG) Log.d(tag,"GENERAL_ERR " + errCode);
						}
					}else{
						if(DBG) Log.d(tag,"in copy,status !=200.");						
						errCode = 999;
						resultCode = -1;
					}
					
				} catch (Exception e){
					errCode = 999;
					e.printStackTrace();
				}
				// Each folder is added with desid set to targetFolderId, so beforeSuperCopy
				// creates it directly under the target, and its contents are expanded behind it.
				if(hasFolders) {
					CopyFiles tmpCopyFiles = new CopyFiles();
					for(int i = 0; i < copyFileObj.length; i++){						
						if( copyFileObj[i].getIsDirectory() ==true ){
							tmpCopyFiles.id = copyFileObj[i].getFileId();
							tmpCopyFiles.parentid = copyFileObj[i].getParentId();
							tmpCopyFiles.name = copyFileObj[i].getFileName();
							tmpCopyFiles.isdir = true;
							tmpCopyFiles.desid = targetFolderId;
							copyFilesList.add(tmpCopyFiles);
							superExpandFolder(copyFileObj[i].getFileId(), copyFileObj[i].getFileName(), copyFileObj[i].getIsDirectory(),
									copyFileObj[i].getParentId());
							
							if(DBG) Log.d(tag,"expand all folder:" + copyFilesList.size() +  ",copyFileList[0]=" + copyFilesList.get(0).name);							
							
							//sub folder when copy root folder to target folder.
							//create sub folder in target folder if parentfolder is in target path and desid is new folder in target folder.
							beforeSuperCopy(copyFilesList);
							
							//copy all file to target folder or sub folder which had been created.
							startSuperCopy(copyFilesList);
							
						}						
					}	
				}
			}				
		} catch (HcOperationException hce) {
			// Code 206 from the connection is reported as 6005; other codes pass through
			// unchanged.
			if(hce.getErrCode() == 206)
				errCode = 6005;
			else
				errCode = hce.getErrCode();

			if(DBG) Log.d(tag, "errCode = " + errCode ); 
			hce.printStackTrace();
			
	    }catch (NullPointerException npe) {
	    	errCode = 999;
	    	npe.printStackTrace();
	    }
		if(DBG) Log.d(tag , "errCode=" + errCode + ",resultCode=" + resultCode);
		// Cancellation overrides both outcomes with 6004; otherwise a non-zero errCode is sent as
		// an error, else resultCode goes to the callback, and errCode is returned so 0 means
		// success.
		if(errCode !=0 ){
			if(isCancelled()) {
				sendErrorMessage(6004);
			}else{
				sendErrorMessage(errCode);
			}	
		}else{
			if(isCancelled()) {
				sendErrorMessage(6004);
			}else{
				sendCallbackMessage(resultCode);
			}
		}
		
		return errCode;
	}
	
	/**
	 * Recursively adds the content of a folder, including its sub folders, to copyFilesList.
	 * @param sourceid id of the folder to expand
	 * @param name name of the folder
	 * @param isdir only folders are expanded
	 * @param parentid id of the folder's parent
	 */
	private void superExpandFolder(String sourceid,String name,boolean isdir,String parentid){
		if( isdir == true){
			CopyFiles tmpCopyFiles = new CopyFiles();
			Log.d(tag,"now copy folder,id=" + tmpCopyFiles.id + ",name=" + tmpCopyFiles.name + ",isdir=" + tmpCopyFiles.isdir) ;

			List<FsInfo> fileList = new LinkedList<FsInfo>();
			fileList = expandfolder(sourceid);	
			//if folder is not empty,do next while.
			for(int k=0;k < fileList.size();k++){
				tmpCopyFiles.id = fileList.get(k).entryId;
				tmpCopyFiles.parentid = sourceid;
				tmpCopyFiles.name = fileList.get(k).display;
				// entryType 1 marks a folder; only files get a filesize.
				tmpCopyFiles.isdir = fileList.get(k).entryType == 1 ? true : false;

				if(tmpCopyFiles.isdir != true){
					tmpCopyFiles.filesize = fileList.get(k).size;
				}
				copyFilesList.add(tmpCopyFiles);
				if(tmpCopyFiles.isdir ==true){
					superExpandFolder(tmpCopyFiles.id, tmpCopyFiles.name, true, tmpCopyFiles.parentid);
				}
				Log.d(tag,"id=" + tmpCopyFiles.id + ",name=" + tmpCopyFiles.name + ",isdir=" + tmpCopyFiles.isdir);			
				tmpCopyFiles = null;
				// A fresh object for the next entry, since the current one is now held in
				// copyFilesList.
				tmpCopyFiles = new CopyFiles();
			}
		}			
	}
	/*
	 * before super copy, need create same subfolder or need copy single to path . 
	 */
	private void beforeSuperCopy(ArrayList<CopyFiles> filelist){
		// -6002 is the failure value returned by createFolder.
		long targetid = -6002L;
		ArrayList<CopyFiles> tmpList = new ArrayList<CopyFiles>();
		int size = filelist.size();
		Log.d(tag,"in beforeSuperCopy,size=" + size);
		for(int i=0;i < size; i++){
			Log.d(tag,"in beforeSuperCopy,filelist[" + i + "]=" + filelist.get(i).name + ",desid=" + filelist.get(i).desid);			
			// Only folders that already have a destination are created: the top folder gets
			// targetFolderId from doInBackground, and nested folders get one from an earlier pass
			// of this loop.
			if(filelist.get(i).isdir == true && !filelist.get(i).desid.equals("")){
				targetid = createFolder(filelist.get(i).desid,filelist.get(i).name);
				if(targetid == -6002L){
					Log.d(tag,"beforeSuperCopy,create file faild.");
					// Clearing the list makes startSuperCopy see it empty and set resultCode to 1,
					// so whatever errCode createFolder set decides what is reported.
					copyFilesList.clear();
					return;
				}else{
					// Gives the created folder's children its new id as destination; with F, G,
					// g.txt, creating F as 77 sets G's desid to 77, so at the next index G is
					// created under 77 and g.txt is retargeted to G's new id.
					for(int k=0;k < size ; k++){
						if(filelist.get(k).parentid == filelist.get(i).id){
							Log.d(tag,"has child[" + k + "]=" + filelist.get(k).name + ",will copy to " + targetid);
							filelist.get(k).desid = String.valueOf(targetid);
						}						
					}
				}								
			}
		}
		// Keeps only files, each carrying its destination, since the folders themselves were
		// already recreated.
		for(int k=0;k < size; k++){
			if(copyFilesList.get(k).isdir == false)
				tmpList.add(copyFilesList.get(k));
		}
		copyFilesList.clear();
		copyFilesList.addAll(tmpList);
		
	}
		
	/**
	 * Copies the files of the list in groups that share the same destination folder.
	 * @param filelist files to copy, emptied when done
	 */
	private void startSuperCopy(ArrayList<CopyFiles> filelist){
		ArrayList<CopyFiles> tmpfilelist = new ArrayList<CopyFiles>();
		String idxml = new String();

		// An empty list, including after a failed folder creation, is reported as success.
		if(filelist.isEmpty()){
			resultCode = 1;
			return;
		}
		// Each round copies one destination's files; for destinations A, B, A the first round
		// sends the first and third ids to A and the second round sends the remaining id to B.
		do{
			if (DBG)
				Log.d(tag, "in startSuperCopy do while,size=" + filelist.size());
			tmpfilelist.clear();
			for(int k=0;k < filelist.size();k++){
				// Every entry sharing the first entry's destination goes into the same request.
				if(filelist.get(0).desid.equals(filelist.get(k).desid)){
					idxml = idxml + "<fileid>" + filelist.get(k).id + "</fileid>\n";
				}
			}
			Log.d(tag,"in startSuperCopy do while,idxml=" + idxml);
			try {
				HttpResponse response =new getAwsUpdateRemote(getUserContext(),apiCfg.infoRelay,apiCfg.token,false,false,accountName,idxml,filelist.get(0).desid,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
				if (response.getStatusLine().getStatusCode() == 200) {
					if(DBG) Log.d(tag,"in copy,status = 200.");
					DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder mDocBuilder = mFactory.newDocumentBuilder();
					Document doc = mDocBuilder.parse(response.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList statuses = root.getElementsByTagName("status");
					if(statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")){
						resultCode = 1;
						if(DBG) Log.d(tag,"SUCCESS");							
					}else if(statuses.getLength() == 1){
						Log.d(tag,"orginal error code:" + statuses.item(0).getTextContent());
						errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
						if(DBG) Log.d(tag,"** " + errCode);
					}else{
						errCode = 999;
						if(DBG) Log.d(tag,"GENERAL_ERR " + errCode);
					}
				}else{
					if(DBG) Log.d(tag,"in copy,status !=200.");						
					errCode = 999;
					resultCode = -1;
				}
				
			} catch (Exception e){
				errCode = 999;
				e.printStackTrace();
			}
			// Entries with other destinations carry over to the next round; the sent group is
			// dropped whatever the response, so a failed round sets errCode while later rounds
			// still run.
			for(int i=0;i < filelist.size();i++){
				if(filelist.get(0).desid.equals(filelist.get(i).desid) != true){
					tmpfilelist.add(filelist.get(i));
				}
			}
			if(idxml.isEmpty() && idxml == "")
				resultCode = 1;
			filelist.clear();
			filelist.addAll(tmpfilelist);
			Log.d(tag,"finish a turn,filelist size=" + filelist.size());	
			// Starts the next round's id list empty.
			idxml = new String();
		}while(filelist.size() != 0);
		
	}
	
	/**
	 * 
	 * @param targetid id of the parent folder
	 * @param name name of the new folder
	 * @return -6002 if create failed; id of the new folder otherwise
	 */
	private long createFolder(String targetid,String name){
		long folderId = -6002L;
		try {
			// Fetches the config again with false and replaces the shared apiCfg that later
			// requests use.
			apiCfg = getHcConnection().getApiConfig(false);
			if (null == apiCfg) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {					
					sendErrorMessage(6005);
				}
				return folderId ;
			}
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //Get the current GMT time
			// Creation, access and write times all get the current time in whole seconds, so
			// 1234567 ms gives 1234.
			long now = cal.getTimeInMillis() / 1000;	 //Get current time in milliseconds and convert it to seconds.
			
			StringBuilder sb = new StringBuilder();
			sb.append("<creationtime>").append(now).append("</creationtime>");
			sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
			sb.append("<lastwritetime>").append(now).append("</lastwritetime>");
			String attribute = sb.toString();
			
			FolderCreateHelper helper = new FolderCreateHelper(targetid, name, attribute, IS_GROUP_AWARE);
			try {
				FolderCreateResponse response = (FolderCreateResponse)helper.process(apiCfg);
				// Any non-zero converted status is kept in errCode and makes the method return
				// -6002; the switch below only logs.
				int createErr = HcAwsErrorCoverter.converter(response.getStatus());
				if(createErr != 0) {
					errCode = createErr;
				}
				switch (response.getStatus()) {
					case 2:
						if(DBG) Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");
						break;
					case 3:
						if(DBG) Log.d(tag, "delete file but we get the msg: Payload is not valid");
					case 200:
						if(DBG) Log.d(tag, "delete file but we get the msg: Access Deny");
						break;
					case 211:
						if(DBG) Log.d(tag, "delete file but we get the msg: Name can not be empty");
						break;
					case 213:
						if(DBG) Log.d(tag, "delete file but we get the msg: Name is too long");
						break;
					case 214:
						if(DBG) Log.d(tag, "delete file but we get the msg: Folder Not Found");
						break;
					case 218:
						if(DBG) Log.d(tag, "delete file but we get the msg: Parent is not existed");
						break;
					default:
						break;
				}
				if(createErr == 0) {
					folderId = response.getId();
				}
			} catch (APIException apie) {				
				// A failed API call leaves folderId at -6002 and records 999.
				errCode = 999;
			}			
	    }catch (HcOperationException hce) {
	    	// Code 206 maps to 6005 as in doInBackground, and the method still returns -6002.
	    	if(hce.getErrCode() == 206)
	    		errCode = 6005;
	    	else
	    		errCode = hce.getErrCode();
	    	hce.printStackTrace();
	    }catch (NullPointerException npe) {
	    	errCode = 999;
	    	npe.printStackTrace();
	    }
		return folderId ;
	}
	

	/**
	 * Thrown only inside expandfolder to leave the paging loop after a non-zero browse status.
	 */
	private class ArgumentErrorException extends Exception {
		private static final long serialVersionUID = 60021215L;
		public ArgumentErrorException(String msg) {
            super(msg);
        }   
	}
	/**
	 * Lists the content of a folder page by page, sorted by name in ascending order.
	 */
	private List<FsInfo> expandfolder(String folderid) {
		// Requests pages of 200 entries starting at page 1, sorted by setSort(1) and
		// setSortByDesc(0).
		int PAGE_SIZE = 200;
		int pagenum = 1;
		boolean isendpage = false;				
		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		
		while(true){
			if (DBG)	Log.d(tag, "====================================pagenum=" +pagenum +"===============================");
			
			BrowseFolderResponse fbRsp = null;
			BrowseFolderHelper fbHelp = new BrowseFolderHelper(folderid, 1, 0, PAGE_SIZE, pagenum);
			fbHelp.setSort(1);
			fbHelp.setSortByDesc(0);
			try {
				fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);

				// A non-zero status stores the converted code in errCode and exits through
				// ArgumentErrorException, returning the entries gathered so far.
				if (fbRsp.getStatus() != 0) {
					errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
					if(DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
					throw new ArgumentErrorException("error");				
				}

				// Writes the browsed folder's parent id and name into the shared config as a side
				// effect.
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				if(DBG) Log.d(tag,"parentFolderId=" + apiCfg.parentFolderId + ",parentName=" + apiCfg.parentName);
				if(DBG) Log.d(tag,"fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
				if (fbRsp.getTotalcount() > 0) {
					// A page's folders are added before its files.
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					 while (foIter.hasNext()) {
						 B_FolderInfo fo = foIter.next();
						 tmpList.add(new FsInfo(fo));
					}
					 
					 Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					 while (fiIter.hasNext()) {
						 B_FileInfo fi = fiIter.next();
						 tmpList.add(new FsInfo(fi));
					}
					 //Check if it is the last page
					if (fbRsp.getTotalcount() <= pagenum * PAGE_SIZE) {
						if(DBG) Log.d(tag, "pagenum= "+ pagenum+ " is the last page.");
						isendpage = true;
					} 
				} else {
					isendpage = true;
				}
			} catch (APIException apie) {
				// A failed API call records 999 and returns the partial list.
				errCode = 999;
				if(DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
				break;
			} catch (ArgumentErrorException aee) {
				break;
			}
			 if (isendpage) {
				 break;
			} else {
				pagenum++;
			}
		}
		return tmpList;
	}

}
