/*
 * Holds the shared constants of a transfer manager for several cloud storage types: broadcast
 * action strings, account type strings, notification ids, progress tuning values, integer codes
 * for tasks, statuses and commands, key strings, and the schema of one database. Nothing here
 * runs; other classes read these fields, so each value is an agreement between the code that
 * writes it and the code that reads it. Each storage type gets a task table and a group table.
 * Each table is described three ways: a name string per column, a String array listing those names
 * in order, and an int index per position. The three must change together, because an index means
 * the column at that position of the array.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * Has only public static final fields and no methods. The int, double and String fields are
 * compile-time constants, which Java copies into each class that uses them. After a value changes,
 * every class that uses it must be recompiled, or it keeps the old value. The array fields are not
 * such constants and are read at run time.
 */
public class ConstantValue {

	/**
	 * Intent action strings. Sender and receiver must use the identical text, so editing one here
	 * changes what every filter for it matches. They are sent and received only with
	 * BROADCAST_PERMISSION, a signature permission, so other apps can neither send nor receive them.
	 */
	public static final String BROADCAST_PERMISSION = "com.teltario.service.cloudstorage.permission.TRANSFER_BROADCAST";
	/**
	 * The update-progress, complete, cancel, pause, resume, begin and stop actions share one
	 * prefix and differ only in their last segment. A receiver tells them apart only by the full
	 * string, so two actions given the same text could not be told apart.
	 */
	public static final String BROADCAST_ACTION_UPDATE_PROGRESS = "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress";
	public static final String BROADCAST_ACTION_COMPLETE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete";
	public static final String BROADCAST_ACTION_CANCEL = "com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel";
	public static final String BROADCAST_ACTION_PAUSE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.pause";
	public static final String BROADCAST_ACTION_RESUME = "com.teltario.service.cloudstorage.dumgr.notificationactivity.resume";
	public static final String BROADCAST_ACTION_BEGIN = "com.teltario.service.cloudstorage.dumgr.notificationactivity.begin";
	public static final String BROADCAST_ACTION_STOP = "com.teltario.service.cloudstorage.dumgr.notificationactivity.stop";
	/**
	 * Asking for unfinished tasks and answering use two different action strings. A filter that
	 * matches only the answer never sees the request, and the reverse.
	 */
	public static final String BROADCAST_ACTION_GET_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask";
	public static final String BROADCAST_ACTION_RESPONSE_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask";
	
	/**
	 * Account type strings are compared by exact text, so each must equal the type its account
	 * authenticator declares. Five share one common prefix; ASUS_DROPBOX_ACCOUNT_TYPE and
	 * ASUS_GOOGLE_ACCOUNT_TYPE use strings outside it. There is one per storage type except
	 * HOMECLOUD, which has TYPE_ and NOTIFICATION_ constants but no account type here.
	 */
	public static final String ASUS_SERVICE_ACCOUNT_TYPE = "com.teltario.account.asusservice";
	public static final String ASUS_SKYDRIVE_ACCOUNT_TYPE = "com.teltario.account.skydriver";
	public static final String ASUS_DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";
	public static final String ASUS_GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String ASUS_BAIDU_ACCOUNT_TYPE = "com.teltario.account.baidupcs";
	public static final String ASUS_AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";
	public static final String ASUS_YANDEX_ACCOUNT_TYPE = "com.teltario.account.ydcloud";
	
	/**
	 * One notification id per storage type. Each equals its TYPE_ value plus 1048:
	 * TYPE_GOOGLE_DRIVE_STORAGE 2 gives 1050, and TYPE_YANDEX_STORAGE 9 gives 1057. The relation
	 * holds for every pair shown, so renumbering one side breaks it unless the other side moves
	 * too.
	 */
	public static final int NOTIFICATION_GOOGLE_DRIVE_STORAGE = 1050;
	public static final int NOTIFICATION_DROPBOX_STORAGE = 1051;
	public static final int NOTIFICATION_SKYDRIVE_STORAGE = 1052;
	public static final int NOTIFICATION_ASUSWEBSTORAGE_STORAGE = 1053;
	public static final int NOTIFICATION_HOMECLOUD_STORAGE = 1054;
	public static final int NOTIFICATION_BAIDUPCS_STORAGE = 1055;
	public static final int NOTIFICATION_AUCLOUD_STORAGE = 1056;
	public static final int NOTIFICATION_YANDEX_STORAGE = 1057;
	
	/**
	 * Second set of ids, for the ONLY_WIFI variants. Each is its plain counterpart plus 8, or its
	 * TYPE_ value plus 1056: NOTIFICATION_DROPBOX_STORAGE 1051 pairs with 1059. The two ranges,
	 * 1050 to 1057 and 1058 to 1065, touch without overlapping. A ninth plain id placed at 1058
	 * would therefore collide with NOTIFICATION_ONLY_WIFI_GOOGLE_DRIVE_STORAGE.
	 */
	public static final int NOTIFICATION_ONLY_WIFI_GOOGLE_DRIVE_STORAGE = 1058;
	public static final int NOTIFICATION_ONLY_WIFI_DROPBOX_STORAGE = 1059;
	public static final int NOTIFICATION_ONLY_WIFI_SKYDRIVE_STORAGE = 1060;
	public static final int NOTIFICATION_ONLY_WIFI_ASUSWEBSTORAGE_STORAGE = 1061;
	public static final int NOTIFICATION_ONLY_WIFI_HOMECLOUD_STORAGE = 1062;
	public static final int NOTIFICATION_ONLY_WIFI_BAIDUPCS_STORAGE = 1063;
	public static final int NOTIFICATION_ONLY_WIFI_AUCLOUD_STORAGE = 1064;
	public static final int NOTIFICATION_ONLY_WIFI_YANDEX_STORAGE = 1065;
	
	/**
	 * Progress value for complete work. With PROGRESS_STEP, one step of 0.01 is 0.01 * 100 = 1
	 * unit on this scale.
	 */
	public static final int MAX_VALUE_FOR_PROGRESS = 100;
	public static final int UPDATE_GAP = 1000; // 1 seconds to update
	public static final int MAX_TRY_COUNTER = 100;
	/**
	 * One hundredth as a fraction, so going from 0 to 1 takes 100 such steps. 0.01 has no exact
	 * binary double value, so adding it 100 times gives slightly more than 1.0, not exactly 1.0. A
	 * comparison against 1 has to allow for that.
	 */
	public static final double PROGRESS_STEP = 0.01;
	/**
	 * Byte granularity: 512 * 1024 = 524288 bytes, half a MiB. A file of LARGE_FILE_SIZE spans
	 * 20971520 / 524288 = 40 of these steps.
	 */
	public static final int PROGRESS_SIZE_STEP = 512*1024;
	/**
	 * 20 * 1024 * 1024 = 20971520 bytes, computed in int arithmetic. It fits, but a product
	 * reaching 2048 MiB exceeds Integer.MAX_VALUE 2147483647 and wraps to a negative number. A
	 * larger bound therefore needs a long operand such as 1024L.
	 */
	public static final int LARGE_FILE_SIZE = 20 * 1024 * 1024;
	
	/**
	 * Message codes for a handler, using only 0 and 1. They must differ from each other. The same
	 * numbers are reused by the other int groups below, so a code has meaning only within the
	 * group it is read as.
	 */
	public static final int HANDLER_UPDATE_PROGRESS= 0;
	public static final int HANDLER_RESPONSE_UNFINISH_TASK= 1;
	
