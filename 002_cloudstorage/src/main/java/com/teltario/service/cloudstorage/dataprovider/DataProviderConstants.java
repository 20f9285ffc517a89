/*
 * Collects the data provider's shared constants: content URIs, bundle keys, storage paths, file
 * suffix lists, command codes, and account and token-helper identifiers. The nested interfaces
 * hold only implicitly static final fields and serve as namespaces rather than types to implement.
 * Request codes 10001–10018 pair with response codes 20001–20018 through
 * DataProviderCloudHelper.getRespondCmdType, and MimeTypes values come from its
 * getMimeTypeFomeCmdType. The one method passes availability checks straight through to
 * HandlerCommand.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.teltario.service.cloudstorage.common.HandlerCommand;

public class DataProviderConstants {

    /**
     * Each URI repeats the authority string held in CommonConstants.AUTHORITY instead of
     * referencing it, so changing the authority means editing every URI here as well.
     */
    public interface ContentUri {
        Uri FOLDER_LIST = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/folder");
        Uri FILE_LIST = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file");
        Uri FILES_IMAGE = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_image");
        Uri FILES_VIDEO = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_video");
        Uri FILES_MUSIC = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_music");
        Uri FILES_UNDER_FOLDER = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/filesunderfolder");
        Uri INTERNAL_FILES = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/fileinternal");
        Uri TEMP_FOLDER = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/tmpfolder");
        Uri TEMP_FILE = Uri
                .parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/tmpfile");
    }

    /**
     * These keys label extras exchanged with the provider; the string values are what both sides
     * match on, so renaming a field is harmless while editing a value changes the key itself.
     */
    public interface CommandArgs {
        String KEY_ACCOUNT_TYPE = "accountType";

        String KEY_ACCOUNT_TOKEN_TYPE = "authTokenType";

        String KEY_ACCOUNT_NAME = "accountname";

        String KEY_DEVIDE_ID = "homecloudid";

        String KEY_DEVICE_ID_LIST = "homedeviceidlist";

        String KEY_DEVICE_NAME_LIST = "homedevicenamelist";

        String KEY_INTENT = "cloud_type_key";

        String KEY_ACCOUNT_ISLOGIN = "accountIsLoginKey";

        String KEY_MEDIA_FILE_IDS = "mediafileids";

        String KEY_MEDIA_FOLDER_ID = "mediafileids";

        String KEY_MEDIA_REQUEST_MODEL = "requestdmodel";

        String KEY_MEDIA_RESPONCE_MODEL = "responsemodel";
        
        String KEY_COMMAND_ID = "bundle_key_commond_id";

    }

    public interface CommonConstants {
        int MAX_THREADPOOL_NUM_ = 5;

        String AUTHORITY = "com.teltario.service.cloudstorage.dataprovider.testcase";

        /**
         * Environment.getExternalStorageDirectory() runs when CommonConstants is first
         * initialized, so SD_DIR and DOWNLOAD_FILE_DIR are not compile-time constants and keep the
         * path seen at that moment.
         */
        String SD_DIR = Environment.getExternalStorageDirectory().toString();

        String SERVICE_PACKAGE_NAME = "com.teltario.service.cloudstorage";

        String SERVICE_CLASS_NAME = "com.teltario.service.cloudstorage.CloudStorageService";

        /**
         * With SD_DIR "/storage/emulated/0" this yields
         * "/storage/emulated/0/Android/data/com.teltario.service.cloudstorage/cache/DataProvider",
         * the service package's cache folder on external storage.
         */
        String DOWNLOAD_FILE_DIR = String.format("%s/Android/data/%s/cache/DataProvider", SD_DIR, SERVICE_PACKAGE_NAME);

        String SAVED_FOLDER_NAME = "/clouds";

        String DOWNLOAD_FILE_PX = "AsusDP_"; 
        
        String DOWNLOAD_FILE_EX = ".cloud";
        
        int BATCH_WRITEFILE_NUM = 10;

        int REFRESH_TOKEN_TIMES = 1;
        
        /**
         * Suffixes are lowercase and include the leading dot, so "IMG.JPG" matches ".jpg" only
         * after lowercasing. final fixes only the array references; their entries can still be
         * reassigned.
         */
        String[] imgSuffixn = {
                ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff", ".mpo", ".jps"
                };
        String[] videoSuffixn = {
                ".mp4", ".avi", ".3gp", ".m4v", ".flv", ".wmv", ".3g2", ".rmvb"
                };
        String[] musicSuffixn = {
                ".mp3", ".wma", ".m4a", ".aac", ".ogg", ".amr", ".mid", ".midi", ".wav", ".wave", ".3gpp" 
                };

        /**
         * Result codes that let one int tell false, true, a null result and an exception apart,
         * where a boolean would lose the last two.
         */
        interface ReturnValue {
            int FALSE = 0;
            int TRUE = 1;
            int NULL = 2;
            int EXCEPTION = 3;
        }

        /**
         * Sequential ids 0 to 7, one per operation kind; each value must stay unique for the ids
         * to be told apart.
         */
        interface DiffCmds {
            int GETALBUMLIST = 0;
            int SEARCH = 1;
            int DWONLOAD = 2;
            int GETDEVICELIST = 3;
            int GETURI = 4;
            int DOWNLOADRAWFILE = 5;
            int GETFILESIZE = 6;
            int GETTOKEN = 7;
        }

        /**
         * IMAGE, VIDEO and MUSIC are 1, 2 and 4, with UNKNOWN as 0; getMimeTypeFomeCmdType returns
         * one of the first three or -1, never UNKNOWN.
         */
        interface MimeTypes {
            int UNKNOWN = 0;
            int IMAGE = 1;
            int VIDEO = 2;
            int MUSIC = 4;
        }
    }

    /**
     * App requests use 10001–10018 plus 11001, and each response in 20001–20018 is its request
     * plus 10000. Internal thread messages use 101–103 and 1001 marks an unavailable function, so
     * these small values must stay clear of the request and response ranges.
     */
    public interface Command {
        int MSG_APP_REQUEST_IMG = 10001;
        int MSG_APP_REQUEST_VIDEO = 10002;
        int MSG_APP_REQUEST_MUSIC = 10003;
        int MSG_APP_REQUEST_ALL = 10004;
        int MSG_APP_REQUEST_ACCOUT_ISLOGIN = 10005;
        int MSG_APP_REQUEST_ACCOUT_LOGIN = 10006;
        int MSG_APP_REQUEST_HC_GETDEVICELIST = 10007;
        int MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID = 10008;
        int MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID = 10009;
        int MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID = 10010;
        int MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID = 10011;
        int MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID = 10012;
        int MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID = 10013;
        int MSG_APP_REQUEST_URI = 10014;
        int MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID = 10015;
        int MSG_APP_REQUEST_AUCLOUD_FILE_SIZE = 10016;
        int MSG_APP_REQUEST_AUTOSYNC_STATE = 10017;
        int MSG_APP_REQUEST_GETTOKEN = 10018;

        int MSG_APP_REQUEST_TRIGGER_DB_AUTOTEST = 11001;
        
        int MSG_CFS_PROVIDER_RESPONE_IMG = 20001;
        int MSG_CFS_PROVIDER_RESPONE_VIDEO = 20002;
        int MSG_CFS_PROVIDER_RESPONE_MUSIC = 20003;
        int MSG_CFS_PROVIDER_RESPONE_ALL = 20004;
        int MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN = 20005;
        int MSG_CFS_PROVIDER_RESPONE_ACCOUT_LOGIN = 20006;
        int MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST = 20007;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID = 20008;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID = 20009;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID = 20010;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID = 20011;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID = 20012;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID = 20013;
        int MSG_CFS_PROVIDER_RESPONE_URI = 20014;
        int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_RAWFILE_VIA_FILEID = 20015;
        int MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE = 20016;
        int MSG_CFS_PROVIDER_RESPONE_AUTOSYNC_STATE = 20017;
        int MSG_CFS_PROVIDER_RESPONE_GETTOKEN = 20018;

        int MSG_GET_TOCKEN_FINISHED = 101;
        int MSG_GET_TOCKEN_FINISHED_NULL = 102;
        int MSG_THREAD_EXIT = 103;
        
        int MSG_CLOUD_RESPONE_FUNCTION_NOT_AVAILABLE = 1001;
    }

    /**
     * Account type and auth token type strings come in pairs per backend.
     * ASUSWEBSTORAGE_ACCOUNTTYPE_ and HOMECLOUD_ACCOUNTTYPE_ hold the same account type string, so
     * only their token types tell them apart.
     */
    public interface AccountType {
        String ASUSWEBSTORAGE_ACCOUNTTYPE_ = "com.teltario.account.asusservice";

        String ASUSWEBSTORAGE_AUTHTOKENTYPE = "com.teltario.asusservice.aws";

        String SKYDRIVER_ACCOUNTTYPE_ = "com.teltario.account.skydriver";

        String SKYDRIVER_AUTHTOKENTYPE = "com.teltario.service.authentication.sd";

        String DROPBOX_ACCOUNTTYPE_ = "com.dropbox.android.account";

        String DROPBOX_AUTHTOKENTYPE = "com.teltario.service.authentication.dbx";

        String HOMECLOUD_ACCOUNTTYPE_ = "com.teltario.account.asusservice";

        String HOMECLOUD_AUTHTOKENTYPE = "com.teltario.asusservice.aae";

        String GOOGLEDRIVER_ACCOUNTTYPE_ = "com.google";

        /**
         * Unlike the package-style token types, this value is an "oauth2:" prefix followed by a
         * scope.
         */
        String GOOGLEDRIVER_AUTHTOKENTYPE = "oauth2: https://www.googleapis.com/auth/drive";

        String ASUS_BAIDU_ACCOUNT_TYPE = "com.teltario.account.baidupcs";// The AccountType of Baidu

        String ASUS_BAIDU_AUTHTOKEN_TYPE = "com.teltario.service.authentication.bd";// The Auth Token Type of Baidu

        String AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";

        String AUCLOUD_AUTHTOKEN_TYPE = "com.teltario.service.authentication.auc";

    }
    
    /**
     * Identifiers for binding to and messaging the external token helper service: action and
     * package strings, the command key with its action values, the result key, and the
     * reply-messenger keys. TOKEN_ACTION_COMMAND and KEY_TOKEN_ACTION_COMMAND hold the same
     * string.
     */
    public interface AsusAccountType {
        String TOKEN_HELPER_SERVICE_ACTION = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";
        String INENT_ACTION_TOKEN_HELPER = "com.teltario.service.tokenhelper";
        String INENT_TOKEN_HELPER_PACKAGE = "com.teltario.service.AccountAuthenticator";
        String TOKEN_HELPER_SERVICE_NAME = "com.teltario.service.AccountAuthenticator.helper.TokenHelperService";
        String TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
        // keys
        String KEY_TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
        String KEY_TOKEN_ACTION_RESULT = "KEY_TOKEN_ACTION_RESULT";

        // action cmd value
        String TOKEN_ACTION_GET = "token_action_get";
        String TOKEN_ACTION_INVALIDATE = "token_action_invalidate";
        String TOKEN_ACTION_LOGIN = "token_action_login";
        String TOKEN_ACTION_ISLOGIN = "token_action_is_login";
        String TOKEN_ACTION_REFRESH = "token_action_refresh";
        // results value
        String TOKEN_ACTION_RESULT_CANCEL = "token_action_result_cancel";

        // messenger
        String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";
        String KEY_MSG_WHAT = "asus_account_msg_what";

    }
    
    /**
     * Delegates to HandlerCommand.isFunctionAvailable with the same command and context and
     * returns its result unchanged.
     */
    public static boolean isFunctionAvailable(int command, Context context) {
        return HandlerCommand.isFunctionAvailable(command, context);
    }

}
