/*
 * Holds the values its subclasses and same-package classes need to build requests and read
 * replies. These are the base URL, the request timeout, the cookie and permission values, and the
 * XML element names, attribute names and status strings that response parsers compare against.
 * AEE_RELAYSERVER_URL is taken from the system property teltario.aae.url when the class
 * initialises, falling back to the built-in address. AAEGetServiceArea, for example, posts to that
 * URL and parses replies with the getservicearea, status, servicearea and time names.
 */
package com.teltario.service.asuscloud.client;

public class AAEConstData {

    protected static final String ENCODE_UTF8 = "UTF-8";
    protected static final int HTTP_REQUEST_TIMEOUT_MS = 60000;                     /*timeout: 60 sec*/

    /* AEE_APPID is issued by the service provider */
    protected static final String AEE_RELAYSERVER_URL = System.getProperty("teltario.aae.url", "https://aae-spweb.asuscloud.com");
    protected static final String AEE_APPID_ANDROID = "YOUR_APP_ID";

    protected static final String AEE_SERVICE_TYPE_FILE_ACCESS = "0001";
    protected static final String AEE_SERVICE_TYPE_MEDIA_STREAMING = "0002";
    protected static final String AEE_SERVICE_TYPE_REMOTE_CONTROL = "0003";

    /* set cookie, need set each API */
    protected static final String AEE_COOKIE = "ONE_VER=1_0; path=/; sid=0001";

    /* default is public(0). if not public, set (1) */
    protected static final String AEE_SERVICE_PERMISSION_PUBLIC = "0";
    protected static final String AEE_SERVICE_PERMISSION_PRIVATE = "1";

    /******** AAE AST login ResponseXML Tag   *********/
    protected static String RESPONSE_ELEMENT_TAG_GETSERVICEAREA = "getservicearea";
    /**
     * These fields and all those below lack final, so they are not compile-time constants and are
     * read at run time. Reassigning one from a subclass or the package changes it for every
     * reader.
     */
    protected static String RESPONSE_ELEMENT_TAG_LOGIN = "login";
    protected static String RESPONSE_ELEMENT_TAG_UPDATEPROFILE = "updateprofile";
    protected static String RESPONSE_ELEMENT_TAG_LISTPROFILE = "listprofile";
    protected static String RESPONSE_ELEMENT_TAG_PROFILE = "profile";

    protected static String RESPONSE_ELEMENT_TAG_LOGOUT = "logout";
    protected static String RESPONSE_ELEMENT_TAG_UNREGISTER = "unregister";

    /**
     * AAEGetServiceArea compares status, servicearea and time with equalsIgnoreCase, so letter
     * case in the response does not matter for those three names.
     */
    protected static String RESPONSE_ATTRIBUTE_TAG_STATUS = "status";
    protected static String RESPONSE_ATTRIBUTE_TAG_SERVICEAREA = "servicearea";
    protected static String RESPONSE_ATTRIBUTE_TAG_TIME = "time";
    protected static String RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL = "usersvclevel";

    protected static String RESPONSE_ATTRIBUTE_TAG_UCSID = "cusid";
    protected static String RESPONSE_ATTRIBUTE_TAG_USERTICKET = "userticket";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICEID = "deviceid";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICETICKET = "deviceticket";
    protected static String RESPONSE_ATTRIBUTE_TAG_RELAYINFO = "relayinfo";
    protected static String RESPONSE_ATTRIBUTE_TAG_RELAYIP = "relayip";
    protected static String RESPONSE_ATTRIBUTE_TAG_STUNINFO = "stuninfo";
    protected static String RESPONSE_ATTRIBUTE_TAG_TURNINFO = "turninfo";

    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESTATUS = "devicestatus";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESNAME = "devicename";
    protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESERVICE = "deviceservice";
    protected static String RESPONSE_ATTRIBUTE_TAG_SSOFLAG = "ssoflag";

    /******** Service Server Status   *********/
    //0 = success
    protected static String SERVER_STATUS_SUCCESS = "0";
    //1 = user authentication failed
    protected static String SERVER_STATUS_AUTH_FAILED = "1";
    //2 = invalid servcice ID
    protected static String SERVER_STATUS_INVALID_SERVICE_ID = "2";
    //3 = no device exist
    protected static String SERVER_STATUS_NO_DEVICE_EXIT = "3";
    //4 = no right
    protected static String SERVER_STATUS_NO_RIGHT = "4";
    //5 = no user exist
    protected static String SERVER_STATUS_NO_USER_EXIST = "5";
    //6 = service error
    protected static String SERVER_STATUS_SERVICE_ERROR = "6";
    //7 = invalid input XML
    protected static String SERVER_STATUS_INVALID_XML = "7";
    //10 = server unsupport client's area
    protected static String SERVER_STATUS_UNSUPPORTED_AREA = "10";

    /**
     * The SSO flag values are strings, like the status codes above, so they are compared as text
     * rather than as numbers.
     */
    protected static String SSOFLAG_ASUS = "0";
    protected static String SSOFLAG_AWS = "1";

    /******** AWS Registration   *********/
    protected static String RESPONSE_REGIST_TAG_WSRESULT = "WSResult";
    protected static String RESPONSE_REGIST_TAG_RESULTCODE = "ResultCode";
    protected static String RESPONSE_REGIST_TAG_RESULTDESC = "ResultDesc";
    protected static String RESPONSE_REGIST_TAG_RETURNDATATYPE = "ReturnDataType";
    protected static String RESPONSE_REGIST_TAG_RETURNDATA = "ReturnData";
}