	/**
	 * Notification operation codes 0 to 3. Their values coincide with HANDLER_, STATUS_, command
	 * and APP_TYPE_ codes; CREATE_NOTIFICATION equals REMOVE_TASK, STATUS_NONE and
	 * APP_TYPE_DEFAULT. The compiler will not reject a code taken from the wrong group.
	 */
	public static final int CREATE_NOTIFICATION = 0;
	public static final int UPDATE_NOTIFICATION = 1;
	public static final int CANCEL_NOTIFICATION = 2;
	public static final int ERROR_NOTIFICATION = 3;
	
	
	// Status Key
	public static final String THREAD_TASK_ID = "taskId";
	/**
	 * Key strings for per-task status values. Writer and reader must use the same constant,
	 * because a key with any other text finds nothing. THREAD_LAST_MODIFY_DATE has the same text
	 * as CACHE_LAST_MODIFY_DATE. THREAD_TASK_TYPE is "tasktype" while THREAD_TYPE is "type", so
	 * they are two different keys.
	 */
	public static final String THREAD_TYPE = "type";
	public static final String THREAD_FILE_NAME = "fileName";
	public static final String THREAD_PROGRESS = "progress";
	public static final String THREAD_STATUS = "status";
	public static final String THREAD_LAST_MODIFY_DATE = "last_modify_date";
	public static final String THREAD_DESCRIPTION = "description";
	public static final String THREAD_GROUP_ID = "groupId";
	public static final String THREAD_FILE_COUNTER = "file_counter";
	public static final String THREAD_CURRENT_FILE = "current_file";
	public static final String THREAD_APP_NAME = "app_name";
	public static final String THREAD_IS_SHOW_NOTIFICATIONBAR = "is_show_notificationBar";
	public static final String THREAD_TASK_TYPE= "tasktype";
	public static final String THREAD_SPEED= "speed";
	public static final String THREAD_NET_TYPE = "netType";
	
	// Task Type
	public static final int TYPE_DEFAULT = -1;
	/**
	 * Storage type codes 2 to 9, one per storage service, alongside TYPE_DEFAULT -1. No type uses
	 * 0 or 1. A zero, such as an int field never assigned, therefore matches none of them.
	 */
	public static final int TYPE_GOOGLE_DRIVE_STORAGE = 2;
	public static final int TYPE_DROPBOX_STORAGE = 3;
	public static final int TYPE_SKYDRIVE_STORAGE = 4;
	public static final int TYPE_ASUSWEBSTORAGE_STORAGE = 5;
	public static final int TYPE_HOMECLOUD_STORAGE = 6;
	public static final int TYPE_BAIDUPCS_STORAGE = 7;
	public static final int TYPE_AUCLOUD_STORAGE = 8;
	public static final int TYPE_YANDEX_STORAGE = 9;
	
	/**
	 * APP_TYPE_DEFAULT is 0, the value Java gives an int field that was never assigned.
	 * APP_TYPE_NONE is -1 and has to be set explicitly, so an uninitialised app type reads as the
	 * default, not as none.
	 */
	public static final int APP_TYPE_NONE = -1;	
	public static final int APP_TYPE_DEFAULT = 0;	
	public static final int APP_TYPE_FILEMANAGER = 1;	
	public static final int APP_TYPE_AUTO_UPLOAD = 2;
	
	// Status
	public static final int STATUS_NONE = 0;
	/**
	 * Task status codes 0 to 7. STATUS_NONE is 0, the int default, so a status never written reads
	 * as none. STATUS_PUASE 3 and STATUS_RESUME 4 are separate codes, as are STATUS_CANCEL 2 and
	 * STATUS_STOP 5. A check for one of them does not match the other.
	 */
	public static final int STATUS_RUNNING = 1;	
	public static final int STATUS_CANCEL = 2;
	public static final int STATUS_PUASE = 3;
	public static final int STATUS_RESUME = 4;
	public static final int STATUS_STOP = 5;
	public static final int STATUS_ERROR = 6;
	/**
	 * STATUS_ADD_TASK is the highest code, 7. A new status added after it, rather than inserted
	 * with renumbering, leaves every existing value as it is.
	 */
	public static final int STATUS_ADD_TASK = 7;
	
	// Constant For Key
	public static final String DATA_KEY_COMMAND = "data_key_command";
	/**
	 * DATA_KEY_COMMAND is a key, and COMMAND_REMOVE_LOGIN_ACCOUNT is one value stored under it.
	 * Both are strings but play different roles, so swapping them in a put or a get finds nothing.
	 */
	public static final String COMMAND_REMOVE_LOGIN_ACCOUNT = "command_remove_login_account";
	
	// Command 
	public static final int REMOVE_TASK= 0;
	/**
	 * Command codes 0 to 2. REMOVE_TASK shares the value 0 with STATUS_NONE, CREATE_NOTIFICATION
	 * and APP_TYPE_DEFAULT, so an int alone does not show which group it came from.
	 */
	public static final int CONTINUE_TASK = 1;
	public static final int REFRESH_TOKEN = 2;
	
	/**
	 * Name of the database holding every table described below: one cache table plus eight task
	 * tables and eight group tables, seventeen in all. Renaming it makes code open a different
	 * database, so rows already stored under the old name go unread.
	 */
	public static final String DATABASE_NAME = "download_db_9";
	public static final int DATABASE_VERSION = 10;
	
	/**
	 * One cache table for every storage type. Rows hold a storage_type column instead of living in
	 * per-type tables.
	 */
	public  static final String CACHE_TABLE = "download_and_upload_cache_table";
	public  static final String CACHE_ID = "_id";
	public  static final String CACHE_URL_SRC = "url_src";
	public  static final String CACHE_FILE_PATH="file_path";
	public  static final String CACHE_FILE_SIZE="file_size";
	public  static final String CACHE_REQUEST_COUNTER = "request_counter";
	public  static final String CACHE_LAST_MODIFY_DATE = "last_modify_date";
	public  static final String CACHE_STORAGE_TYPE = "storage_type";
	public  static final String CACHE_INDEX = "_index";
	/**
	 * CACHE_COPY_SUCCESS names a column whose text is success. SQL has to use that text, not the
	 * constant's name.
	 */
	public  static final String CACHE_COPY_SUCCESS = "success";
	public  static final String CACHE_FILE_NAME =  "file_name";
	public  static final String CACHE_DEST_PATH = "dest_path";
	public  static final String CACHE_FILE_MD5 = "file_md5";
	
	/**
	 * Column list of the cache table, in the order the INDEX_ and IDNEX_ constants below assume.
	 * With this array as a query projection, a cursor returns columns in array order, so position
	 * 3 holds file_size. There are 12 entries. The array reference is final but its elements are
	 * not, and every reader shares this one array, so code must not write into it.
	 */
	public static final String[] mCols_Cache = {		
		    CACHE_ID,
		    CACHE_URL_SRC,
		    CACHE_FILE_PATH,
		    CACHE_FILE_SIZE,
		    CACHE_REQUEST_COUNTER,
		    CACHE_LAST_MODIFY_DATE,
		    CACHE_STORAGE_TYPE,
		    CACHE_INDEX,
		    CACHE_COPY_SUCCESS,
		    CACHE_FILE_NAME,
		    CACHE_DEST_PATH,
		    CACHE_FILE_MD5
	};
	/**
	 * Position of each cache column in mCols_Cache; some constants are spelled IDNEX_ and some
	 * INDEX_, and they run from 0 to 11 without gaps. Example: INDEX_CACHE_FILE_SIZE 3 selects
	 * CACHE_FILE_SIZE, the fourth entry. Inserting a column mid-array shifts every later index, so
	 * a new column goes at the end with the next number, 12.
	 */
	public static final int IDNEX_CACHE_ID = 0;
	public static final int IDNEX_CACHE_URL_SRC = 1;
	public static final int INDEX_CACHE_FILE_PATH = 2;
	public static final int INDEX_CACHE_FILE_SIZE = 3;
	public static final int IDNEX_CACHE_REQUEST_COUNTER = 4;
	public static final int INDEX_CACHE_LAST_MODIFY_DATE = 5;
	public static final int INDEX_CACHE_STORAGE_TYPE = 6;
	public static final int INDEX_CACHE_INDEX = 7;
	public static final int INDEX_CACHE_COPY_SUCCESS = 8;
	public static final int INDEX_CACHE_FILE_NAME = 9;
	public static final int INDEX_CACHE_DEST_PATH = 10;
	/**
	 * The last position, 11; the array length is one more, 12.
	 */
	public static final int INDEX_CACHE_CACHE_FILE_MD5 = 11;

