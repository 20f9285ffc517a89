/*
 * Holds the constants shared by this program in nested static holder classes. They cover handler
 * message codes for three separate groups, result and error codes, bundle keys, thumbnail size
 * tokens, media and file type codes, extension lists and small argument codes. The only behavior
 * is isFunctionAvailable, a stateless static check. It reads the installed version of one fixed
 * package and decides from a raw command id whether that command is supported. Nothing is kept
 * between calls, so no call order is required.
 */
package com.teltario.service.cloudstorage.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Only static members are declared, so an instance carries nothing; everything is reached through
 * the class name.
 */
public class HandlerCommand {
	
	/**
	 * Log tag; in this class only isFunctionAvailable logs with it, writing the package version it
	 * read.
	 */
	private static final String TAG = "HandleCommand";

	/**
	 * Bundle key names are matched by exact string, so a value, spelling included, must not change
	 * while anything stores or reads under it.
	 */
	public static final String BUNDLE_KEY_COMMAND_ID = "bundle_key_commond_id";
	public static final String BUNDLE_KEY_MSGOBJ = "bundle_key_msgobj";
	/***********************************************************************************************
	 ************************************* Handler Msg    ---- Start
	 ***********************************************************************************************/
	
	public static class ApplicationHandlerMsg {
		/**
		 * Values 0 to 14 appear once each, so they are distinct within this group but overlap the
		 * codes of the other two groups; a handler must know which group a message belongs to.
		 */
		public static final int MSG_STORAGE_CHANGE = 0;
		public static final int MSG_DISCOVERY_SERVICE_STOPED = 1;
		public static final int MSG_RESPONE_FOLDER_LIST = 2;
		public static final int MSG_RESPONE_PARENT_FOLDER_LIST = 3;
		public static final int MSG_RESPONE_FILE_INFO = 4;
		public static final int MSG_RESPONE_FILE_THUMBNAIL = 5;
		public static final int MSG_RESPONE_COPY_FILE_TO_REMOTE = 6;
		public static final int MSG_RESPONE_COPY_FILE_FROM_REMOTE = 7;
		public static final int MSG_RESPONE_COPY_FILE_UPDATE_REMOTE = 8;
		public static final int MSG_RESPONE_CREATE_FOLDER = 9;
		public static final int MSG_RESPONE_DELETE_FILES = 10;
		public static final int MSG_RESPONE_RENAME_FILE = 11;
		public static final int MSG_RESPONE_STORAGE_USAGE = 12;
		public static final int MSG_RESPONE_SEARCH_FILES = 13;
		public static final int MSG_RESPONE_COPY_FILE_REMOTE_OTHER_REMOTE = 14;

	}
	
	public static class CloudStorageServiceHandlerMsg {
		/**
		 * App-side codes cover 0 to 30 with each value used once; several of them are the ids
		 * isFunctionAvailable switches on.
		 */
		public static final int MSG_APP_REGISTER_CLIENT = 0;
		public static final int MSG_APP_UNREGISTER_CLIENT = 1;
		public static final int MSG_APP_START_DISCOVER_SERVICE = 2;
		public static final int MSG_APP_STOP_DISCOVER_SERVICE = 3;
		public static final int MSG_APP_CONNECT_DEVICE = 4;
		public static final int MSG_APP_CANCEL_CONNECT_DEVICE = 5;
		public static final int MSG_APP_DISCONNECT_DEVICE = 6;
		public static final int MSG_APP_UPDATE_DEVICE = 7;
		public static final int MSG_APP_REQUEST_FOLDER_LIST = 8;
		public static final int MSG_APP_REQUEST_PARENT_FOLDER_LIST = 9;
		public static final int MSG_APP_REQUEST_FILE_INFO = 10;
		public static final int MSG_APP_REQUEST_FILE_THUMBNAIL = 11;
		public static final int MSG_APP_REQUEST_COPY_FILE_TO_REMOTE = 12;
		public static final int MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE = 13;
		public static final int MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE = 14;
		public static final int MSG_APP_COPY_FILE_CANCEL = 15;
		public static final int MSG_APP_REQUEST_CREATE_FOLDER = 16;
		public static final int MSG_APP_REQUEST_DELETE_FILES = 17;
		public static final int MSG_APP_REQUEST_RENAME_FILE = 18;
		public static final int MSG_APP_REQUEST_STORAGE_USAGE = 19;
		public static final int MSG_APP_REQUEST_SEARCH_FILES = 20;
		/**
		 * Declared with value 24 ahead of 21, 22 and 23; receivers compare the numbers, so
		 * declaration order has no effect.
		 */
		public static final int MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;
		public static final int MSG_APP_REQUEST_GET_DEVICE_LIST = 21;
		public static final int MSG_APP_REQUEST_CLOSE_CONNECTION = 22;
		public static final int MSG_APP_REQUEST_EXIT = 23;
		public static final int MSG_APP_REQUEST_CONNECTION_COUNT = 25;
		public static final int MSG_APP_REQUEST_FILE_URI = 26;
		public static final int MSG_APP_REQUEST_COPY_FILE_REMOTE_OTHER_REMOTE = 27;
		public static final int MSG_APP_REQUEST_IS_TOKEN_INVALIDATE = 28;
		public static final int MSG_APP_REQUEST_ALL_ALBUM = 29;
		public static final int MSG_APP_REQUEST_QUERY_UNFINISH_TASK = 30;

