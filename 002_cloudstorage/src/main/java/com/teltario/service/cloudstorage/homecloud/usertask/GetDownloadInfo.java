/*
 * Turns the selected files and folders in a MsgObj into one flat list of every entry to download,
 * each tagged with its path, by browsing remote folders, and reports that list to a listener.
 * doInBackground gets an ApiConfig from the connection and calls expandFiles. expandFiles browses
 * each distinct parent, keeps the listed entries that match the selections, then descends into
 * folders through the private overload and childList. Failures are recorded in mExpandErrCode
 * rather than thrown, and the apiCfg folder fields are overwritten as browsing proceeds. The
 * listener then gets onCompleted with the list, or onFailed with a code.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;

public class GetDownloadInfo extends UserConnectionTask {

	private String TAG = "GetDownloadInfo.java";
	private static final boolean DBG = HcConstants.DBG;
	MsgObj msgObj;
	ApiConfig apiCfg;
	/**
	 * Shared by every level of the recursive overload. It is cleared only in the constructor, so a
	 * second expandFiles call on the same instance appends to earlier entries.
	 */
	ArrayList<FsInfo> result = new ArrayList<FsInfo>();
	/**
	 * Holds the most recent non-zero status from any browse or lookup, or 999 for a non-API
	 * exception. Nothing resets it to 0 once set.
	 */
	private int mExpandErrCode = 0;

	private HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener mListener;
	public GetDownloadInfo(UserContext usercontext, HcConnection connection,
			MsgObj msg, HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener listener) {
		// The base gets null MsgObj and replyTo; results go out through mListener instead.
		super(usercontext, null, null, connection);
		mListener = listener;
		this.msgObj = msg;
		result.clear();
	}

	@Override
	int getResponseType() {
		return -1;
	}

	public ArrayList<FsInfo> expandFiles(ApiConfig apiCfg,
			MsgObj.FileObj[] copyFileObj) throws IOException {

		if (DBG)
			Log.d(TAG, "expandFiles ...");

		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		if (DBG)
			Log.d(TAG, "ganxin expandFiles apiCfg.mySyncFolderId:"
					+ apiCfg.mySyncFolderId + " apiCfg.currentFolderId:"
					+ apiCfg.currentFolderId);
		// Collects distinct parent ids in first-seen order, with null parents folded into one
		// marker string. For example, parents A, null, A, null give [A, parentIdIsNull].
		ArrayList<String> parentIdList = new ArrayList<>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (fileObj.getParentId() == null) {
				if (!parentIdList.contains("parentIdIsNull")) {
					parentIdList.add("parentIdIsNull");
				}
			} else {
				String parentId = fileObj.getParentId();
				if (!parentIdList.contains(parentId)) {
					parentIdList.add(parentId);
				}
			}

		}
		Log.d(TAG, "expandFiles parentIdList.size: " + parentIdList.size());

		for (int i = 0, size = parentIdList.size(); i < size; i++) {
			// A null parent needs the sync folder. If its id is not cached in apiCfg, it is looked
			// up; otherwise the cached id is used, and a real parent id is used as is.
			if (parentIdList.get(i).equals("parentIdIsNull")
					&& (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId
					.trim().length() == 0)) {
				GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
					if (rsp.getStatus() != 0) {
						mExpandErrCode = rsp.getStatus();
						if (DBG)
							Log.d(TAG,
									"ganxin call getFolderList function and the response error code: "
											+ mExpandErrCode);
						// A failed sync-folder lookup makes the whole expansion return null. A
						// failed browse below is logged and recorded, and the loop moves on to the
						// next parent.
						return null;
					}

					apiCfg.currentFolderId = rsp.getId();
					if (DBG)
						Log.d(TAG, "ganxin GetMySyncFolderHelper apiCfg.mySyncFolderId:"
								+ apiCfg.mySyncFolderId
								+ " apiCfg.currentFolderId:"
								+ apiCfg.currentFolderId);
				} catch (APIException e) {
					mExpandErrCode = e.status;
					Log.e(TAG, "expandFiles APIException, the response error code: "
									+ mExpandErrCode);
					return null;
				} catch (Exception e) {
					mExpandErrCode = 999;
					Log.e(TAG, "expandFiles Exception, the response error code: "
									+ mExpandErrCode);
					return null;
				}
			} else {
				apiCfg.currentFolderId = parentIdList.get(i).equals("parentIdIsNull")
						? apiCfg.mySyncFolderId : parentIdList.get(i);
			}
			Log.d(TAG, "ExpandHomeCloudFilesInfo file id: "
					+ apiCfg.currentFolderId);

			BrowseFolderResponse fbRsp = null;
			// A non-zero status or an exception here is logged and recorded. That parent then adds
			// no entries.
			BrowseFolderHelper fbHelp = new BrowseFolderHelper(
					apiCfg.currentFolderId, 1, 0, 0, 0);
			try {
				fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
				if (fbRsp.getStatus() != 0) {
					mExpandErrCode = fbRsp.getStatus();
					if (DBG)
						Log.d(TAG,
								" expandFiles function and the response error code: "
										+ mExpandErrCode);
				} else {
					if (DBG)
						Log.d(TAG, " expandFiles  fbRsp.getTotalcount():"
							+ fbRsp.getTotalcount());
					// These fields are overwritten by every successful browse, including later
					// childList calls. They end up holding the last folder browsed.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if (DBG)
						Log.d(TAG, " expandFiles  apiCfg.parentName:"
							+ apiCfg.parentName + " apiCfg.parentFolderId:"
							+ apiCfg.parentFolderId);
					// Folders are added before files, and only when the listing reports a non-zero
					// total.
					if (fbRsp.getTotalcount() > 0) {
						Iterator<B_FolderInfo> foIter = fbRsp.getFolderList()
							.iterator();
						while (foIter.hasNext()) {
							B_FolderInfo fo = foIter.next();
							tmpList.add(new FsInfo(fo));
							if (DBG)
								Log.d(TAG, " foIter  fo.display:" + fo.getDisplay()
								+ " tmpList.size():" + tmpList.size()
								+ " fileid:" + fo.getId());
						}
						Iterator<B_FileInfo> fiIter = fbRsp.getFileList()
							.iterator();
						while (fiIter.hasNext()) {
							B_FileInfo fi = fiIter.next();
							tmpList.add(new FsInfo(fi));
							if (DBG)
								Log.d(TAG, " fiIter  fi.display:" + fi.getDisplay()
								+ " tmpList.size():" + tmpList.size()
								+ " fileid:" + fi.getId());
						}
					}
				}
			} catch (APIException e) {
				mExpandErrCode = e.status;
				e.printStackTrace();
				Log.e(TAG, " APIException, the response error code: " + mExpandErrCode);
			} catch (Exception e) {
				mExpandErrCode = 999;
				e.printStackTrace();
				Log.e(TAG, "Exception, the response error code: " + mExpandErrCode);
			}
		}
		// A listed entry is kept when its id equals a selection's file id and its type agrees
		// (directory with entryType 1, file with entryType 0). The id check against fsInfos stops
		// one id being added twice. A selection not found in any browsed listing is dropped
		// without an error.
		ArrayList<FsInfo> fsInfos = new ArrayList<FsInfo>();
		for (int i = 0; i < tmpList.size(); i++) {
			for (MsgObj.FileObj fileObj : copyFileObj) {
				if (((fileObj.getIsDirectory() && tmpList.get(i).entryType == 1) || (!fileObj
						.getIsDirectory() && tmpList.get(i).entryType == 0))
							&& tmpList.get(i).entryId.equals(fileObj.getFileId())) {
					boolean isAdd = true;
					for (int d1 = 0; d1 < fsInfos.size(); d1++) {
						if (fsInfos.get(d1).entryId.equals(fileObj.getFileId())) {
							isAdd = false;
							break;
						}
					}

					if (isAdd) {
						fsInfos.add(tmpList.get(i));
					}
					if (DBG)
						Log.d(TAG, "ganxin fsInfos add display:"
							+ tmpList.get(i).display + " isAdd:"
							+ isAdd);

				}
			}
		}
		String parentPath = "";
		// The base path comes from the first browsed entry's parent field even when selections
		// span several parents. It is empty if nothing was listed.
		if (tmpList != null && tmpList.size() > 0
				&& tmpList.get(0).parent != null) {
			parentPath = tmpList.get(0).parent;
		}

		return expandFiles(apiCfg, fsInfos, parentPath);
	}

	/**
	 * Walks depth first, adding each entry before its children. The path is parentPath, the
	 * separator and the display name, and it overwrites the entry's parent field. For example,
	 * with parentPath "/Docs", folder A becomes "/Docs/A" and its child b.txt becomes
	 * "/Docs/A/b.txt". A null or empty list adds nothing.
	 */
	private ArrayList<FsInfo> expandFiles(ApiConfig apiCfg,
			ArrayList<FsInfo> fsInfos, String parentPath) throws IOException {
		if (null != fsInfos && fsInfos.size() > 0) {
			for (FsInfo file : fsInfos) {
				 
				String path = parentPath+File.separator+file.display;
				boolean isDirectory = (file.entryType == 1);
				if (DBG)
					Log.d(TAG, "expandFiles path: " + path);
				if (DBG)
					Log.d(TAG, "expandFiles isDirectory: " + isDirectory);

				file.parent = path;
				result.add(file);

				if (isDirectory) {
					// The recursive call's return value is not needed, since it appends to the
					// same result field.
					expandFiles(apiCfg, childList(apiCfg, file.entryId), path);
				}

			}
		}

		return result;
	}

	/**
	 * Browses one folder and returns its direct children, folders first. On a non-zero status or
	 * an exception it records the code and returns an empty list, so that folder gets no children
	 * but expansion continues. The local result shadows the field.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg,
			String fileID) throws IOException {

		ArrayList<FsInfo> result = new ArrayList<FsInfo>();

		BrowseFolderResponse fbRsp = null;
		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1,
				0, 0, 0);
		try {
			fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			if (fbRsp.getStatus() != 0) {
				mExpandErrCode = fbRsp.getStatus();
				Log.e(TAG,"childList call expandFiles function and the response error code: "
								+ mExpandErrCode);
			} else {

				apiCfg.parentFolderId = String.valueOf(fbRsp
						.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp
							.getFolderList().iterator();
					while (foIter.hasNext()) {
						B_FolderInfo fo = foIter.next();
						result.add(new FsInfo(fo));
					}
					Iterator<B_FileInfo> fiIter = fbRsp
							.getFileList().iterator();
					while (fiIter.hasNext()) {
						B_FileInfo fi = fiIter.next();
						result.add(new FsInfo(fi));
					}

				}
			}
		} catch (APIException e) {
			mExpandErrCode = e.status;
			Log.e(TAG,
					"childList call getFolderList function and the response error code: "
							+ mExpandErrCode);
		} catch (Exception e) {
			mExpandErrCode = 999;
			Log.e(TAG,
					"childList call getFolderList function and the response error code: "
							+ mExpandErrCode);
		}

		return result;
	}

	protected Integer doInBackground(Object... params) {
		if (DBG)
			Log.d(TAG, "run" + TAG);
		int errCode = 0;
		ArrayList<FsInfo> taskInfoList = null;

		try {

			this.apiCfg = getHcConnection().getApiConfig(false);
			// With no config, a cancelled task reports 6004 and any other reports 6005, but both
			// return 6005.
			if (apiCfg == null) {
				if (isCancelled()) {
					if (mListener != null)
						mListener
								.onFailed(
										6004,
										"the connection has been canceled.");
				} else {
					if (mListener != null)
						mListener
								.onFailed(
										6005,
										"apiCfg is null");

				}
				return 6005;
			}

			// If the sync-folder lookup fails, expandFiles returns null, yet mExpandErrCode is
			// set, so the listener still gets onFailed rather than onCompleted with null. Any
			// recorded error also discards the entries gathered so far.
			taskInfoList = expandFiles(apiCfg, msgObj.getFileObjFiles());
			if (mExpandErrCode != 0)
				errCode = mExpandErrCode;

		} catch (HcOperationException e) {

			// Same remapping as the device-list task: 206 becomes 6005, and other codes pass
			// through.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			Log.e(TAG, e.toString());

		} catch (NullPointerException e) {
			// A null pointer and any other unexpected exception both map to 999.
			errCode = 999;
			Log.e(TAG, e.toString());

		} catch (Exception e) {
			errCode = 999;
			Log.e(TAG, e.toString());

		}
		if (DBG)
			Log.d(TAG, "errCode=" + errCode + ", isCancelled=" + isCancelled());

		// Cancellation is checked only after the work finishes, and a cancelled task always
		// reports 6004. A failure recorded by expandFiles sets errCode, so onFailed receives it.
		if (errCode == 0) {
			if (isCancelled()) {
				if (mListener != null)
					mListener.onFailed(
							6004,
							"the connection has been canceled.");
			} else {
				if (mListener != null)
					mListener.onCompleted(taskInfoList);
			}
		} else {
			if (isCancelled()) {
				if (mListener != null)
					mListener.onFailed(
							6004,
							"the connection has been canceled.");
			} else {
				if (mListener != null)
					mListener.onFailed(errCode, "");
			}
		}

		return errCode;
	}
}
