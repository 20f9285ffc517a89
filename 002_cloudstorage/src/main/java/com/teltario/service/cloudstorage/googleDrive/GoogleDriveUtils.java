/*
 * Shared keys and codes for the exchange between the Drive authorization activity and its service:
 * the strings name Bundle entries, the 100x values are Message.what codes, and the last two are
 * result values carried under AUTH_RESULT.
 */
package com.teltario.service.cloudstorage.googleDrive;

public class GoogleDriveUtils {
    
    public final static String AUTH_INTENT = "auth_intent";
    
    public final static String TASK_ID = "task_id";
    
    public final static String MESSENGER = "messenger";
    
    public final static String ACCOUNT_NAME = "account_name";
    
    public final static String AUTH_RESULT = "auth_result";
    
    public final static int AUTH_RESPONSE_MESSENGER = 1001;
    
    public final static int AUTH_RESPONSE_RESULT = 1002;
    
    public final static int AUTH_RESPONSE_ACTIVITY_DESTROY = 1003;
    
    public final static int AUTH_RESPONSE_HAS_AUTH = 1004;
    
    public final static int AUTH_REQUEST_START_INTENT = 1005;
    
    public final static int AUTH_RESULT_OK = 1;
    
    public final static int AUTH_RESULT_REFUSE = 2;

}