		/**
		 * Cloud response codes start at 103, above every app code in this group, so a value tells
		 * a response apart from a request.
		 */
		public static final int MSG_CLOUD_RESPONE_FOLDER_LIST = 104;
		public static final int MSG_CLOUD_RESPONE_FILE_INFO = 106;
		public static final int MSG_CLOUD_RESPONE_FILE_THUMBNAIL = 107;
		public static final int MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD = 108;
		public static final int MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD = 109;
		public static final int MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD = 110;
		public static final int MSG_CLOUD_RESPONE_CREATE_FOLDER = 111;
		public static final int MSG_CLOUD_RESPONE_DELETE_FILES = 112;
		public static final int MSG_CLOUD_RESPONE_RENAME_FILE = 113;
		public static final int MSG_CLOUD_RESPONE_SEARCH_FILES = 115;
		public static final int MSG_CLOUD_RESPONE_PARENT_FOLDER_LIST = 105;
		public static final int MSG_CLOUD_RESPONE_STORAGE_USAGE = 103;
		public static final int MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES = 119;
		public static final int MSG_CLOUD_RESPONE_FILE_URI = 126;
		public static final int MSG_CLOUD_RESPONE_GET_DEVICE_LIST = 120;
		public static final int MSG_CLOUD_RESPONE_CLOSE_CONNECTION = 121;
		public static final int MSG_CLOUD_RESPONE_USER_ATTAIN_MAX = 122;
		public static final int MSG_CLOUD_RESPONE_USER_RELOGIN = 123;
		/**
		 * 1001 sits outside the 103 to 130 band and equals
		 * RemoteClientServiceHandlerMsg.AUTHEN_CALLBACK_MSG, so only the group context keeps the
		 * two apart.
		 */
		public static final int MSG_CLOUD_RESPONE_FUNCTION_NOT_AVAILABLE = 1001;
		public static final int MSG_CLOUD_RESPONE_CONNECTION_ERROR = 124;
		public static final int MSG_CLOUD_RESPONE_CONNECTION_COUNT = 125;
		public static final int MSG_CLOUD_RESPONE_COPY_FILE_CLOUD_OTHER_CLOUD = 126;
		public static final int MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE = 127;
		public static final int MSG_CANCEL_ALL_TASK_BY_LOGIN_ACCOUNT = 128;
		public static final int MSG_CLOUD_RESPONE_ALL_ALBUM = 129;
		/**
		 * Unlike the rest of this group these two are strings, so they can't be compared with an
		 * int message code.
		 */
		public static final String DATA_KEY_COMMAND = "data_key_command";
		public static final String COMMAND_REMOVE_LOGIN_ACCOUNT = "command_remove_login_account";
		public static final int MSG_CLOUD_RESPONE_QUERY_UNFINISH_TASK = 130;

	}
	
