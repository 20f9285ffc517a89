/*
 * Translates data-provider requests into cloud storage message objects and back. It switches on an
 * integer cloud type that picks one of several per-backend helper classes. Request command codes
 * are mapped to media codes, mime categories and matching response codes. Search, URI, thumbnail
 * and copy requests are built as MsgObj instances, and FileModel rows become FileObj descriptors
 * for raw-file and thumbnail lookups. Every method is static and keeps no state, so calls can come
 * in any order; unknown cloud types yield null, unknown commands -1, and callers must check for
 * these before sending.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.DropBoxMsgObjHelper;
import com.teltario.service.cloudstorage.common.GoogleDriveMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.SkyDriveMsgObjHelper;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.Command;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.CommonConstants.MimeTypes;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

public class DataProviderCloudHelper {
	private static final String TAG = "DataProviderCloudHelper";

	/**
	 * Maps only the three plain media request commands to a numeric media code, e.g.
	 * MSG_APP_REQUEST_VIDEO (10002) gives 103; any other command, including the download variants,
	 * keeps the initial -1.
	 */
	public static int getMediaType(int cmdtype) {
		int mediatype = -1;
		switch (cmdtype) {
		case Command.MSG_APP_REQUEST_IMG:
			mediatype = 102;
			break;
		case Command.MSG_APP_REQUEST_VIDEO:
			mediatype = 103;
			break;
		case Command.MSG_APP_REQUEST_MUSIC:
			mediatype = 101;
			break;
		}

		return mediatype;
	}

	/**
	 * Builds the search-all request for one media code. Type 2 gets a plain MsgObj carrying the
	 * code as a string argument (102 becomes "102"), types 3/7, 4 and 5/6 hand the code unchanged
	 * to their helpers, and unknown types return null.
	 */
	public static MsgObj createSearchAllMediaFileMsgObj(int cloudtype,
			StorageObj setting, int mediaType) {
		switch (cloudtype) {
		case 2:
			MsgObj msgobj = new MsgObj(setting);
			msgobj.setArgument(String.valueOf(mediaType));
			return msgobj;
		case 3:
		case 7:
			return DropBoxMsgObjHelper.createSearchAllMediaFileMsgObj(setting,
					mediaType);
		case 4:
			return SkyDriveMsgObjHelper.createSearchAllMediaFileMsgObj(setting,
					mediaType);
		case 5:
		case 6:
			return AWSMsgObjHelper.createSearchAllMediaFileMsgObj(setting,
					mediaType);
		case 8:
			Log.v(TAG,
					"createSearchAllMediaFileMsgObj: TYPE_AUCLOUD_STORAGE");
			// Type 8 ignores the mediaType argument and always sends the fixed code 104, so every
			// media search on this backend builds the same request.
			int castMediaType = 104;
			return AuCloudMsgObjHelper.createSearchAllMediaFileMsgObj(setting,
					castMediaType);
		default:
			return null;
		}
	}

	/**
	 * Decodes a search reply with the helper matching the cloud type, grouping types as
	 * createSearchAllMediaFileMsgObj does, except that type 2 uses GoogleDriveMsgObjHelper here
	 * although its request was built without a helper. Unknown types return null rather than an
	 * empty array.
	 */
	public static FileObj[] getSearchFileResponse(int cloudtype, MsgObj object) {
		switch (cloudtype) {
		case 2:
			return GoogleDriveMsgObjHelper.getSearchFileResponse(object);
		case 3:
		case 7:
			return DropBoxMsgObjHelper.getSearchFileResponse(object);
		case 4:
			return SkyDriveMsgObjHelper.getSearchFileResponse(object);
		case 5:
		case 6:
			return AWSMsgObjHelper.getSearchFileResponse(object);
		case 8:
			Log.v(TAG,
					"getSearchFileResponse: TYPE_AUCLOUD_STORAGE");
			return AuCloudMsgObjHelper.getSearchFileResponse(object);
		default:
			return null;
		}
	}

	/**
	 * Types 2 and 8 need no helper: the settings and file list are wrapped as they are. Unknown
	 * types fall through the switch and return null after logging.
	 */
	public static MsgObj createGetFileUriMsgObj(int cloudtype,
			StorageObj settingObject, FileObj[] fileObjs) {
		MsgObj object = null;
		switch (cloudtype) {
		case 2:
		case 8:
			object = new MsgObj(settingObject);
			object.setFileObjFiles(fileObjs);
			break;
		case 3:
		case 7:
			object = DropBoxMsgObjHelper.createGetFileUriMsgObj(settingObject,
					fileObjs);
			break;
		case 4:
			object = SkyDriveMsgObjHelper.createGetFileUriMsgObj(settingObject,
					fileObjs);
			break;
		case 5:
		case 6:
			object = AWSMsgObjHelper.createGetFileUriMsgObj(settingObject,
					fileObjs);
			break;
		default:
			break;
		}
		Log.v(TAG, "createGetFileUriMsgObj:" + cloudtype);
		return object;
	}

	/**
	 * Each helper gets a fixed size or kind string chosen per cloud type; type 7 shares the
	 * AWSMsgObjHelper call and "640x640" with type 5, and type 6 passes "3". There is no default
	 * branch, so unknown types return null.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(int cloudtype,
			StorageObj setting, FileObj[] files) {
		MsgObj msgobj = null;
		switch (cloudtype) {
		case 2:
			msgobj = new MsgObj(setting);
			msgobj.setFileObjFiles(files);
			break;
		case 3:
			msgobj = DropBoxMsgObjHelper
					.createGetMutipleThumbnailMsgObj(setting, files,
							"BESTFIT_640x480");
			break;
		case 4:
			msgobj = SkyDriveMsgObjHelper.createGetMutipleThumbnailMsgObj(
					setting, files, "NORMAL_800x800");
			break;
		case 5:
		case 7:
			msgobj = AWSMsgObjHelper
					.createGetMutipleThumbnailMsgObj(setting, files,
							"640x640");
			break;
		case 6:
			msgobj = AWSMsgObjHelper
					.createGetMutipleThumbnailMsgObj(setting, files,
							"3");
			break;
		case 8:
			msgobj = AuCloudMsgObjHelper
					.createGetMutipleThumbnailMsgObj(setting, files,
							"media item");
			Log.v(TAG, "createGetMutipleThumbnailMsgObj:" + cloudtype);
			break;
		}
		return msgobj;
	}

	/**
	 * Builds the descriptor for a raw download from a stored FileModel. Id-based types copy
	 * cloud_id and folder_cloud_id into file and parent ids, while types 3 and 7 also set the name
	 * and use folder_cloud_id as a parent path. filemodel is read only inside a matching case, so
	 * an unknown type returns null even for a null model.
	 */
	public static FileObj createFileObjForGetRawFile(int cloudtype,
			FileModel filemodel) {
		FileObj fileobj = null;
		switch (cloudtype) {
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
			// The constructor gets empty placeholder values; the setters below fill in the fields
			// taken from the model.
			fileobj = new FileObj("", "", false, 0, 0, "", true);
			fileobj.setFileId(filemodel.cloud_id);
			fileobj.setParentId(filemodel.folder_cloud_id);
			break;
		case 3:
		case 7:
			fileobj = new FileObj("", "", false, 0, 0, "", true);
			fileobj.setFileName(filemodel.name);
			fileobj.setFileParentPath(filemodel.folder_cloud_id);
			fileobj.setFileId(filemodel.cloud_id);
			break;
		}
		Log.v(TAG, "createFileObjForGetRawFile:" + cloudtype);
		return fileobj;
	}

	public static FileObj createFileObjForGetThumbnailAndUri(int cloudtype,
			FileModel filemodel) {
		FileObj fileobj = null;
		// cloud_id is read before the switch, so a null filemodel throws for every cloud type
		// here.
		String fileid = filemodel.cloud_id;
		switch (cloudtype) {
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
			fileobj = new FileObj("", "", false, 0, 0, "", true);
			fileobj.setFileId(fileid);
			break;
		case 3:
		case 7:
			String folderpath = "";
			// Path-based types split the id at its last '/': "/Photos/a.jpg" gives index 7 and
			// folder "/Photos", while "/a.jpg" gives index 0, which is special-cased to "/"
			// because substring(0, 0) would be empty. An id with no '/' gives -1 and substring(0,
			// -1) throws, so ids here must contain a slash.
			int index = fileid.lastIndexOf('/');
			if (index == 0) {
				folderpath = "/";
			} else {
				folderpath = fileid.substring(0, fileid.lastIndexOf('/'));
			}
			fileobj = new FileObj(DataProviderUtils.getFileNameFromPath(fileid),
					folderpath, false, 0, 0, "", true);
			fileobj.setFileId(fileid);
			break;
		}
		Log.v(TAG, "createFileObjForGetThumbnailAndUri:" + cloudtype);
		return fileobj;
	}

	/**
	 * Every cloud type from 2 through 8 builds the same copy request: the chosen files, the
	 * destination wrapped as a FileObj whose second constructor argument is path, and the
	 * requesting app's name. Other types return null, though targetPath is still built first.
	 */
	public static MsgObj createCopyFromCloudMsgObj(int cloudtype,
			StorageObj settingObject, FileObj[] fileObjs, String path,
			String appName) {
		FileObj targetPath = new FileObj("", path, false, 0, 0, "", true);
		MsgObj object = null;
		switch (cloudtype) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			object = new MsgObj(settingObject);
			object.setFileObjFiles(fileObjs);
			object.setFileObjPath(targetPath);
			object.setAppName(appName);
			break;
		default:
			break;
		}
		Log.v(TAG, "createCopyFromCloudMsgObj:" + cloudtype);
		return object;
	}

	/**
	 * Pairs each request command with its response command, which for every mapped entry is the
	 * request code plus 10000 (MSG_APP_REQUEST_URI 10014 gives 20014). MSG_APP_REQUEST_ALL and
	 * MSG_APP_REQUEST_TRIGGER_DB_AUTOTEST are not mapped and return -1, so a new command needs a
	 * case here.
	 */
	public static int getRespondCmdType(int requestcmdtype) {
		int rpnCmdType = -1;
		switch (requestcmdtype) {
		case Command.MSG_APP_REQUEST_IMG:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_IMG;
			break;
		case Command.MSG_APP_REQUEST_VIDEO:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_VIDEO;
			break;
		case Command.MSG_APP_REQUEST_MUSIC:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_MUSIC;
			break;
		case Command.MSG_APP_REQUEST_ACCOUT_ISLOGIN:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN;
			break;
		case Command.MSG_APP_REQUEST_ACCOUT_LOGIN:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_ACCOUT_LOGIN;
			break;
		case Command.MSG_APP_REQUEST_HC_GETDEVICELIST:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST;
			break;
		case Command.MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID;
			break;
		case Command.MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID;
			break;
		case Command.MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID;
			break;
		case Command.MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID;
			break;

		case Command.MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID;
			break;

		case Command.MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID;
			break;
		case Command.MSG_APP_REQUEST_URI:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_URI;
			break;
		case Command.MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_RAWFILE_VIA_FILEID;
			break;
		case Command.MSG_APP_REQUEST_AUCLOUD_FILE_SIZE:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE;
			break;
		case Command.MSG_APP_REQUEST_AUTOSYNC_STATE:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_AUTOSYNC_STATE;
			break;
		case Command.MSG_APP_REQUEST_GETTOKEN:
			rpnCmdType = Command.MSG_CFS_PROVIDER_RESPONE_GETTOKEN;
			break;
		default:
			rpnCmdType = -1;
			break;
		}
		return rpnCmdType;
	}

	/**
	 * Groups the search and both download variants of each media kind into one MimeTypes category,
	 * e.g. MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID gives VIDEO (2). Unmapped commands return
	 * -1, not MimeTypes.UNKNOWN (0), so a check against UNKNOWN will not catch them.
	 */
	public static int getMimeTypeFomeCmdType(int cmdtype) {
		int mimeType = -1;
		switch (cmdtype) {
		case Command.MSG_APP_REQUEST_IMG:
		case Command.MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID:
		case Command.MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID:
			mimeType = MimeTypes.IMAGE;
			break;
		case Command.MSG_APP_REQUEST_VIDEO:
		case Command.MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID:
		case Command.MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID:
			mimeType = MimeTypes.VIDEO;
			break;
		case Command.MSG_APP_REQUEST_MUSIC:
		case Command.MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID:
		case Command.MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID:
			mimeType = MimeTypes.MUSIC;
			break;
		}
		return mimeType;
	}
}