	// SkyDrive Table
	public  static final String SKYDIRVE_TASK_TABLE = "skydrive_task_table";
	/**
	 * SKYDIRVE_ task table, 15 columns. Its column texts carry a task_ prefix, such as
	 * task_directory, where the DROPBOX_, GOOGLEDRIVE_, BAIDUPCS_, AUCLOUD_ and YANDEX_ tables use
	 * directory. Its position 1 is task_uuid rather than task_id. Index numbers line up with those
	 * tables, but SQL written with column names does not carry over between them.
	 */
	public  static final String SKYDIRVE_TASK_ID = "_id";
	public  static final String SKYDIRVE_TASK_UUID = "task_uuid";
	public  static final String SKYDIRVE_TASK_STATE = "task_state";
	public  static final String SKYDIRVE_TASK_TYPE = "task_type";
	public  static final String SKYDIRVE_TASK_DIRECTORY = "task_directory";
	public  static final String SKYDIRVE_TASK_FILE_SRC_PATH = "task_file_scr_path";
	public  static final String SKYDIRVE_TASK_FILE_TMP_PATH = "task_file_tmp_path";
	public  static final String SKYDIRVE_TASK_FILE_PARENT_PATH = "task_file_parent_path";
	public  static final String SKYDIRVE_TASK_FILE_DST_PATH = "task_file_dst_path";
	public  static final String SKYDIRVE_TASK_FILE_SIZE = "task_file_size";
	public  static final String SKYDIRVE_TASK_FILE_NAME = "task_file_name";
	public  static final String SKYDIRVE_TASK_FILE_ID = "task_file_id";
	public  static final String SKYDIRVE_TASK_GROUP_UUID = "task_group_uuid";
	public  static final String SKYDIRVE_TASK_MSG_ID = "task_msg_id";
	public  static final String SKYDIRVE_TASK_PROGRESS = "task_progress";
	
	/**
	 * 15 entries. Apart from the task_ prefix and position 1, positions 0 to 14 have the same
	 * column texts as in every other task table. Only positions 15 and beyond differ between
	 * tables, and this table has none.
	 */
	public static final String[] COLS_SKYDIRVE_TASK = {
			SKYDIRVE_TASK_ID, 
			SKYDIRVE_TASK_UUID, 
			SKYDIRVE_TASK_STATE, 
			SKYDIRVE_TASK_TYPE, 
			SKYDIRVE_TASK_DIRECTORY,
			SKYDIRVE_TASK_FILE_SRC_PATH,
			SKYDIRVE_TASK_FILE_TMP_PATH,
			SKYDIRVE_TASK_FILE_PARENT_PATH,
			SKYDIRVE_TASK_FILE_DST_PATH,
			SKYDIRVE_TASK_FILE_SIZE,
			SKYDIRVE_TASK_FILE_NAME,
			SKYDIRVE_TASK_FILE_ID,
			SKYDIRVE_TASK_GROUP_UUID,
			SKYDIRVE_TASK_MSG_ID,
			SKYDIRVE_TASK_PROGRESS	
	};
	/**
	 * Positions in COLS_SKYDIRVE_TASK, 0 to 14 with no gaps; INDEX_SKYDIRVE_TASK_PROGRESS 14 is
	 * the last.
	 */
	public static final int INDEX_SKYDIRVE_TASK_ID = 0;
	public static final int INDEX_SKYDIRVE_TASK_UUID = 1;
	public static final int INDEX_SKYDIRVE_TASK_STATE = 2;
	public static final int INDEX_SKYDIRVE_TASK_TYPE = 3;
	public static final int INDEX_SKYDIRVE_TASK_DIRECTORY = 4;
	public static final int INDEX_SKYDIRVE_TASK_FILE_SRC_PATH = 5;
	public static final int INDEX_SKYDIRVE_TASK_FILE_TMP_PATH = 6;
	public static final int INDEX_SKYDIRVE_TASK_FILE_PARENT_PATH = 7;
	public static final int INDEX_SKYDIRVE_TASK_FILE_DST_PATH = 8;
	public static final int INDEX_SKYDIRVE_TASK_FILE_SIZE = 9;
	public static final int INDEX_SKYDIRVE_TASK_FILE_NAME = 10;
	public static final int INDEX_SKYDIRVE_TASK_FILE_ID = 11;
	public static final int INDEX_SKYDIRVE_TASK_GROUP_UUID= 12;
	public static final int INDEX_SKYDIRVE_TASK_MSG_ID = 13;
	public static final int INDEX_SKYDIRVE_TASK_PROGRESS = 14;
	
	/**
	 * Group table for SKYDIRVE_ tasks. All eight group tables use the same eight column texts in
	 * the same order, from _id to group_account_name, and differ only in table name.
	 */
	public  static final String SKYDIRVE_TASK_GROUP_TABLE = "skydrive_task_group_table";
	public  static final String SKYDIRVE_GROUP_ID = "_id";
	public  static final String SKYDIRVE_GROUP_UUID= "group_uuid";
	public  static final String SKYDIRVE_GROUP_TOKEN= "group_token";
	public  static final String SKYDIRVE_GROUP_FILE_SIZE = "group_file_size";
	public  static final String SKYDIRVE_GROUP_APP_NAME= "group_app_name";
	public  static final String SKYDIRVE_GROUP_APP_TYPE = "group_app_type";
	public  static final String SKYDIRVE_GROUP_NET_TYPE = "group_net_type";
	public  static final String SKYDIRVE_GROUP_ACCOUNT_NAME = "group_account_name";
	
	/**
	 * Eight entries, matching INDEX_SKYDIRVE_GROUP_ID 0 through INDEX_SKYDIRVE_GROUP_ACCOUNT_NAME
	 * 7.
	 */
	public static final String[] COLS_SKYDIRVE_TASK_GROUP = {
			SKYDIRVE_GROUP_ID,
			SKYDIRVE_GROUP_UUID,
			SKYDIRVE_GROUP_TOKEN,
			SKYDIRVE_GROUP_FILE_SIZE,
			SKYDIRVE_GROUP_APP_NAME,
			SKYDIRVE_GROUP_APP_TYPE,
			SKYDIRVE_GROUP_NET_TYPE,
			SKYDIRVE_GROUP_ACCOUNT_NAME
	};
	public static final int INDEX_SKYDIRVE_GROUP_ID = 0;
	public static final int INDEX_SKYDIRVE_GROUP_UUID = 1;
	public static final int INDEX_SKYDIRVE_GROUP_TOKEN = 2;
	public static final int INDEX_SKYDIRVE_GROUP_FILE_SIZE = 3;
	public static final int INDEX_SKYDIRVE_GROUP_APP_NAME = 4;
	public static final int INDEX_SKYDIRVE_GROUP_APP_TYPE = 5;
	public static final int INDEX_SKYDIRVE_GROUP_NET_TYPE = 6;
	public static final int INDEX_SKYDIRVE_GROUP_ACCOUNT_NAME = 7;
	
	//  DropBox Table
	public  static final String DROPBOX_TABLE = "dropbox_resume_table";
	/**
	 * DROPBOX_ task table, 17 columns, with no task_ prefix on its column texts. DROPBOX_DIRECTORY
	 * is directory while SKYDIRVE_TASK_DIRECTORY is task_directory, although both sit at position
	 * 4.
	 */
	public  static final String DROPBOX_ID = "_id";
	public  static final String DROPBOX_TASK_ID = "task_id";
	public  static final String DROPBOX_TASK_STATE = "task_state";
	public  static final String DROPBOX_TASK_TYPE = "task_type";
	public  static final String DROPBOX_DIRECTORY = "directory";
	public  static final String DROPBOX_FILE_SRC_PATH = "file_scr_path";
	public  static final String DROPBOX_FILE_TMP_PATH = "file_tmp_path";
	public  static final String DROPBOX_FILE_PARENT_PATH = "file_parent_path";
	public  static final String DROPBOX_FILE_DST_PATH = "file_dst_path";
	public  static final String DROPBOX_FILE_SIZE = "file_size";
	public  static final String DROPBOX_FILE_NAME = "file_name";
	public  static final String DROPBOX_FILE_ID = "file_id";
	public  static final String DROPBOX_TASK_GROUP_UUID = "task_group_uuid";
	public  static final String DROPBOX_TASK_MSG_ID = "task_msg_id";
	public  static final String DROPBOX_TASK_PROGRESS = "task_progress";
	/**
	 * Positions 15 and 16, task_uploadid and task_offset, exist only in this table. Position 15
	 * holds an upload URL in the GOOGLEDRIVE_, BAIDUPCS_, AUCLOUD_ and YANDEX_ tables and an
	 * attribute in the ASUSWEBSTORAGE_ and HOMECLOUD_ tables. Code reading position 15 must use
	 * the constant of the table it queried; INDEX_DROPBOX_TASK_UPLOAD_ID is the one here.
	 */
	public  static final String DROPBOX_TASK_UPLOADID = "task_uploadid";
	public  static final String DROPBOX_TASK_OFFSET = "task_offset";
	