	public static class RemoteClientServiceHandlerMsg {
		/**
		 * Numbering differs from same-named codes in CloudStorageServiceHandlerMsg, and this group
		 * has no register or unregister codes. For example, folder list is 8 there but 6 here, so
		 * codes must be mapped, not copied, between the two.
		 */
		public static final int MSG_START_DISCOVER_SERVICE = 0;
		public static final int MSG_STOP_DISCOVER_SERVICE = 1;
		public static final int MSG_CONNECT_DEVICE = 2;
		public static final int MSG_CANCEL_CONNECT_DEVICE = 3;
		public static final int MSG_DISCONNECT_DEVICE = 4;
		public static final int MSG_UPDATE_DEVICE = 5;
		public static final int MSG_REQUEST_FOLDER_LIST = 6;
		public static final int MSG_REQUEST_PARENT_FOLDER_LIST = 7;
		public static final int MSG_REQUEST_FILE_INFO = 8;
		public static final int MSG_REQUEST_FILE_THUMBNAIL = 9;
		public static final int MSG_REQUEST_COPY_FILE_TO_REMOTE = 10;
		public static final int MSG_REQUEST_COPY_FILE_FROM_REMOTE = 11;
		public static final int MSG_REQUEST_COPY_FILE_UPDATE_REMOTE = 12;
		public static final int MSG_COPY_FILE_CANCEL = 13;
		public static final int MSG_REQUEST_CREATE_FOLDER = 14;
		public static final int MSG_REQUEST_DELETE_FILES = 15;
		public static final int MSG_REQUEST_RENAME_FILE = 16;
		public static final int MSG_REQUEST_STORAGE_USAGE = 17;
		public static final int MSG_REQUEST_SEARCH_FILES = 18;
		/**
		 * Here 19 and 20 are the LATER codes, whereas the other group uses them for storage usage
		 * and search. From 21 to 27 the values line up with that group, then they diverge again at
		 * 28.
		 */
		public static final int MSG_REQUEST_FOLDER_LIST_LATER = 19;
		public static final int MSG_REQUEST_STORAGE_USAGE_LATER = 20;
		public static final int MSG_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;
		public static final int MSG_REQUEST_GET_DEVICE_LIST = 21;
		public static final int MSG_REQUEST_CLOSE_CONNECTION = 22;
		public static final int MSG_REQUEST_EXIT = 23;
		public static final int MSG_REQUEST_CONNECTION_COUNT = 25;
		public static final int MSG_REQUEST_FILE_URI = 26;
		public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE = 27;
		public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_COPY_LOCAL_TO_REMOTE = 28;
		public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_CUT_SOURCE_REMOTE = 29;
		public static final int MSG_REQUEST_IS_TOKEN_INVALIDATE = 30;
		public static final int MSG_REQUEST_ALL_ALBUM = 31;
		/**
		 * 1001 stands apart from the 0 to 31 request band.
		 */
		public static final int AUTHEN_CALLBACK_MSG = 1001;

	}
	
	public static class ResultCode {
		/**
		 * Status values are short, while the codes from ACCOUNTNAMEERROR on are int; comparing
		 * across the two still works because short widens to int.
		 */
		public static final short NONE = 0;
		public static final short SUCCESS = 1;
		public static final short ERROR = -1;
		public static final short UPDATE_COPY_PROGRESS = 2;
		public static final short WARNING_COPY_FOLDER = 3;
		public static final short COPY_COMPLETE_CUT_FAIL = 4;
		public static final short DONE = 5;

		/**
		 * Account-related codes sit at 801 to 803, clear of the 0 to 6 status band.
		 */
		public static final int ACCOUNTNAMEERROR = 801;
		public static final int OTHER = 802;
		public static final int USERCANCEL = 803;
		/**
		 * Continues the status sequence after DONE (5), though it is declared as int after the
		 * 800-range codes.
		 */
		public static final int QUERY_UNFINISH_TASK = 6;
	}
	
	public static class ErrMsg {
		/**
		 * Codes are banded by range: 0 to 8 for general request problems, 103 to 108 for files and
		 * names, 201 to 209 for server replies, 301 and 302 for limits, and 999 as a catch-all.
		 */
		public static final short NONE = 0;
		public static final short FUNCTION_NOT_SUPPORT = 1;
		public static final short AUTHENTICATION_FAIL = 2;
		public static final short INSUFFICIENT_STORAGE = 3;
		public static final short TOKEN_IS_INVALIDATE = 4;
		public static final short BAD_REQUEST = 5;
		public static final short UNSUPPORT_CLOUD_TYPE = 6;
		public static final short MSGOBJ_IS_NULL = 7;
		public static final short DUPLICATE_TASK = 8;

		public static final short FOLDER_NOT_EXIST = 103;
		public static final short FILE_NOT_EXIST = 104;
		public static final short HAVE_SAME_NAME_FILE = 105;
		public static final short NAME_IS_TOO_LONG = 106;
		public static final short NAME_IS_NULL = 107;
		public static final short ACCESS_DENY = 108;
		
