/*
 * Gathers the shared keys, token types, intent actions, URLs and integer codes for the account
 * service into one interface, whose fields are implicitly public static final. Most are
 * compile-time constants that the compiler copies into each class that uses them, so changing one
 * needs those classes rebuilt. ACCOUNT_INTEGRATE_URL is the exception: it is read from a system
 * property once, when the interface is first initialised.
 */
package com.teltario.service.asuscloud;

public interface ConstantValue {

    int INTEGRATE_REQUESTE_CODE = 100000;

    /**
     * The account type that AccountIntegrateActivity looks up and removes when integration is
     * confirmed.
     */
    String ASUS_SERVICE_ACCOUNT_TYPE = "com.teltario.account.asusservice";

    String KEY_AUTHENTOKEN_TYPE = "authtoken_type";

    String KEY_ERROR_CODE_AWS = "key_error_code_aws";
    String KEY_ERROR_CODE_AAE = "key_error_code_aae";

    String TOKEN_TYPE_AAE = "com.teltario.asusservice.aae";
    String TOKEN_TYPE_AWS = "com.teltario.asusservice.aws";

    String AWS_ASUS_DIRECT_INTEGRATE = "aws.asus.direct.integrate";

    String KEY_FRESH_TOKEN = "key_fresh_token";

    /* AAE Token item */
    String AAE_TOKEN_SERVERAREA = "ServerArea";
    String AAE_TOKEN_CUSID = "cusid";
    String AAE_TOKEN_DEVICE_ID = "deviceid";
    String AAE_TOKEN_DEVICE_TICKET = "deviceticket";
    String AAE_TOKEN_USER_TICKET = "userticket";
    String AAE_TOKEN_REPLY_INFO = "replyinfo";
    String AAE_TOKEN_STUN_INFO = "stuninfo";
    String AAE_TOKEN_TURN_INFO = "turninfo";
    String AAE_GET_TOKEN_SUCCESS = "success to get token";
    String FAILED_TO_GET_SERVICEAREA = "failed to get servicearea";
    String FAILED_TO_GET_SERVICEAREA_URL = "failed to get servicearea url";
    String FAILED_TO_LOGIN = "failed to login";

    /* AWS Token item */
    String AAE_SSO_FLAG = "ssoflag";
    /**
     * Holds the same key string as AAE_SSO_FLAG, so a lookup by either name reads the same entry.
     */
    String AWS_SSO_FLAG = "ssoflag";

    /********* AWS APIConfig ***********/
    String AWS_APICONFIG_TOKEN = "token";
    String AWS_APICONFIG_INFORELAY = "inforelay";
    String AWS_APICONFIG_WEBRELAY = "webrelay";
    String AWS_APICONFIG_SEARCHSERVER = "searchserver";
    String AWS_APICONFIG_PACKAGEDISPLAY = "packagedisplay";
    String AWS_APICONFIG_CAPACITY = "capacity";
    String AWS_APICONFIG_EXPIREDATE = "expiredare";

    String FAILED_TO_REQUEST_SERVICE_GATEWAY = "failed to request service gateway";
    String FAILED_TO_GET_TOKEN = "failed to get token";

    String FEEDBACK_DLNA_LOGIN_ASUS_ACCOUNT_SUCCESS =
        "feedback.dlna.login.asus.account.success";

    String KEY_ASUS_LOGIN_USER_ID = "key.asus.login.user.id";
    String KEY_ASUS_LOGIN_USER_PASSWORD = "key.asus.login.user.password";

    /* ASUS AUTHENTICATOR PREFERENCE */
    String PREF_ACCOUNT_ASUSAUTHENTICATOR = "pref.asus.account.authenticator";
    String PREF_LOGIN_ID = "pref.asus.account.loginid";

    String PREV_SHOW_LOGIN_GUIDE = "ShowLoginGuide";

    /* AWS Registor info */
    String KEY_WEBVIEW_URL = "intent.key.asus.webview.url";
    String KEY_POST_DATA = "intent.key.asus.post.data";