	public static final String[] COLS_DROPBOX = {
			DROPBOX_ID,
			DROPBOX_TASK_ID,
			DROPBOX_TASK_STATE,
			DROPBOX_TASK_TYPE, 
			DROPBOX_DIRECTORY,
			DROPBOX_FILE_SRC_PATH,
			DROPBOX_FILE_TMP_PATH,
			DROPBOX_FILE_PARENT_PATH,
			DROPBOX_FILE_DST_PATH,
			DROPBOX_FILE_SIZE,
			DROPBOX_FILE_NAME,
			DROPBOX_FILE_ID,
			DROPBOX_TASK_GROUP_UUID,
			DROPBOX_TASK_MSG_ID,
			DROPBOX_TASK_PROGRESS ,
			DROPBOX_TASK_UPLOADID,
			DROPBOX_TASK_OFFSET
	};
	public static final int INDEX_DROPBOX_ID = 0;
	public static final int INDEX_DROPBOX_TASK_ID = 1;
	public static final int INDEX_DROPBOX_TASK_STATE = 2;
	public static final int INDEX_DROPBOX_TASK_TYPE = 3;
	public static final int INDEX_DROPBOX_DIRECTORY = 4;
	public static final int INDEX_DROPBOX_FILE_SRC_PATH = 5;
	public static final int INDEX_DROPBOX_FILE_TMP_PATH = 6;
	public static final int INDEX_DROPBOX_FILE_PARENT_PATH = 7;
	public static final int INDEX_DROPBOX_FILE_DST_PATH = 8;
	public static final int INDEX_DROPBOX_FILE_SIZE = 9;
	public static final int INDEX_DROPBOX_FILE_NAME = 10;
	public static final int INDEX_DROPBOX_FILE_ID = 11;
	public static final int INDEX_DROPBOX_TASK_GROUP_UUID = 12;
	public static final int INDEX_DROPBOX_TASK_MSG_ID = 13;
	public static final int INDEX_DROPBOX_TASK_PROGRESS = 14;
	public static final int INDEX_DROPBOX_TASK_UPLOAD_ID = 15;
	public static final int INDEX_DROPBOX_TASK_OFFSET = 16;
	
	/**
	 * DROPBOX_ group table; same column texts and order as every other group table.
	 */
	public  static final String DROPBOX_TASK_GROUP_TABLE = "dropbox_task_group_table";
	public  static final String DROPBOX_GROUP_ID = "_id";
	public  static final String DROPBOX_GROUP_UUID= "group_uuid";
	public  static final String DROPBOX_GROUP_TOKEN= "group_token";
	public  static final String DROPBOX_GROUP_FILE_SIZE = "group_file_size";
	public  static final String DROPBOX_GROUP_APP_NAME= "group_app_name";
	public  static final String DROPBOX_GROUP_APP_TYPE = "group_app_type";
	public  static final String DROPBOX_GROUP_NET_TYPE = "group_net_type";
	public  static final String DROPBOX_GROUP_ACCOUNT_NAME = "group_account_name";
	
	public static final String[] COLS_DROPBOX_TASK_GROUP = {
			DROPBOX_GROUP_ID,
			DROPBOX_GROUP_UUID,
			DROPBOX_GROUP_TOKEN,
			DROPBOX_GROUP_FILE_SIZE,
			DROPBOX_GROUP_APP_NAME,
			DROPBOX_GROUP_APP_TYPE,
			DROPBOX_GROUP_NET_TYPE,
			DROPBOX_GROUP_ACCOUNT_NAME
	};
	public static final int INDEX_DROPBOX_GROUP_ID = 0;
	public static final int INDEX_DROPBOX_GROUP_UUID = 1;
	public static final int INDEX_DROPBOX_GROUP_TOKEN = 2;
	public static final int INDEX_DROPBOX_GROUP_FILE_SIZE = 3;
	public static final int INDEX_DROPBOX_GROUP_APP_NAME = 4;
	public static final int INDEX_DROPBOX_GROUP_APP_TYPE = 5;
	public static final int INDEX_DROPBOX_GROUP_NET_TYPE = 6;
	public static final int INDEX_DROPBOX_GROUP_ACCOUNT_NAME = 7;
	
	// ASUS WEb Storage  Table
	public  static final String ASUSWEBSTORAGE_TASK_TABLE= "asuswebstorage_task_table";
	/**
	 * ASUSWEBSTORAGE_ task table, 18 columns, using task_ prefixes like the SKYDIRVE_ table but
	 * with task_id at position 1. Positions 15 to 17 hold attribute, check sum and translation id.
	 */
	public  static final String ASUSWEBSTORAGE_ID = "_id";
	public  static final String ASUSWEBSTORAGE_TASK_ID = "task_id";
	public  static final String ASUSWEBSTORAGE_TASK_STATE = "task_state";
	public  static final String ASUSWEBSTORAGE_TASK_TYPE = "task_type";
	public  static final String ASUSWEBSTORAGE_TASK_DIRECTORY = "task_directory";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_SRC_PATH = "task_file_scr_path";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_TMP_PATH = "task_file_tmp_path";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH = "task_file_parent_path";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_DST_PATH = "task_file_dst_path";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_SIZE = "task_file_size";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_NAME = "task_file_name";
	public  static final String ASUSWEBSTORAGE_TASK_FILE_ID = "task_file_id";
	public  static final String ASUSWEBSTORAGE_TASK_GROUP_UUID = "task_group_uuid";
	public  static final String ASUSWEBSTORAGE_TASK_MSG_ID= "task_msg_id";
	public  static final String ASUSWEBSTORAGE_TASK_PROGRESS = "task_progress";
	public  static final String ASUSWEBSTORAGE_TASK_ATTRIBUTE = "task_attribute";
	/**
	 * The check sum column text is file_check_sum and the translation column is translation_id.
	 * Neither has the task_ prefix the other columns of this table use.
	 */
	public  static final String ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM = "file_check_sum";
	public  static final String ASUSWEBSTORAGE_TASK_TRANSLATION_ID = "translation_id";
	
	public static final String[] COLS_ASUSWEBSTORAGE_TASK = {
			ASUSWEBSTORAGE_ID, 
			ASUSWEBSTORAGE_TASK_ID,
			ASUSWEBSTORAGE_TASK_STATE,
			ASUSWEBSTORAGE_TASK_TYPE,
			ASUSWEBSTORAGE_TASK_DIRECTORY,
			ASUSWEBSTORAGE_TASK_FILE_SRC_PATH,
			ASUSWEBSTORAGE_TASK_FILE_TMP_PATH,
			ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH,
			ASUSWEBSTORAGE_TASK_FILE_DST_PATH,
			ASUSWEBSTORAGE_TASK_FILE_SIZE,
			ASUSWEBSTORAGE_TASK_FILE_NAME,
			ASUSWEBSTORAGE_TASK_FILE_ID, //11
			ASUSWEBSTORAGE_TASK_GROUP_UUID,
			ASUSWEBSTORAGE_TASK_MSG_ID,
			ASUSWEBSTORAGE_TASK_PROGRESS,
			ASUSWEBSTORAGE_TASK_ATTRIBUTE, // 15 
			ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM,
			ASUSWEBSTORAGE_TASK_TRANSLATION_ID
	};
	public static final int INDEX_ASUSWEBSTORAGE_ID = 0;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_ID = 1;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_STATE = 2;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_TYPE = 3;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_DIRECTORY = 4;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_SRC_PATH = 5;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_TMP_PATH = 6;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH = 7;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_DST_PATH = 8;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_SIZE = 9;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_NAME = 10;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_ID = 11;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_GROUP_UUID = 12;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_MSG_ID = 13;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_PROGRESS = 14;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_ATTRIBUTE = 15;
	/**
	 * file_check_sum sits at 16 here but at 17 in the HOMECLOUD_ table, where a device id column
	 * takes 16. Code copying values between the two tables must map them by name or by each
	 * table's own index constants.
	 */
	public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM = 16;
	public static final int INDEX_ASUSWEBSTORAGE_TASK_TRANSLATION_ID = 17;
	