		public static final short GENERAL_ERR = 999;
		
		public static final short PATH_NOT_FOUND = 201;
		public static final short METHOD_NOT_ALLOWED = 202;
		public static final short NOT_ACCEPTABLE = 203;
		public static final short UNSUPPORED_MEDIA = 204;
		public static final short SERVER_ERROR = 205;
		public static final short IO_EXCEPTION = 206;
		public static final short UNLINK_EXCEPTION = 208;
		public static final short INVALIDATE_APP_KEY = 209;
		
		public static final short REQUEST_EXCEED_LIMIT = 301;
		public static final short TRANSFER_EXCEED_LIMIT = 302;
		
		/**
		 * From here on codes are declared int and sit in the 6000 and 8000 bands.
		 */
		public static final int UNSUPPORTED_ENCODINGEXCEPTION = 6002;
		public static final int CLIENT_PROTOCOL_EXCEPTION = 6003;
		public static final int CANCELED_CONNECTION = 6004;
		public static final int TUNNEL_CONNECTION_ERROR = 6005;
		public static final int GENERATE_CHECKSUM_ERROR = 6006;
		public static final int INVALID_ARGUMENT_ERROR = 6007;
		public static final int FILE_NAME_ERROR = 6009;
		public static final int ACCOUNT_ERROR = 6010;
		public static final int READ_ONLY = 6011;
		public static final int PASSWORD_INVALID = 6012;
		public static final int BEYOND_SINGLE_FILESIZE_LIMITED = 6013;
		public static final int HOMECLOUD_OFFLINE = 6990;
		
		public static final int ASUSACCOUNTHELPER_MSERVICE_NULL=8001;
		public static final int ASUSACCOUNTHELPER_EXCEPTION=8002;
		
	}
	
	/**
	 * Each value equals its constant name, and each name carries its pixel size.
	 */
	public static class DropBoxThumbnailSize {
		public static final String ICON_32x32 = "ICON_32x32";
		public static final String ICON_64x64 = "ICON_64x64";
		public static final String ICON_128x128 = "ICON_128x128";
		public static final String ICON_256x256 = "ICON_256x256";
		public static final String BESTFIT_320x240 = "BESTFIT_320x240";
		public static final String BESTFIT_480x320 = "BESTFIT_480x320";
		public static final String BESTFIT_640x480 = "BESTFIT_640x480";
		public static final String BESTFIT_960x640 = "BESTFIT_960x640";
		public static final String BESTFIT_1024x768 = "BESTFIT_1024x768";
	}
	
	public static class SkyDriveThumbnailSize {
		/**
		 * Names give width by height in pixels; as above, each value equals its name.
		 */
		public static final String FULL_2048x2048   = "FULL_2048x2048";
		public static final String NORMAL_800x800   = "NORMAL_800x800";
		public static final String ALBUM_176x176   = "ALBUM_176x176";
		public static final String SMALL_96x96   = "SMALL_96x96";
	}
	
	public static class AuCloudThumbnailSize {
		/**
		 * Lowercase size tokens passed as plain strings.
		 */
		public static final String SMALL  = "small";
		public static final String MEDIUM = "media item";
		public static final String LARGE  = "large";
	}
	
	public static class MediaType {
		/**
		 * 101 to 104 stay distinct from FileType's 201 and 202, so a value alone tells which
		 * holder it belongs to.
		 */
		public static final int MUSIC  = 101;
		public static final int IMAGE  = 102;
		public static final int VIDEO  = 103;
		public static final int ALL    = 104;
	}
	
	public static class FileType {
		public static final int FOLDER  = 201;
		public static final int FILE    = 202;
	}
	
	public static class FileExt {
		/**
		 * Extensions are lowercase, dotless and separated by single spaces; for example, splitting
		 * IMAGE on a space gives five entries: jpg, gif, png, jpeg and bmp.
		 */
		public static final String MUSIC  = "mp3 m4a mid xmf ogg wav amr flac";
		public static final String IMAGE  = "jpg gif png jpeg bmp";
		public static final String VIDEO  = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
	}
	