    String CREATE_ACCOUNT_URL = "https://account.teltario.com";
    String FORGET_PASSWORD_URL = "https://account.teltario.com/forgot.aspx";
    /**
     * Uses the system property teltario.integrate.url when it is set and the built-in address
     * otherwise. The value is fixed at interface initialisation, so setting the property later has
     * no effect. AccountIntegrateActivity loads this address into IntegrateAccountDialog.
     */
    String ACCOUNT_INTEGRATE_URL = System.getProperty("teltario.integrate.url", "https://account.teltario.com/account_integrate.aspx");
    String CANNOT_LOGIN_URL = "https://service.asuswebstorage.com/recovery/";

    String CREATE_AWS_ACCOUNT_URL = "https://www.asuswebstorage.com/navigate/reg";
    String CREATE_ACCOUNT_POST_DATA = "AppID=YOUR_APP_ID";

    int ADD_ACCOUNT = 0;
    int GET_TOKEN = 1;

    String AOLINK = "AOLink";
    /*
     * Intent Key
     */
    String KEY_ACCOUNT_LIST = "com.teltario.account.list";
    /*
     * Intent Action
     */
    String INENT_ACTION_ADD_ASUS = "com.teltario.accounts.addasus";
    String INENT_ACTION_ADD_WEBSTORAGE = "com.teltario.accounts.addwebstorage";
    String INENT_ACTION_ADD_SKYDRIVER = "com.teltario.accounts.addsd";
    String INENT_ACTION_ADD_DROPBOX = "com.teltario.accounts.adddbx";
    String INENT_ACTION_ADD_BAIDU = "com.teltario.accounts.addbd";
    String INENT_ACTION_ADD_AUCLOUD = "com.teltario.accounts.addau";
    String INENT_ACTION_ADD_YANDEX = "com.teltario.accounts.addyd";

    String INENT_ACTION_ERROR_ASUS = "com.teltario.account.error.asus";
    String INENT_ACTION_ERROR_DROPBOX = "com.teltario.account.error.dropbox";
    String INENT_ACTION_ERROR_SKYDRIVE = "com.teltario.account.error.skydrive";

    /*
     * Preference
     */
    String KEY_REMEMBER_ME = "com.teltario.account.rememberaccount";
    /**
     * null is not a constant expression, so this field is not inlined into callers; every reader
     * gets null.
     */
    String REMEMBER_ACCOUNT = null;

    String REMOVE_ACCOUNT = "remove account";

    /*
     * Login Server Response Code
     */
    //0 = success
    int SERVER_STATUS_SUCCESS = 0;
    //1 = user authentication failed
    int SERVER_STATUS_AUTH_FAILED = 1;
    //2 = invalid servcice ID
    int SERVER_STATUS_INVALID_SERVICE_ID = 2;
    //3 = no device exist
    int SERVER_STATUS_NO_DEVICE_EXIT = 3;
    //4 = no right
    int SERVER_STATUS_NO_RIGHT = 4;
    //5 = no user exist
    int SERVER_STATUS_NO_USER_EXIST = 5;
    //6 = service error
    int SERVER_STATUS_SERVICE_ERROR = 6;
    //7 = invalid input XML
    int SERVER_STATUS_INVALID_XML = 7;
    //10 = server unsupport client's area
    int SERVER_STATUS_UNSUPPORTED_AREA = 10;

    /*
     * Client's status code
     */
    int CLIENT_STATUS_NO_USERNAME = 11;
    /**
     * The server codes above use the same numbers as the string codes in AAEConstData, where they
     * are compared as text. Client codes start at 11, above the highest server code of 10, so one
     * int can carry either kind without the two sets overlapping.
     */
    int CLIENT_STATUS_NO_PASSWORD = 12;

    /*
     * Login state
     */
    int INTEGRATEDAAEAWS = 1;
    /**
     * The login states are the distinct values 1 through 6, from INTEGRATEDAAEAWS to
     * INTEGRATEDAWSFAIL, and none of them is 0.
     */
    int AAEAWS = 2;
    int AAE = 3;
    int AWS = 4;
    int LOGINFAIL = 5;
    int INTEGRATEDAWSFAIL = 6;
    String PREF_AAE_AWS_STATUS = "pref.asus.account.status";

    /*
     * AWS register response tag
     */
    String RESPONSE_REGIST_RESULT = "RegistResult";
    String RESPONSE_REGIST_RETURNDATA_KEY = "RegistReturn";
}