	/**
	 * ASUSWEBSTORAGE_ group table. INDEX_ASUSWEBSTORAGE_GROUP_TOKEN 2 reads group_token, the
	 * position it has in every group table.
	 */
	public  static final String ASUSWEBSTORAGE_TASK_GROUP_TABLE = "asuswebstorage_task_group_table";
	public  static final String ASUSWEBSTORAGE_GROUP_ID  = "_id";
	public  static final String ASUSWEBSTORAGE_GROUP_UUID= "group_uuid";
	public  static final String ASUSWEBSTORAGE_GROUP_TOKEN= "group_token";
	public  static final String ASUSWEBSTORAGE_GROUP_FILE_SIZE = "group_file_size";
	public  static final String ASUSWEBSTORAGE_GROUP_APP_NAME= "group_app_name";
	public  static final String ASUSWEBSTORAGE_GROUP_APP_TYPE = "group_app_type";
	public  static final String ASUSWEBSTORAGE_GROUP_NET_TYPE = "group_net_type";
	public  static final String ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME = "group_account_name";
	
	public static final String[] COLS_ASUSWEBSTORAGE_TASK_GROUP = {
			ASUSWEBSTORAGE_GROUP_ID,
			ASUSWEBSTORAGE_GROUP_UUID,
			ASUSWEBSTORAGE_GROUP_TOKEN,
			ASUSWEBSTORAGE_GROUP_FILE_SIZE,
			ASUSWEBSTORAGE_GROUP_APP_NAME,
			ASUSWEBSTORAGE_GROUP_APP_TYPE,
			ASUSWEBSTORAGE_GROUP_NET_TYPE,
			ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME
	};
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_ID = 0;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_UUID = 1;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_TOKEN = 2;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_FILE_SIZE = 3;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_APP_NAME = 4;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_APP_TYPE = 5;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_NET_TYPE = 6;
	public static final int INDEX_ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME = 7;
	
	
	//  GoogleDrive Table
	public  static final String GOOGLEDRIVE_TABLE= "googledrive_resume_table";
	/**
	 * GOOGLEDRIVE_ task table, 16 columns: the shared 15 plus task_upload_url at 15. The
	 * GOOGLEDRIVE_, AUCLOUD_ and YANDEX_ task arrays list the same 16 texts in the same order, so
	 * their rows share one layout.
	 */
	public  static final String GOOGLEDRIVE_ID = "_id";
	public  static final String GOOGLEDRIVE_TASK_ID = "task_id";
	public  static final String GOOGLEDRIVE_TASK_STATE = "task_state";
	public  static final String GOOGLEDRIVE_TASK_TYPE = "task_type";
	public  static final String GOOGLEDRIVE_DIRECTORY = "directory";
	public  static final String GOOGLEDRIVE_FILE_SRC_PATH = "file_scr_path";
	public  static final String GOOGLEDRIVE_FILE_TMP_PATH = "file_tmp_path";
	public  static final String GOOGLEDRIVE_FILE_PARENT_PATH = "file_parent_path";
	public  static final String GOOGLEDRIVE_FILE_DST_PATH = "file_dst_path";
	public  static final String GOOGLEDRIVE_FILE_SIZE = "file_size";
	public  static final String GOOGLEDRIVE_FILE_NAME = "file_name";
	public  static final String GOOGLEDRIVE_FILE_ID = "file_id";
	public  static final String GOOGLEDRIVE_TASK_GROUP_UUID = "task_group_uuid";
	public  static final String GOOGLEDRIVE_TASK_MSG_ID = "task_msg_id";
	public  static final String GOOGLEDRIVE_TASK_PROGRESS = "task_progress";
	public  static final String GOOGLEDRIVE_TASK_UPLOAD_URL = "task_upload_url";
	
	public static final String[] COLS_GOOGLEDRIVE = {
		GOOGLEDRIVE_ID,
		GOOGLEDRIVE_TASK_ID,
		GOOGLEDRIVE_TASK_STATE,
		GOOGLEDRIVE_TASK_TYPE, 
		GOOGLEDRIVE_DIRECTORY,
		GOOGLEDRIVE_FILE_SRC_PATH,
		GOOGLEDRIVE_FILE_TMP_PATH,
		GOOGLEDRIVE_FILE_PARENT_PATH,
		GOOGLEDRIVE_FILE_DST_PATH,
		GOOGLEDRIVE_FILE_SIZE,
		GOOGLEDRIVE_FILE_NAME,
		GOOGLEDRIVE_FILE_ID,
		GOOGLEDRIVE_TASK_GROUP_UUID,
		GOOGLEDRIVE_TASK_MSG_ID,
		GOOGLEDRIVE_TASK_PROGRESS,
		GOOGLEDRIVE_TASK_UPLOAD_URL
	};
	public static final int INDEX_GOOGLEDRIVE_ID = 0;
	public static final int INDEX_GOOGLEDRIVE_TASK_ID = 1;
	public static final int INDEX_GOOGLEDRIVE_TASK_STATE = 2;
	public static final int INDEX_GOOGLEDRIVE_TASK_TYPE = 3;
	public static final int INDEX_GOOGLEDRIVE_DIRECTORY = 4;
	public static final int INDEX_GOOGLEDRIVE_FILE_SRC_PATH = 5;
	public static final int INDEX_GOOGLEDRIVE_FILE_TMP_PATH = 6;
	public static final int INDEX_GOOGLEDRIVE_FILE_PARENT_PATH = 7;
	public static final int INDEX_GOOGLEDRIVE_FILE_DST_PATH = 8;
	public static final int INDEX_GOOGLEDRIVE_FILE_SIZE = 9;
	public static final int INDEX_GOOGLEDRIVE_FILE_NAME = 10;
	public static final int INDEX_GOOGLEDRIVE_FILE_ID = 11;
	public static final int INDEX_GOOGLEDRIVE_TASK_GROUP_UUID = 12;
	public static final int INDEX_GOOGLEDRIVE_TASK_MSG_ID = 13;
	public static final int INDEX_GOOGLEDRIVE_TASK_PROGRESS = 14;
	public static final int INDEX_GOOGLEDRIVE_TASK_UPLOAD_URL = 15;
	
	/**
	 * This group table's name starts google_ rather than googledrive_, unlike its task table, so a
	 * search for googledrive_ will not find it.
	 */
	public  static final String GOOGLEDRIVE_TASK_GROUP_TABLE = "google_task_group_table";
	public  static final String GOOGLEDRIVE_GROUP_ID = "_id";
	public  static final String GOOGLEDRIVE_GROUP_UUID= "group_uuid";
	public  static final String GOOGLEDRIVE_GROUP_TOKEN= "group_token";
	public  static final String GOOGLEDRIVE_GROUP_FILE_SIZE = "group_file_size";
	public  static final String GOOGLEDRIVE_GROUP_APP_NAME= "group_app_name";
	public  static final String GOOGLEDRIVE_GROUP_APP_TYPE = "group_app_type";
	public  static final String GOOGLEDRIVE_GROUP_NET_TYPE = "group_net_type";
	public  static final String GOOGLEDRIVE_GROUP_ACCOUNT_NAME = "group_account_name";
	