	public static class ListArgument {
		/**
		 * Values are numeric strings, not ints; FolderList is "0" and StartedList "1", so
		 * declaration order does not match value order.
		 */
		public static final String StartedList = "1";
		public static final String FolderList  = "0";
		public static final String TrashCan     = "2";
		public static final String ShareWithMe = "3";
		public static final String Recent = "4";
	}
	
	public static class CopyArgument {
		/**
		 * String values "0" and "1", compared as text rather than as numbers.
		 */
		public static final String Copy  = "0";
		public static final String Move  = "1";
	}
	
	public static class NetType {
		/**
		 * WIFI_AND_3G is 0, so an int field left at its Java default of zero reads as this value.
		 */
		public static final int WIFI_AND_3G    = 0;
		public static final int ONLY_WIFI      = 1;

	}
	
	public static class RemoteToOtherArgument {
		/**
		 * -1 is the starting value, distinct from the stage codes 1 and 2; 0 is not used.
		 */
		public static final int InitValue      = -1;
		public static final int DownLoadOver      = 1;
		public static final int UploadOverNeedCut      = 2;

	}
	
	public static class CopyTypeArgument {
		/**
		 * -1 is the starting value and 0 is unassigned, so an int left at its default zero matches
		 * none of the named types.
		 */
		public static int INIT_VALUE      = -1;
		public static int CLOUD_TO_CLOUD      = 1;
		public static int SAMB_TO_CLOUD      = 2;

	}
/***********************************************************************************************
 *************************************  Handler Msg    ---- end
 ***********************************************************************************************/
	/*
	 * Tells whether a command is available with the installed
	 * "com.teltario.server.azs" package, depending on its version code.
	 */
	public static boolean isFunctionAvailable(int commandId, Context context) {

		// Any exception, including the package-not-found case, is caught below and turns into
		// false, so callers only ever get a boolean.
		try {
			PackageInfo pi;
			PackageManager packageManager = context.getPackageManager();
			// Flags 0 requests the basic PackageInfo, which includes versionName and versionCode;
			// if the package isn't installed this throws NameNotFoundException.
			pi = packageManager.getPackageInfo(
					"com.teltario.server.azs", 0);

			if(pi != null) {
				// versionName may be null, so it defaults to an empty string; it is used only in
				// the log line.
				String versionCodeName = "";
				if(pi.versionName != null)
					versionCodeName = pi.versionName;
				// versionCode, not versionName, decides the version-gated case below.
				int versionCode = pi.versionCode;
				Log.d(TAG,"version name: " + versionCodeName + "; version code: " + versionCode);

				// Ids are matched as raw ints, so any value equal to a listed number counts,
				// whatever group it came from. For example, 15 is MSG_APP_COPY_FILE_CANCEL but
				// also RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES, and both return
				// true.
				switch(commandId) {
				// Every id in this run returns true for any installed version. Codes from this
				// group left out, such as MSG_APP_REQUEST_PARENT_FOLDER_LIST (9) or
				// MSG_APP_REQUEST_IS_TOKEN_INVALIDATE (28), fall through the switch and return
				// false.
				case CloudStorageServiceHandlerMsg.MSG_APP_COPY_FILE_CANCEL:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CLOSE_CONNECTION:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CONNECTION_COUNT:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_TO_REMOTE:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CREATE_FOLDER:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_DELETE_FILES:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_EXIT:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_INFO:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_THUMBNAIL:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_URI:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FOLDER_LIST:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_RENAME_FILE:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_FILES:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_STORAGE_USAGE:
				case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_ALL_ALBUM:
				// command ids defined outside this class
				case 10001:
				case 10002:
				case 10003:
				case 10005:
				case 10006:
				case 10007:
				case 10008:
				case 10009:
				case 10010:
				case 10011:
				case 10012:
				case 10013:
				case 10014:
				case 10015:
				case 10016:
				case 10017:
				case 11001:
					return true;

				// The only version-gated id: with versionCode 1016 or higher it returns true; with
				// 1015 it breaks out and reaches the false below.
				case 10018:
					if(versionCode >= 1016)
						return true;
					break;
				}
			}
			// Reached for a null PackageInfo, an unlisted id, or 10018 on an older version.
			return false;

		} catch (PackageManager.NameNotFoundException e) {
			// The package is not installed; the stack trace is printed, then false is returned
			// below.
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure, such as a null context reaching getPackageManager, also ends in
			// false.
			e.printStackTrace();
		}
		// Reached only after an exception, since the try block returns on every other path.
		return false;
	}
	
	
	
}