	public static final String[] COLS_GOOGLEDRIVE_TASK_GROUP = {
			GOOGLEDRIVE_GROUP_ID,
			GOOGLEDRIVE_GROUP_UUID,
			GOOGLEDRIVE_GROUP_TOKEN,
			GOOGLEDRIVE_GROUP_FILE_SIZE,
			GOOGLEDRIVE_GROUP_APP_NAME,
			GOOGLEDRIVE_GROUP_APP_TYPE,
			GOOGLEDRIVE_GROUP_NET_TYPE,
			GOOGLEDRIVE_GROUP_ACCOUNT_NAME
	};
	public static final int INDEX_GOOGLEDRIVE_GROUP_ID = 0;
	public static final int INDEX_GOOGLEDRIVE_GROUP_UUID = 1;
	public static final int INDEX_GOOGLEDRIVE_GROUP_TOKEN = 2;
	public static final int INDEX_GOOGLEDRIVE_GROUP_FILE_SIZE = 3;
	public static final int INDEX_GOOGLEDRIVE_GROUP_APP_NAME = 4;
	public static final int INDEX_GOOGLEDRIVE_GROUP_APP_TYPE = 5;
	public static final int INDEX_GOOGLEDRIVE_GROUP_NET_TYPE = 6;
	public static final int INDEX_GOOGLEDRIVE_GROUP_ACCOUNT_NAME = 7;
	
	
	//  HomeCloud Table
		public  static final String HOMECLOUD_TASK_TABLE = "homecloud_task_table";
		/**
		 * HOMECLOUD_ task table, the widest at 19 columns: the shared 15, then attribute, device
		 * id, check sum and translation id at positions 15 to 18.
		 */
		public  static final String HOMECLOUD_ID = "_id";
		public  static final String HOMECLOUD_TASK_ID = "task_id";
		public  static final String HOMECLOUD_TASK_STATE = "task_state";
		public  static final String HOMECLOUD_TASK_TYPE = "task_type";
		public  static final String HOMECLOUD_TASK_DIRECTORY = "task_directory";
		public  static final String HOMECLOUD_TASK_FILE_SRC_PATH = "task_file_scr_path";
		public  static final String HOMECLOUD_TASK_FILE_TMP_PATH = "task_file_tmp_path";
		public  static final String HOMECLOUD_TASK_FILE_PARENT_PATH = "task_file_parent_path";
		public  static final String HOMECLOUD_TASK_FILE_DST_PATH = "task_file_dst_path";
		public  static final String HOMECLOUD_TASK_FILE_SIZE = "task_file_size";
		public  static final String HOMECLOUD_TASK_FILE_NAME = "task_file_name";
		public  static final String HOMECLOUD_TASK_FILE_ID = "task_file_id";
		public  static final String HOMECLOUD_TASK_GROUP_UUID = "task_group_uuid";
		public  static final String HOMECLOUD_TASK_MSG_ID = "task_msg_id";
		public  static final String HOMECLOUD_TASK_PROGRESS = "task_progress";
		public  static final String HOMECLOUD_TASK_ATTRIBUTE = "task_attribute";
		public  static final String HOMECLOUD_TASK_DEVICE_ID = "task_device_id";
		public  static final String HOMECLOUD_TASK_FILE_CHECK_SUM = "file_check_sum";
		public  static final String HOMECLOUD_TASK_TRANSLATION_ID = "translation_id";
		
		public static final String[] COLS_HOMECLOUD_TASK = {
				HOMECLOUD_ID, 
				HOMECLOUD_TASK_ID,
				HOMECLOUD_TASK_STATE,
				HOMECLOUD_TASK_TYPE,
				HOMECLOUD_TASK_DIRECTORY,
				HOMECLOUD_TASK_FILE_SRC_PATH,
				HOMECLOUD_TASK_FILE_TMP_PATH,
				HOMECLOUD_TASK_FILE_PARENT_PATH,
				HOMECLOUD_TASK_FILE_DST_PATH,
				HOMECLOUD_TASK_FILE_SIZE,
				HOMECLOUD_TASK_FILE_NAME,
				HOMECLOUD_TASK_FILE_ID, 
				HOMECLOUD_TASK_GROUP_UUID,
				HOMECLOUD_TASK_MSG_ID,
				HOMECLOUD_TASK_PROGRESS,
				HOMECLOUD_TASK_ATTRIBUTE,
				HOMECLOUD_TASK_DEVICE_ID,
				HOMECLOUD_TASK_FILE_CHECK_SUM,
				HOMECLOUD_TASK_TRANSLATION_ID
		};
		public static final int INDEX_HOMECLOUD_ID = 0;
		public static final int INDEX_HOMECLOUD_TASK_ID = 1;
		public static final int INDEX_HOMECLOUD_TASK_STATE = 2;
		public static final int INDEX_HOMECLOUD_TASK_TYPE = 3;
		public static final int INDEX_HOMECLOUD_TASK_DIRECTORY = 4;
		public static final int INDEX_HOMECLOUD_TASK_FILE_SRC_PATH = 5;
		public static final int INDEX_HOMECLOUD_TASK_FILE_TMP_PATH = 6;
		public static final int INDEX_HOMECLOUD_TASK_FILE_PARENT_PATH = 7;
		public static final int INDEX_HOMECLOUD_TASK_FILE_DST_PATH = 8;
		public static final int INDEX_HOMECLOUD_TASK_FILE_SIZE = 9;
		public static final int INDEX_HOMECLOUD_TASK_FILE_NAME = 10;
		public static final int INDEX_HOMECLOUD_TASK_FILE_ID = 11;
		public static final int INDEX_HOMECLOUD_TASK_GROUP_UUID = 12;
		public static final int INDEX_HOMECLOUD_TASK_MSG_ID = 13;
		public static final int INDEX_HOMECLOUD_TASK_PROGRESS = 14;
		public static final int INDEX_HOMECLOUD_TASK_ATTRIBUTE = 15;
		public static final int INDEX_HOMECLOUD_TASK_DEVICE_ID = 16;
		public static final int INDEX_HOMECLOUD_TASK_FILE_CHECK_SUM = 17;
		/**
		 * The last position, 18; COLS_HOMECLOUD_TASK has 19 entries.
		 */
		public static final int INDEX_HOMECLOUD_TASK_TRANSLATION_ID = 18;
		
		/**
		 * HOMECLOUD_ group table. Although its task table is the widest, the group table keeps the
		 * common eight columns.
		 */
		public  static final String HOMECLOUD_TASK_GROUP_TABLE = "homecloud_task_group_table";
		public  static final String HOMECLOUD_GROUP_ID  = "_id";
		public  static final String HOMECLOUD_GROUP_UUID= "group_uuid";
		public  static final String HOMECLOUD_GROUP_TOKEN= "group_token";
		public  static final String HOMECLOUD_GROUP_FILE_SIZE = "group_file_size";
		public  static final String HOMECLOUD_GROUP_APP_NAME= "group_app_name";
		public  static final String HOMECLOUD_GROUP_APP_TYPE = "group_app_type";
		public  static final String HOMECLOUD_GROUP_NET_TYPE = "group_net_type";
		public  static final String HOMECLOUD_GROUP_ACCOUNT_NAME = "group_account_name";
		
		public static final String[] COLS_HOMECLOUD_TASK_GROUP = {
				HOMECLOUD_GROUP_ID,
				HOMECLOUD_GROUP_UUID,
				HOMECLOUD_GROUP_TOKEN,
				HOMECLOUD_GROUP_FILE_SIZE,
				HOMECLOUD_GROUP_APP_NAME,
				HOMECLOUD_GROUP_APP_TYPE,
				HOMECLOUD_GROUP_NET_TYPE,
				HOMECLOUD_GROUP_ACCOUNT_NAME
		};
		public static final int INDEX_HOMECLOUD_GROUP_ID = 0;
		public static final int INDEX_HOMECLOUD_GROUP_UUID = 1;
		public static final int INDEX_HOMECLOUD_GROUP_TOKEN = 2;
		public static final int INDEX_HOMECLOUD_GROUP_FILE_SIZE = 3;
		public static final int INDEX_HOMECLOUD_GROUP_APP_NAME = 4;
		public static final int INDEX_HOMECLOUD_GROUP_APP_TYPE = 5;
		public static final int INDEX_HOMECLOUD_GROUP_NET_TYPE = 6;
		public static final int INDEX_HOMECLOUD_GROUP_ACCOUNT_NAME = 7;
		
		
		//  Baidu PCS Table
		public  static final String BAIDUPCS_TABLE = "baidupcs_resume_table";
		/**
		 * BAIDUPCS_ task table, 17 columns: the shared 15, task_upload_url at 15 and file_md5 at
		 * 16. file_md5 is the same column text as CACHE_FILE_MD5 in the cache table.
		 */
		public  static final String BAIDUPCS_ID = "_id";
		public  static final String BAIDUPCS_TASK_ID = "task_id";
		public  static final String BAIDUPCS_TASK_STATE = "task_state";
		public  static final String BAIDUPCS_TASK_TYPE = "task_type";
		public  static final String BAIDUPCS_DIRECTORY = "directory";
		public  static final String BAIDUPCS_FILE_SRC_PATH = "file_scr_path";
		public  static final String BAIDUPCS_FILE_TMP_PATH = "file_tmp_path";
		public  static final String BAIDUPCS_FILE_PARENT_PATH = "file_parent_path";
		public  static final String BAIDUPCS_FILE_DST_PATH = "file_dst_path";
		public  static final String BAIDUPCS_FILE_SIZE = "file_size";
		public  static final String BAIDUPCS_FILE_NAME = "file_name";
		public  static final String BAIDUPCS_FILE_ID = "file_id";
		public  static final String BAIDUPCS_TASK_GROUP_UUID = "task_group_uuid";
		public  static final String BAIDUPCS_TASK_MSG_ID = "task_msg_id";
		public  static final String BAIDUPCS_TASK_PROGRESS = "task_progress";
		public  static final String BAIDUPCS_TASK_UPLOAD_URL = "task_upload_url";
		public  static final String BAIDUPCS_FILE_MD5 = "file_md5";
		
		public static final String[] COLS_BAIDUPCS = {
			BAIDUPCS_ID,
			BAIDUPCS_TASK_ID,
			BAIDUPCS_TASK_STATE,
			BAIDUPCS_TASK_TYPE, 
			BAIDUPCS_DIRECTORY,
			BAIDUPCS_FILE_SRC_PATH,
			BAIDUPCS_FILE_TMP_PATH,
			BAIDUPCS_FILE_PARENT_PATH,
			BAIDUPCS_FILE_DST_PATH,
			BAIDUPCS_FILE_SIZE,
			BAIDUPCS_FILE_NAME,
			BAIDUPCS_FILE_ID,
			BAIDUPCS_TASK_GROUP_UUID,
			BAIDUPCS_TASK_MSG_ID,
			BAIDUPCS_TASK_PROGRESS,
			BAIDUPCS_TASK_UPLOAD_URL,
			BAIDUPCS_FILE_MD5
		};
		public static final int INDEX_BAIDUPCS_ID = 0;
		public static final int INDEX_BAIDUPCS_TASK_ID = 1;
		public static final int INDEX_BAIDUPCS_TASK_STATE = 2;
		public static final int INDEX_BAIDUPCS_TASK_TYPE = 3;
		public static final int INDEX_BAIDUPCS_DIRECTORY = 4;
		public static final int INDEX_BAIDUPCS_FILE_SRC_PATH = 5;
		public static final int INDEX_BAIDUPCS_FILE_TMP_PATH = 6;
		public static final int INDEX_BAIDUPCS_FILE_PARENT_PATH = 7;
		public static final int INDEX_BAIDUPCS_FILE_DST_PATH = 8;
		public static final int INDEX_BAIDUPCS_FILE_SIZE = 9;
		public static final int INDEX_BAIDUPCS_FILE_NAME = 10;
		public static final int INDEX_BAIDUPCS_FILE_ID = 11;
		public static final int INDEX_BAIDUPCS_TASK_GROUP_UUID = 12;
		public static final int INDEX_BAIDUPCS_TASK_MSG_ID = 13;
		public static final int INDEX_BAIDUPCS_TASK_PROGRESS = 14;
		public static final int INDEX_BAIDUPCS_TASK_UPLOAD_URL = 15;
		public static final int INDEX_BAIDUPCS_FILE_MD5 = 16;
		
		/**
		 * BAIDUPCS_ group table, eight columns in the common order, with group_net_type at 6.
		 */
		public  static final String BAIDUPCS_TASK_GROUP_TABLE = "baidupcs_task_group_table";
		public  static final String BAIDUPCS_GROUP_ID = "_id";
		public  static final String BAIDUPCS_GROUP_UUID= "group_uuid";
		public  static final String BAIDUPCS_GROUP_TOKEN= "group_token";
		public  static final String BAIDUPCS_GROUP_FILE_SIZE = "group_file_size";
		public  static final String BAIDUPCS_GROUP_APP_NAME= "group_app_name";
		public  static final String BAIDUPCS_GROUP_APP_TYPE = "group_app_type";
		public  static final String BAIDUPCS_GROUP_NET_TYPE = "group_net_type";
		public  static final String BAIDUPCS_GROUP_ACCOUNT_NAME = "group_account_name";
		
		public static final String[] COLS_BAIDUPCS_TASK_GROUP = {
				BAIDUPCS_GROUP_ID,
				BAIDUPCS_GROUP_UUID,
				BAIDUPCS_GROUP_TOKEN,
				BAIDUPCS_GROUP_FILE_SIZE,
				BAIDUPCS_GROUP_APP_NAME,
				BAIDUPCS_GROUP_APP_TYPE,
				BAIDUPCS_GROUP_NET_TYPE,
				BAIDUPCS_GROUP_ACCOUNT_NAME
		};
		public static final int INDEX_BAIDUPCS_GROUP_ID = 0;
		public static final int INDEX_BAIDUPCS_GROUP_UUID = 1;
		public static final int INDEX_BAIDUPCS_GROUP_TOKEN = 2;
		public static final int INDEX_BAIDUPCS_GROUP_FILE_SIZE = 3;
		public static final int INDEX_BAIDUPCS_GROUP_APP_NAME = 4;
		public static final int INDEX_BAIDUPCS_GROUP_APP_TYPE = 5;
		public static final int INDEX_BAIDUPCS_GROUP_NET_TYPE = 6;
		public static final int INDEX_BAIDUPCS_GROUP_ACCOUNT_NAME = 7;
		
		
		
		 // AUCLOUD Table
		
		public  static final String AUCLOUD_TABLE = "aucloud_resume_table";
		/**
		 * AUCLOUD_ task table: the same 16 column texts in the same order as the GOOGLEDRIVE_ and
		 * YANDEX_ tables, under its own table name.
		 */
		public  static final String AUCLOUD_ID = "_id";
		public  static final String AUCLOUD_TASK_ID = "task_id";
		public  static final String AUCLOUD_TASK_STATE = "task_state";
		public  static final String AUCLOUD_TASK_TYPE = "task_type";
		public  static final String AUCLOUD_DIRECTORY = "directory";
		public  static final String AUCLOUD_FILE_SRC_PATH = "file_scr_path";
		public  static final String AUCLOUD_FILE_TMP_PATH = "file_tmp_path";
		public  static final String AUCLOUD_FILE_PARENT_PATH = "file_parent_path";
		public  static final String AUCLOUD_FILE_DST_PATH = "file_dst_path";
		public  static final String AUCLOUD_FILE_SIZE = "file_size";
		public  static final String AUCLOUD_FILE_NAME = "file_name";
		public  static final String AUCLOUD_FILE_ID = "file_id";
		public  static final String AUCLOUD_TASK_GROUP_UUID = "task_group_uuid";
		public  static final String AUCLOUD_TASK_MSG_ID = "task_msg_id";
		public  static final String AUCLOUD_TASK_PROGRESS = "task_progress";
		public  static final String AUCLOUD_TASK_UPLOAD_URL = "task_upload_url";
		
		public static final String[] COLS_AUCLOUD = {
				AUCLOUD_ID,
				AUCLOUD_TASK_ID,
				AUCLOUD_TASK_STATE,
				AUCLOUD_TASK_TYPE, 
				AUCLOUD_DIRECTORY,
				AUCLOUD_FILE_SRC_PATH,
				AUCLOUD_FILE_TMP_PATH,
				AUCLOUD_FILE_PARENT_PATH,
				AUCLOUD_FILE_DST_PATH,
				AUCLOUD_FILE_SIZE,
				AUCLOUD_FILE_NAME,
				AUCLOUD_FILE_ID,
				AUCLOUD_TASK_GROUP_UUID,
				AUCLOUD_TASK_MSG_ID,
				AUCLOUD_TASK_PROGRESS,
				AUCLOUD_TASK_UPLOAD_URL
		};
		public static final int INDEX_AUCLOUD_ID = 0;
		public static final int INDEX_AUCLOUD_TASK_ID = 1;
		public static final int INDEX_AUCLOUD_TASK_STATE = 2;
		public static final int INDEX_AUCLOUD_TASK_TYPE = 3;
		public static final int INDEX_AUCLOUD_DIRECTORY = 4;
		public static final int INDEX_AUCLOUD_FILE_SRC_PATH = 5;
		public static final int INDEX_AUCLOUD_FILE_TMP_PATH = 6;
		public static final int INDEX_AUCLOUD_FILE_PARENT_PATH = 7;
		public static final int INDEX_AUCLOUD_FILE_DST_PATH = 8;
		public static final int INDEX_AUCLOUD_FILE_SIZE = 9;
		public static final int INDEX_AUCLOUD_FILE_NAME = 10;
		public static final int INDEX_AUCLOUD_FILE_ID = 11;
		public static final int INDEX_AUCLOUD_TASK_GROUP_UUID = 12;
		public static final int INDEX_AUCLOUD_TASK_MSG_ID = 13;
		public static final int INDEX_AUCLOUD_TASK_PROGRESS = 14;
		public static final int INDEX_AUCLOUD_TASK_UPLOAD_URL = 15;
		
		/**
		 * AUCLOUD_ group table; like the others, _id is at 0 and group_account_name at 7.
		 */
		public  static final String AUCLOUD_TASK_GROUP_TABLE = "aucloud_task_group_table";
		public  static final String AUCLOUD_GROUP_ID = "_id";
		public  static final String AUCLOUD_GROUP_UUID= "group_uuid";
		public  static final String AUCLOUD_GROUP_TOKEN= "group_token";
		public  static final String AUCLOUD_GROUP_FILE_SIZE = "group_file_size";
		public  static final String AUCLOUD_GROUP_APP_NAME= "group_app_name";
		public  static final String AUCLOUD_GROUP_APP_TYPE = "group_app_type";
		public  static final String AUCLOUD_GROUP_NET_TYPE = "group_net_type";
		public  static final String AUCLOUD_GROUP_ACCOUNT_NAME = "group_account_name";
		
		public static final String[] COLS_AUCLOUD_TASK_GROUP = {
				AUCLOUD_GROUP_ID,
				AUCLOUD_GROUP_UUID,
				AUCLOUD_GROUP_TOKEN,
				AUCLOUD_GROUP_FILE_SIZE,
				AUCLOUD_GROUP_APP_NAME,
				AUCLOUD_GROUP_APP_TYPE,
				AUCLOUD_GROUP_NET_TYPE,
				AUCLOUD_GROUP_ACCOUNT_NAME
		};
		public static final int INDEX_AUCLOUD_GROUP_ID = 0;
		public static final int INDEX_AUCLOUD_GROUP_UUID = 1;
		public static final int INDEX_AUCLOUD_GROUP_TOKEN = 2;
		public static final int INDEX_AUCLOUD_GROUP_FILE_SIZE = 3;
		public static final int INDEX_AUCLOUD_GROUP_APP_NAME = 4;
		public static final int INDEX_AUCLOUD_GROUP_APP_TYPE = 5;
		public static final int INDEX_AUCLOUD_GROUP_NET_TYPE = 6;
		public static final int INDEX_AUCLOUD_GROUP_ACCOUNT_NAME = 7;
		
		
		// YANDEX Table
		
		public  static final String YANDEX_TABLE = "yandex_resume_table";
		/**
		 * YANDEX_ task table, 16 columns laid out exactly like the AUCLOUD_ table;
		 * INDEX_YANDEX_TASK_UPLOAD_URL 15 is its last position.
		 */
		public  static final String YANDEX_ID = "_id";
		public  static final String YANDEX_TASK_ID = "task_id";
		public  static final String YANDEX_TASK_STATE = "task_state";
		public  static final String YANDEX_TASK_TYPE = "task_type";
		public  static final String YANDEX_DIRECTORY = "directory";
		public  static final String YANDEX_FILE_SRC_PATH = "file_scr_path";
		public  static final String YANDEX_FILE_TMP_PATH = "file_tmp_path";
		public  static final String YANDEX_FILE_PARENT_PATH = "file_parent_path";
		public  static final String YANDEX_FILE_DST_PATH = "file_dst_path";
		public  static final String YANDEX_FILE_SIZE = "file_size";
		public  static final String YANDEX_FILE_NAME = "file_name";
		public  static final String YANDEX_FILE_ID = "file_id";
		public  static final String YANDEX_TASK_GROUP_UUID = "task_group_uuid";
		public  static final String YANDEX_TASK_MSG_ID = "task_msg_id";
		public  static final String YANDEX_TASK_PROGRESS = "task_progress";
		public  static final String YANDEX_TASK_UPLOAD_URL = "task_upload_url";
		
		public static final String[] COLS_YANDEX = {
				YANDEX_ID,
				YANDEX_TASK_ID,
				YANDEX_TASK_STATE,
				YANDEX_TASK_TYPE, 
				YANDEX_DIRECTORY,
				YANDEX_FILE_SRC_PATH,
				YANDEX_FILE_TMP_PATH,
				YANDEX_FILE_PARENT_PATH,
				YANDEX_FILE_DST_PATH,
				YANDEX_FILE_SIZE,
				YANDEX_FILE_NAME,
				YANDEX_FILE_ID,
				YANDEX_TASK_GROUP_UUID,
				YANDEX_TASK_MSG_ID,
				YANDEX_TASK_PROGRESS,
				YANDEX_TASK_UPLOAD_URL
		};
		public static final int INDEX_YANDEX_ID = 0;
		public static final int INDEX_YANDEX_TASK_ID = 1;
		public static final int INDEX_YANDEX_TASK_STATE = 2;
		public static final int INDEX_YANDEX_TASK_TYPE = 3;
		public static final int INDEX_YANDEX_DIRECTORY = 4;
		public static final int INDEX_YANDEX_FILE_SRC_PATH = 5;
		public static final int INDEX_YANDEX_FILE_TMP_PATH = 6;
		public static final int INDEX_YANDEX_FILE_PARENT_PATH = 7;
		public static final int INDEX_YANDEX_FILE_DST_PATH = 8;
		public static final int INDEX_YANDEX_FILE_SIZE = 9;
		public static final int INDEX_YANDEX_FILE_NAME = 10;
		public static final int INDEX_YANDEX_FILE_ID = 11;
		public static final int INDEX_YANDEX_TASK_GROUP_UUID = 12;
		public static final int INDEX_YANDEX_TASK_MSG_ID = 13;
		public static final int INDEX_YANDEX_TASK_PROGRESS = 14;
		public static final int INDEX_YANDEX_TASK_UPLOAD_URL = 15;
		
		/**
		 * YANDEX_ group table, the last of the eight. Its indices 0 to 7 match every other group
		 * table's, so INDEX_YANDEX_GROUP_NET_TYPE and INDEX_GOOGLEDRIVE_GROUP_NET_TYPE are both 6.
		 */
		public  static final String YANDEX_TASK_GROUP_TABLE = "yandex_task_group_table";
		public  static final String YANDEX_GROUP_ID = "_id";
		public  static final String YANDEX_GROUP_UUID= "group_uuid";
		public  static final String YANDEX_GROUP_TOKEN= "group_token";
		public  static final String YANDEX_GROUP_FILE_SIZE = "group_file_size";
		public  static final String YANDEX_GROUP_APP_NAME= "group_app_name";
		public  static final String YANDEX_GROUP_APP_TYPE = "group_app_type";
		public  static final String YANDEX_GROUP_NET_TYPE = "group_net_type";
		public  static final String YANDEX_GROUP_ACCOUNT_NAME = "group_account_name";
		
		public static final String[] COLS_YANDEX_TASK_GROUP = {
				YANDEX_GROUP_ID,
				YANDEX_GROUP_UUID,
				YANDEX_GROUP_TOKEN,
				YANDEX_GROUP_FILE_SIZE,
				YANDEX_GROUP_APP_NAME,
				YANDEX_GROUP_APP_TYPE,
				YANDEX_GROUP_NET_TYPE,
				YANDEX_GROUP_ACCOUNT_NAME
		};
		/**
		 * Positions in COLS_YANDEX_TASK_GROUP, 0 to 7 with no gaps.
		 */
		public static final int INDEX_YANDEX_GROUP_ID = 0;
		public static final int INDEX_YANDEX_GROUP_UUID = 1;
		public static final int INDEX_YANDEX_GROUP_TOKEN = 2;
		public static final int INDEX_YANDEX_GROUP_FILE_SIZE = 3;
		public static final int INDEX_YANDEX_GROUP_APP_NAME = 4;
		public static final int INDEX_YANDEX_GROUP_APP_TYPE = 5;
		public static final int INDEX_YANDEX_GROUP_NET_TYPE = 6;
		public static final int INDEX_YANDEX_GROUP_ACCOUNT_NAME = 7;
}
