/*
 * Serves app requests for cloud media on the owning task's looper thread. A request method copies
 * the request into fields, picks a follow-up mode in mDiffCmd and asks the account helper for a
 * token. The helper's callback runs doInvokeAccountManagerFinished and then doGetTokenFinished,
 * which sends the matching command to the remote storage service. The service's replies come back
 * as further messages; the doResponse methods store their results through DataProviderHelper and
 * answer the app with sendResponseMessage or sendListResponsMessage. Each request relies on fields
 * set by the step before it, and the static counters refreshTokenIndex and endFlagCount are shared
 * by every instance.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.database.DBAutoTester;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.DebugModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResultModel;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataProviderHandler extends Handler {
    
    private String LOG_TAG = "DataProviderHandler";
    /**
     * Owning task: its HandlerThread supplies this handler's looper, and destroy() hands teardown
     * to it once a reply has been sent with tag true.
     */
    private DataProviderTask mProviderTask;
    /**
     * Every outgoing message, both cloud commands and app replies, is sent through this messenger;
     * while it is null, sends are skipped and only logged.
     */
    private Messenger mRemoteStorageServiceMessenger = null;
    /**
     * Set by setAppMessenger. It becomes replyTo on single-app replies and is registered under
     * mCmdTag for list replies.
     */
    private Messenger mAppMessenger = null;
    /**
     * Put as replyTo on every command sent by SendMsgToCFS, so the storage service has a messenger
     * to address its response to.
     */
    private Messenger mDataProviderMessenger = null;
    /**
     * Taken from the request model, then overwritten with the "authtoken" string from the account
     * callback; case 7 of doGetTokenFinished casts it back to String.
     */
    private Object mToken = null; 
    /**
     * Derived from account type and token type by getNeededCloudType, and -1 until the first
     * request. Types 2, 6 and 8 take their own branches in token matching, device IDs, error
     * handling and album fetching.
     */
    private int mCloudType = -1;
    private String mAccountName = null;
    private String mAccountType = null;
    private String mAuthTokenType = null;
    /**
     * Refresh flag from the callback bundle. The refresh branches run only when it equals "false"
     * ignoring case; null is stored as "" so those checks never see null.
     */
    private String mkeyRefreshToken = "";
    /**
     * Sent as the argument of the device-list command in doGetTokenFinished case 3.
     */
    private String mIsShowDialog ="1";
    /**
     * Copied into every sendResponseMessage reply. It stays -1 until an autosync query or set runs
     * on this instance.
     */
    private int mAutosyncState = -1;
    /**
     * Used both as the preference file name and as the int key inside that file.
     */
    private final String AUTO_SYNC_STATE_PERF = "auto sync state perference";
    /**
     * Preference file for the cloud-8 token that doGetTokenFinished writes under "MyAUToken".
     */
    private final String AUTO_SYNC_TOKEN_PERF = "auto sync token perference";
    
    //for response
    private int fileIndex = 0 ;
    /**
     * Static, so all handlers share it. A token refresh is tried only while it is below 1.
     * setAppMessenger resets it to 0, each 10002 request adds 1, and each error-2 handling adds 1.
     * Example: reset to 0, first error 2 with flag "false" refreshes and it becomes 1; a second
     * error 2 gets an error reply.
     */
    private static int refreshTokenIndex = 0 ;
    /**
     * Static number of end pages still awaited before the list reply goes out. It is 1 by default,
     * set to albums + 1 by doResponseGetAlbumList, lowered on each end page, and reset to 1 by
     * sendListResponsMessage.
     */
    public static int endFlagCount = 1; 
    /**
     * Holds the files of one search page; doResponseSearch clears it at the start of each page.
     */
    private List<MsgObj.FileObj> mReceivedFileList = new ArrayList<MsgObj.FileObj>();
    /**
     * Collects FileModels changed by a response until WriteFileInfoToDb stores them; every caller
     * clears it after the write.
     */
    private List<FileModel> mBatchFileModelsList = new ArrayList<FileModel>();
    private List<FileModel>  mNeedGetFileModels = new ArrayList<FileModel>();
    /**
     * Files targeted by the thumbnail, URI or file-size request. It is also the only list
     * GetFileObjFromList searches when matching a response to a row.
     */
    private List<FileModel> mMediaFileIds = new ArrayList<FileModel>();
    /**
     * Derived from the command type. It is stored on account, folder and file models for every
     * cloud type except 8, whose files get a per-file value.
     */
    private int mMimeType = -1; 
    
    //if rebind service failed, we need to define this value to avoid dead circulation
    private final int REBIND_SERVICE_TIMES = 3;
    /**
     * Counts rebind attempts on this instance; reBindAsusAccount stops trying once it reaches
     * REBIND_SERVICE_TIMES (3).
     */
    private int mRebindServiceTime = 0;
    
    //user request info service need to do
    private int mCmdType = -1 ; 
    /**
     * Selects what doGetTokenFinished does once a token arrives: 0 album list plus all-media
     * search, 1 search, 2 thumbnails, 3 device list, 4 URIs, 5 raw-file copy, 6 file size, 7
     * return the token.
     */
    private int mDiffCmd = -1;
    
    //for home cloud
    private String mHCDeviceID = "";

    //result
    private int mResultcode = 0;
    /**
     * Error code from the service, or 8001/8002 from ProcessReturnValue. The reply text is looked
     * up with it in ResultModel.sHashMapResult.
     */
    private int mErrMsg = 0;
    
    /**
     * Set by isFirstTimeFetch when a search request arrives; it picks insert-from-first-fetch or
     * update for folders and files.
     */
    private boolean isFirstTime = false;
    /**
     * True only during a 10006 login, so the token callback replies with login details instead of
     * sending a cloud command.
     */
    private boolean mLogin = false; 
    private ContentResolver contenResolver = null;
    private Context mContext = null;
    
    //class to handle all apis of account  
    private AsusAccountHelper mAsusAccountHelper;
    
    /**
     * Request parcel read from the incoming message; its fields are copied into the m* fields at
     * once.
     */
    private RequestModel mRequestModel;
    /**
     * Built fresh before each reply and filled in by the send methods; sendListResponsMessage
     * treats null as nothing to send.
     */
    private ResponseModel mResponseModel;
    
    /**
     * Files for the raw-file copy, filled from the request's IDs by getFileCloudInfoList.
     */
    private List<FileModel> mFileIdList = new ArrayList<FileModel>();
    private String mDownLoadPath = "";
    private String mAppName = "";
    
    /**
     * Key "what*cloudType*accountName", for example "10001*8*acct". DataProviderManager uses it to
     * group requesters of the same fetch so one list reply reaches all of them.
     */
    private String mCmdTag = "";
    /**
     * True when addCmdTag reports the tag already present; this handler then destroys its task
     * instead of issuing the search.
     */
    private boolean isBusy = false;

    private long tmBegin = 0l;
    private long tmEnd = 0l;
    
    /**
     * Must run before any request, because it creates the account helper that every token and
     * login call uses. It also resets the shared static refresh counter for all instances.
     */
    public void setAppMessenger(Messenger rptAppMessenger,Messenger dataProviderMessenger){
        mAppMessenger = rptAppMessenger;
        mDataProviderMessenger = dataProviderMessenger; 
        mAsusAccountHelper = new MyAsusAccountHelper(mContext);
        refreshTokenIndex = 0;
    }
    
    /**
     * Binds the handler to the task's HandlerThread looper, so messages are handled one at a time
     * on that thread and the shared fields need no locking within this instance.
     */
    public DataProviderHandler(Messenger remotStorageServiceMessenger , ContentResolver crv , Context ct , DataProviderTask task){
        super(task.getHandlerThread().getLooper());
        mRemoteStorageServiceMessenger = remotStorageServiceMessenger;
        contenResolver = crv;
        mContext = ct;
        mProviderTask = task;
    }
    
    @Override
    public void handleMessage(Message msg) {
        Log.d(LOG_TAG , "handleMessage " +msg.what + " " + DebugModel.sHashMapMsg.get(msg.what));
        
        // Waits up to 5 seconds for the account service to connect before each message. After a
        // timeout or interrupt it goes on anyway, and later calls then see a null service and try
        // a rebind.
        try{
            AsusAccountHelper.mServiceCDownLatch.await 
                (5 , TimeUnit.SECONDS);
        }catch(InterruptedException e){
            Log.d(LOG_TAG ,"AsusAccountHelper.mServiceCDownLatch.await InterruptedException:" +e.getMessage());
            e.printStackTrace();
        }
        
        // Codes below 1000 are routed to the doResponse methods; codes 10001 and above go to the
        // request methods; 11001 runs the database self-test.
        switch (msg.what) {
        // 101 is accepted and ignored.
        case 101:
            break;
        case 103:
            destroy();
            break;
        case 104:
            doResponseSearch(msg);
            break;
        case 106:
            doResponseGetAucloudFileSize(msg);
            break;
        case 107:
            doResposeGetThumbnail(msg);
            break;
        case 109:
            doResponseDownLoadRawFiles(msg);
            break;
        // Records the end time, then handles the message as a search page, like 104.
        case 119:
            tmEnd = Calendar.getInstance().getTimeInMillis();
            doResponseSearch(msg);
            break;
        case 120:
            doResponseGetDeviceList(msg);
            break;
        case 126:   
            doResponseGetUri(msg);
            break;
        case 129:
            doResponseGetAlbumList(msg);
            break;
        case 10001:        
        case 10002:
        case 10003:
        case 10007:
            doAPPRequestInfo(msg);
            break;
        case 10005:  
        case 10006:
            doRequestLogin(msg);
            break;
        case 10008:
        case 10009:
        case 10010:
        case 10014:   
            doRequestDownLoadMediaViaFileID(msg);
            break;
        case 10011:
        case 10012:
        case 10013:
            doRequestDownLoadMediaViaFolderID(msg);
            break;
        case 10015:
            doRequestDownLoadRawFileViaFileID(msg);
            break;
        case 10016: 
            doRequestGetAucloudFileSize(msg);
            break;
        case 10017:
            doRequestAutosyncState(msg);
            break;
        case 10018:
            doRequestGetToken(msg);
            break;
        case 11001:
            // Runs the database self-test; any exception is printed and the handler carries on.
            try{
                DBAutoTester dbtester = new DBAutoTester(mContext);
                dbtester.test();
            }catch(Exception e){
                e.printStackTrace();
            }
            break;
        default:
            super.handleMessage(msg);
            break;
        }
        
    }
    
    /**
     * Every reply sent with tag true ends here, tearing down the task that owns this handler.
     */
    private void destroy(){
        if(mProviderTask != null){
            Log.d(LOG_TAG, "Task destroy...");
            mProviderTask.destroy();
        }
    }
    
    /////////////////for AsusAccount API////////////////////
    class MyAsusAccountHelper extends AsusAccountHelper{
        
        public MyAsusAccountHelper(Context context) {
            super(context);
        }

        /**
         * Routes every token-action result from the account helper into
         * doInvokeAccountManagerFinished, which continues the request held in this instance's
         * fields.
         */
        @Override
        protected void HandleTokenRequest(Bundle bnd) {
            
            doInvokeAccountManagerFinished(bnd);
        }
    }
    
    
    /**
     * Handles the callback bundle. For "token_action_get", a null result counts as success: login
     * mode replies with account details; otherwise cloud 2 must match the requested account name
     * ignoring case (else 801), and every other cloud goes on to doGetTokenFinished. A cancel
     * result replies 803, and "token_action_is_login" replies with the boolean as 1 or 0.
     */
    private void doInvokeAccountManagerFinished(Bundle bnd){

        String command = bnd.getString("TOKEN_ACTION_COMMAND");
        String result = bnd.getString("KEY_TOKEN_ACTION_RESULT");
        String accountName = bnd.getString("authAccount");
        mkeyRefreshToken = bnd.getString("key_fresh_token");    
        if (mkeyRefreshToken == null)
        {
        	mkeyRefreshToken ="";
        }
        
        // Command strings are compared ignoring case; any command other than the two handled here
        // produces no reply.
        if ("token_action_get".equalsIgnoreCase(command)) {
            if (result == null) {
                
                // mLogin is true only after doRequestLogin's 10006 branch, so a token here
                // completes a login rather than a data request.
                if(mLogin){
                    
                    Log.d(LOG_TAG, "login success...");
                    mResultcode = 1;
                    mResponseModel = new ResponseModel();
                    mResponseModel.accountType = mAccountType;
                    mResponseModel.authTokenType = mAuthTokenType;
                    mResponseModel.accountName = accountName;
                    
                    sendResponseMessage(true);
                }else{
                    // End time for the token step; request methods set tmBegin when they start.
                    tmEnd = Calendar.getInstance().getTimeInMillis();                    
                    if(mCloudType == 2)
                    {
                        // A null returned name or a different one leaves cloud 2 without a token,
                        // and the reply carries 801 instead.
                        if (accountName != null && accountName.equalsIgnoreCase(mAccountName)) {
                            doGetTokenFinished(bnd);
                        } else {
                            Log.d(LOG_TAG, "account name is not matching: "+ accountName +"(login)"+"  "
                                    + mAccountName + "(needed)");

                            mResponseModel = new ResponseModel();    

                            mResultcode = 801;

                            sendResponseMessage(true);
                        }                                               
                    }
                    else
                        doGetTokenFinished(bnd);                                     
                } 
                
            } else if (result.equalsIgnoreCase("token_action_result_cancel")) {
                Log.d(LOG_TAG, "login canceled");
                mResultcode = 803;               
                
                mResponseModel = new ResponseModel();
                
                sendResponseMessage(true);
            }
            
        } else if ("token_action_is_login".equalsIgnoreCase(command)) {
            
            boolean isLogin = bnd.getBoolean("token_action_is_login");
            mResponseModel = new ResponseModel();
            mResponseModel.isLogin = isLogin ? 1 : 0;
            
            sendResponseMessage(true);
            
        }
    }
    
    /**
     * Stores the token and, for cloud 8, persists it, then carries out the mode in mDiffCmd. Modes
     * 0 and 1 first claim mCmdTag, so a second identical request only adds its messenger and does
     * not start another fetch.
     */
    private void doGetTokenFinished(Bundle data){
        Message message = null ;
        MsgObj msgObj = null ;
        int mediaType = 0;
        mToken = data.getString("authtoken");
        
        if (mCloudType == 8)
        {
             // Mode 0 is Context.MODE_PRIVATE.
             SharedPreferences mPrefs = mContext.getSharedPreferences(AUTO_SYNC_TOKEN_PERF , 0 );
             SharedPreferences.Editor prefsEditor = mPrefs.edit();
             Gson gson = new Gson();
             // Gson writes the token as a quoted JSON string, so a reader of "MyAUToken" has to
             // parse it with Gson to get the raw value.
             String json = gson.toJson(mToken);
             prefsEditor.putString("MyAUToken",json);
             prefsEditor.commit();
        }
        
        switch(mDiffCmd)
        {
        case 0: //request all photo
            
            isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
            
            if(isBusy){
                Log.d(LOG_TAG ,"hashmap has cmdtag,destroy..." );
                this.destroy();
            }else{

                if (mCloudType == 8)
                {
                    // Album-list command goes out first, then the all-media search. The album
                    // response later raises endFlagCount, so the list reply waits for every
                    // album's end page plus the search's own.
                    Message msg_au = Message.obtain(null , 29);
                    MsgObj.StorageObj storageObj_au = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);                
                    MsgObj msgObj_au =AuCloudMsgObjHelper.createGetAllAlbumMsgObj(storageObj_au);
                    SendMsgToCFS(msg_au ,msgObj_au); 

                    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);
                    if(mCloudType == 6)
                    {
                        storageObj.setDeviceId(mHCDeviceID);
                    }
                    
                    message = Message.obtain(null , 24);
                    // The media type passed to the search is derived from the command type saved
                    // at request time.
                    mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
                    msgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);                   
                    
                    tmBegin = Calendar.getInstance().getTimeInMillis();
                    SendMsgToCFS(message , msgObj); 
                }
            }
            break;
        case 1: //request for search
            {
                Log.d(LOG_TAG ,"excute SEARCH command...");
                
                isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
                
                if(isBusy){
                    Log.d(LOG_TAG ,"hashmap has cmdtag,destroy..." );
                    this.destroy();
                }else{
                    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);
                    
                    if(mCloudType == 6)
                    {
                        storageObj.setDeviceId(mHCDeviceID);
                    }
                    
                    message = Message.obtain(null , 24);
                    mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
                    msgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);                   
                    
                    tmBegin = Calendar.getInstance().getTimeInMillis();
                    SendMsgToCFS(message , msgObj);                 
                }
            }
            break;
        case 2: //request for download thumbnails
        {
            // Requests thumbnails for every file in mMediaFileIds in one command;
            // doResposeGetThumbnail counts the per-file replies.
            Log.d(LOG_TAG ,"excute DWONLOAD command...");             
            GetThumbnailMsg(mMediaFileIds);                 
        }
       
        break;
        case 3: //request for getdevicelist
        {
            Log.d(LOG_TAG ,"excute GETDEVICELIST command...");  
            message = Message.obtain(null , 21);
            MsgObj.StorageObj sObj = 
                    new MsgObj.StorageObj(mCloudType,mAccountName,mToken); 

            msgObj = new MsgObj(sObj);                
            // The dialog flag travels as the MsgObj argument of the device-list command.
            msgObj.setArgument(mIsShowDialog);        
            SendMsgToCFS(message, msgObj);
            
        }
        break;
        
        case 4: //request for get uri
        {
            Log.d(LOG_TAG ,"excute GETURI command...");  
            GetUriMsg(mMediaFileIds);
        }
        break;
        case 5: //request for download raw file
        {
            Log.d(LOG_TAG ,"excute DOWNLOADRAWFILE command..."); 
            GetRawFileMsg();
        }
        break;
        case 6: //request for get file size
        {
            Log.d(LOG_TAG, "excute GETFILESIZE command...");
            getFileSize();
        }
        break;
        // Replies with the token itself: result -1 when the callback held no "authtoken", 1
        // otherwise.
        case 7: //request for get token
            Log.d(LOG_TAG, "excute GETTOKEN command..."); 
            mResponseModel = new ResponseModel();
            mResponseModel.token = (String)mToken;
            if(mToken == null )
            {
                mResultcode = -1;
            }else{
                mResultcode = 1;  
            }          
            sendResponseMessage(true);
            break;
        default:
            break;
        }
    }
   
    /**
     * Asks the manager to bind the account service again and waits up to 1 second for it. Once
     * three attempts have been made on this instance it does nothing, and callers go on with
     * whatever service state exists.
     */
    private void reBindAsusAccount(){
        if(mRebindServiceTime < REBIND_SERVICE_TIMES)
        {
            CloudStorageService.mDataProviderManager.onBindService();
            Log.d(LOG_TAG,"AsusAccount may be killed, so we bind it another once");
            
            try{               
                AsusAccountHelper.mServiceCDownLatch.await(1, TimeUnit.SECONDS);

            }catch(InterruptedException e){
                Log.d(LOG_TAG ,"AsusAccountHelper.mServiceCDownLatch.await InterruptedException:" 
                        +e.getMessage());
                e.printStackTrace();
            }
            
            mRebindServiceTime ++;
        } 
    }
    
    /**
     * 10005 asks whether the account is logged in and 10006 starts a login. A helper return of 1
     * on login means the result comes later through HandleTokenRequest, where mLogin makes it a
     * login reply.
     */
    private void doRequestLogin(Message msg)
    {
        mCmdType = msg.what;
        mRequestModel = getRequestModel(msg);
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        mLogin = false;
        
        switch (mCmdType) {
        case 10005:    
            if(AsusAccountHelper.mService==null)
            {
                reBindAsusAccount();
            }               
            int isLogin = mAsusAccountHelper.isLogin(mAccountType);
            // isLogin values 1 and 0 are answers and are replied with result 1; any other value is
            // an error code handed to ProcessReturnValue (2 → 8001, 3 → 8002).
            if(isLogin == 1 ||
                    isLogin == 0)
            {
                mResultcode = 1;
                mResponseModel = new ResponseModel();
                mResponseModel.isLogin = isLogin;            
                sendResponseMessage(true);
            }
            else
            {
              ProcessReturnValue(isLogin);
            }
            
            break;
        case 10006:
            if(AsusAccountHelper.mService==null)
            {
                reBindAsusAccount();
            }
            mLogin = true;
            int login = mAsusAccountHelper.login(mAccountType, mAuthTokenType);
            // Only a non-1 return replies now; on 1 the task stays alive until the callback
            // arrives.
            if(login != 1){
                ProcessReturnValue(login);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Shared entry for search-type requests 10001, 10002, 10003 and 10007. It records the request,
     * checks whether this account and mime type were fetched before, chooses the follow-up mode,
     * builds the command tag and asks for a token.
     */
    private void doAPPRequestInfo(Message msg)
    {       
        mCmdType = msg.what;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mRequestModel = getRequestModel(msg);      
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mAccountName = mRequestModel.accountName;
        mHCDeviceID = mRequestModel.deviceID; 
        mLogin = false; //not login       

        // A 10002 uses up the shared refresh budget. With the counter at 0 after setAppMessenger
        // it becomes 1, so an error 2 on this fetch replies with the error instead of refreshing.
        if(msg.what == 10002 ){
            refreshTokenIndex ++;
        }

        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        
        AccountModel accountModel = new AccountModel();
        accountModel.AccountName = mAccountName;
        accountModel.UserId = mAccountName;
        accountModel.CloudType = mCloudType;
        accountModel.MimeType = mMimeType;
        // Decided before any page arrives; every page of this fetch then uses either the
        // first-fetch insert or the paged update.
        isFirstTime = DataProviderHelper.isFirstTimeFetch(contenResolver, accountModel); 
        // 10007 gets the device list, cloud 8 with 10002 gets albums plus all media, and
        // everything else is a plain search.
        if(msg.what == 10007){        
            mDiffCmd = 3;
        }
        else if ((mCloudType == 8) && 
            (msg.what == 10002))
        {
            mDiffCmd = 0;
        }        
        else{            
            mDiffCmd = 1; 
        }
        tmBegin = Calendar.getInstance().getTimeInMillis();
        
        // Example: what 10001, cloud 8, account "acct" gives "10001*8*acct".
        mCmdTag = msg.what  + "*" + mCloudType + "*" + mAccountName;
        
        InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        
    }
    
    /**
     * Raw-file copy request, mode 5. It resolves the requested IDs to cloud info now and keeps the
     * download path and package name for GetRawFileMsg. If the resolved list is empty,
     * GetRawFileMsg later sends nothing.
     */
    private void doRequestDownLoadRawFileViaFileID(Message msg)
    {
        mRequestModel = getRequestModel(msg);        
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        mLogin = false; //not login 
        Log.d(LOG_TAG, "AccountName:" + mAccountName);

            mDiffCmd = 5;
            mFileIdList = DataProviderHelper.getFileCloudInfoList(contenResolver, mRequestModel.fileIdList);
            mDownLoadPath = mRequestModel.downloadPath; 
            mAppName = mRequestModel.packageName; 

            
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        
    }
    
    /**
     * 10014 requests source URIs (mode 4) for the files getFilesToDownloadSourceUri returns. The
     * other codes request thumbnails (mode 2) for the files filterDownloadThumbnails keeps. With
     * nothing to fetch it replies 5 and destroys the task without asking for a token.
     */
    private void doRequestDownLoadMediaViaFileID(Message msg){
        mRequestModel = getRequestModel(msg);        
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        mLogin = false; //not login 
        Log.d(LOG_TAG, "AccountName:" + mAccountName);
        if (10014 == msg.what)
        {
            mDiffCmd = 4;
        }
        else
        {
            mDiffCmd = 2;
        }
        
        if( 10014 == msg.what)
        {
            mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, mRequestModel.fileIdList);
        }
        else
        {
            mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, mRequestModel.fileIdList);
        }
        
        Log.d(LOG_TAG, "doDownLoadMediaViaFileID files size " + mRequestModel.fileIdList.size());
        
        if (mMediaFileIds == null || mMediaFileIds.size() == 0) {
            
                mResponseModel = new ResponseModel();
                mResultcode = 5;
                sendResponseMessage(true);
            
            
        } else {
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }
    
    }
   
    /**
     * File-size request, mode 6. The token is not read from the request here; it comes only from
     * the account callback.
     */
    private void doRequestGetAucloudFileSize(Message msg)
    {
        mRequestModel = getRequestModel(msg);        
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        mLogin = false; //not login 
        
        mDiffCmd = 6;
        mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, 
                mRequestModel.fileIdList);
       
        
        if (mMediaFileIds == null || mMediaFileIds.size() == 0) {
            
                mResponseModel = new ResponseModel();
                mResultcode = 5;
                sendResponseMessage(true);
            
            
        } else {
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }
    }
    
    /**
     * Handled only for cloud 8; any other cloud gets no reply. A request value of 0 reads the
     * stored state, and any other value n stores n − 1. Example: 2 stores 1 and starts the daily
     * timer, 1 stores 0 and stops it. The reply carries result 5 with mAutosyncState.
     */
    private void doRequestAutosyncState(Message msg)
    {
        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType , mAuthTokenType);
        int autosync_request = mRequestModel.autosyncState;          
        
        if (mCloudType == 8)
        {
            // 0 queries the state, other values set (value - 1)
            if (autosync_request == 0)
            {
                 mAutosyncState = getAutoSyncState();
            }
            else
            {
                 setAutoSyncState(autosync_request-1);
            }
             
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        }
    }
    
    /**
     * Mode 7: asks for a token and returns it to the app through doGetTokenFinished.
     */
    private void doRequestGetToken(Message msg)
    {
        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mDiffCmd = 7;
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);

    }
    
    /**
     * Saves the state synchronously with commit, then starts the daily alarm only for state 1; any
     * other value cancels it.
     */
    private void setAutoSyncState(int state)
    {
        mAutosyncState = state;
        SharedPreferences sharedPref = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(AUTO_SYNC_STATE_PERF, state);
        editor.commit();
        
        if (state == 1 )
        {
            setTimer(mContext);
        }
        else
        {
            stopTimer(mContext);
        }
    }
    /**
     * Schedules a repeating RTC broadcast to AUAutoSyncReceiver every 86,400,000 ms, first at
     * 01:00 of the current day. RTC does not wake the device, and a first time already past makes
     * the alarm fire soon after it is set.
     */
    public void setTimer(Context context) {
        Log.d("Dave", "start auto sync timer");
        Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
        // Request code 0 and a plain component intent are reused in stopTimer, so the two
        // PendingIntents match and cancel removes this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; seconds and milliseconds keep the current clock values.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() , 24 * 60 * 60 *1000L, pendingIntent);
    }
    
    /**
     * Builds an intent equal to the one in setTimer, so AlarmManager.cancel finds and removes the
     * scheduled alarm.
     */
    public void stopTimer(Context context) {
        Log.d("Dave", "stop auto sync timer");
        Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    private int getAutoSyncState()
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF , Context.MODE_PRIVATE);
        // Defaults to 0 when no state has been saved.
        int autosyncState = sharedPref.getInt(AUTO_SYNC_STATE_PERF, 0);
        return autosyncState;
        
    }
    
    /**
     * Thumbnail request for a folder, mode 2: filterDownloadThumbnails picks the folder's files by
     * cloud type and mime type. An empty result replies 5 right away.
     */
    private void doRequestDownLoadMediaViaFolderID(Message msg)
    {
        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mDiffCmd = 2;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mHCDeviceID = mRequestModel.deviceID;
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(
                mAccountType , mAuthTokenType);
        mLogin = false; //not login 
        Log.d(LOG_TAG, "AccountName:" + mAccountName);
        AccountModel accountModel = new AccountModel();
        accountModel.MimeType = mMimeType;
        accountModel.CloudType = mCloudType;       
        mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, 
                mRequestModel.folderID , accountModel); 
        Log.d(LOG_TAG, "doDownLoadMediaViaFolderID files size : " + (mMediaFileIds == null ? 0 : mMediaFileIds.size()));
        if(mMediaFileIds == null || mMediaFileIds.size() == 0)
        {
                mResponseModel = new ResponseModel();
                mResultcode = 5;                
                sendResponseMessage(true);
        }
        else
        {
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }
    }
    
    
    /**
     * Device-list response. On success it builds three lists kept in the same index order, one
     * entry per storage object. On -1 with error 2 it may refresh the token once; when
     * refreshAuthToken returns 1, no reply is sent and mDiffCmd still holds 3 for the callback.
     * Any other result replies 802.
     */
    private void doResponseGetDeviceList(Message msg){
        
        Bundle data = msg.getData();
        mResponseModel = new ResponseModel();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");                             
        // Narrowed to short before the checks; 1 and -1 keep their values.
        mResultcode = (short) msgObj.getResultCode(); 
        int len = 0 ;
        MsgObj.StorageObj[] storages = null;
        ArrayList<String>  tmpDeviceId = new ArrayList<String>();
        ArrayList<String>  tmpDeviceName = new ArrayList<String>();
        ArrayList<Integer>  tmpDeviceState = new ArrayList<Integer>();
        
        if(mResultcode == 1)
        {
            storages = msgObj.getStorageObjs();             
            if(storages != null){
                len = storages.length;
                for (int i = 0; i < len; i++) {
                    tmpDeviceId.add(storages[i].getDeviceId());
                    tmpDeviceName.add(storages[i].getStorageName());
                    tmpDeviceState.add(storages[i].getState());
                    }
            }   
            mResponseModel.deviceIDList = tmpDeviceId;
            mResponseModel.deviceNameList = tmpDeviceName;
            mResponseModel.deviceStateList = tmpDeviceState;
        
            sendResponseMessage(true);          
           
        }else if(mResultcode == -1){
            
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get device ids response ERROR:" + mErrMsg );  
            
            if(mErrMsg == 2)
            {
                // Refresh only while the shared counter is 0 and the callback flagged "false";
                // otherwise the error goes straight back to the app.
                if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                {                      
                    Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);                  
                    if(AsusAccountHelper.mService==null)
                    {
                        reBindAsusAccount();
                    }
                    int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                    
                    if(rToken != 1)
                    {
                        ProcessReturnValue(rToken);
                    } 
                }else{
                        mResponseModel = new ResponseModel();      
                        sendResponseMessage(true);
                }
                 refreshTokenIndex ++;
                 
            }else{
                mResponseModel = new ResponseModel();      
                sendResponseMessage(true);
            }
            
        }else{
            
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get Uri response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();      
            sendResponseMessage(true);
        }
    
    }
    
      /**
       * Replies and destroys only on 1 or -1; any other result sends nothing and leaves the task
       * alive.
       */
      private void doResponseDownLoadRawFiles(Message msg){
        
        Bundle data = msg.getData();
        mResponseModel = new ResponseModel();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");                             
        mResultcode = (short) msgObj.getResultCode(); 
        
        if(mResultcode == 1 || mResultcode == -1){
            sendResponseMessage(true);  
        }
    
    }
      
    /**
     * File-size response. On success the size is written to the matching row (what 106) and the
     * app gets result 5. Cloud 6 errors 6005, 5 and 206, and errors 4 and 5 for other clouds, also
     * end with 5. Error 2 may trigger one token refresh. The other error replies pass false, so
     * the task stays alive.
     */
    private void doResponseGetAucloudFileSize(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        mResultcode = (short) msgObj.getResultCode();
        
        if (mResultcode == 1) {
            
            MsgObj.FileObj fileObj = AuCloudMsgObjHelper.getGetFileInfoResponse(msgObj);
            fileObj.getFileSize(); 
            // Finds the row in mMediaFileIds by cloud ID; if none matches,
            // AddToBatchListForFileSize skips it and nothing is written.
            FileModel fModel = GetFileObjFromList(fileObj);
            
            AddToBatchListForFileSize(fModel, fileObj);
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();
            //send back to the app
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
            
        }else if(mResultcode == -1){
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "update file size response ERROR:" + mErrMsg);
         
            if (mCloudType == 6)
            {
                if ((mErrMsg == 6005)
                ||(mErrMsg == 5)
                ||(mErrMsg == 206))
                {
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop updating file size...");
                    mResponseModel = new ResponseModel();  
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }
            else
            {
                if ((mErrMsg == 4)
                ||(mErrMsg == 5))
                {
                    Log.d("cccc", "occur error:" + mErrMsg + "and stop updating file size......");
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and updating file size......");
                    mResponseModel = new ResponseModel();  
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }
            
            
            if(mErrMsg == 2)
            {
                if(mCloudType == 2)
                {
                    mResponseModel = new ResponseModel();      
                    sendResponseMessage(false);
                }else{                    
                    if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                    {                        
                        
                        Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);       
                        if(AsusAccountHelper.mService==null)
                        {
                            reBindAsusAccount();
                        }
                        int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                        
                        if(rToken != 1)
                        {
                            ProcessReturnValue(rToken);
                        }
                    }else{
                        mResponseModel = new ResponseModel();      
                        sendResponseMessage(false);
                    }    
                    refreshTokenIndex ++;
                }              
            }else{
                mResponseModel = new ResponseModel();      
                sendResponseMessage(false);
            }
        }else{
            
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "update file size response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();     
            sendResponseMessage(false);
        }
    }
    
    /**
     * Handles one page of search results, from either the plain search or an album. Each page's
     * parent folders and files go into the provider at once, and the list reply waits until
     * endFlagCount reaches 0. Example: default 1, so the first end page replies; after three
     * albums it is 4, so four end pages are needed.
     */
    private void doResponseSearch(Message msg){
        Log.d(LOG_TAG, "isFirstTimeFetch:" +String.valueOf(isFirstTime));
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        MsgObj.FileObj[] files ;
        int pageNum = msgObj.getPageNum();
        boolean isEnd = msgObj.getEndPage();
        
        Log.d(LOG_TAG, "isEnd:" +String.valueOf(isEnd));
        
        Log.d("CYQ", "*********************************");
        Log.d("CYQ", "PageNum:" +String.valueOf(pageNum) + "isEnd:" + String.valueOf(isEnd));
        
        
        // The buffer is per page; clearing it first keeps the last page's files from being written
        // twice.
        mReceivedFileList.clear();
        // Passing End lets updateFolders and updateFiles treat the last page differently from
        // middle pages.
        DataProviderHelper.PageFlag pageFlag = (isEnd) ? DataProviderHelper.PageFlag.End:DataProviderHelper.PageFlag.Updating; 
        
        Log.d(LOG_TAG, "pageFlag:" +pageFlag);

        mResultcode = msgObj.getResultCode();
        
        if(mResultcode == 1)
        {
    
            files = DataProviderCloudHelper.getSearchFileResponse(mCloudType,msgObj);   
            if(files != null)
            {
              
                for (MsgObj.FileObj fObj : files) {
                    Log.d("LC", fObj.getFileId());
                    Log.d("CYQ", "parentName:"+fObj.getParentName());
                
                    Log.d("CYQ", "parentId:"+fObj.getParentId());
                    
                    Log.d("CYQ", "parentLastmodifytime:"+fObj.getParentLastModified());
                    
                    Log.d("CYQ", "parentCreatetime:"+fObj.getParentCreateTime());

                    Log.d("CYQ", "sourceUri:"+fObj.getSourceUri());                    
                    
                    Log.d("CYQ", "thumbnail:"+fObj.getThumbnailUri());
                    
                }
                Log.d(LOG_TAG, "receive file num :" +String.valueOf(files.length));
                mReceivedFileList.addAll(Arrays.asList(files));                   
            }
            //receive last page
            if(isEnd)
            {
                endFlagCount --;
            }
            
            // First fetch inserts rows; later fetches update with the page flag. Only the
            // first-fetch path marks isFirstRequest on the reply model.
            if(isFirstTime)
            {
                
                List<MsgObj.FileObj> folderList = GetParentFolderList(mReceivedFileList ,mCloudType);  
                WriteFolderInfoToDb(folderList , isFirstTime,pageFlag);                     
                FileterFileTable(mReceivedFileList , isFirstTime,pageFlag);             
                mReceivedFileList.clear();
                
                mResponseModel = new ResponseModel();
                mResponseModel.isFirstRequest = (isFirstTime? 1:0);
                
                if(isEnd)
                {
                   Log.d("cccc", "isFirstTime...");
                }                
            }else{
                //if not first time,send message to client when it to the end.
                List<MsgObj.FileObj> folderList = GetParentFolderList(mReceivedFileList ,mCloudType);  
                WriteFolderInfoToDb(folderList , false , pageFlag);                     
                FileterFileTable(mReceivedFileList , false,pageFlag);                        

                // On an update fetch the reply model is created only at the end page, so a later
                // sendListResponsMessage on a middle page would find it null.
                if(isEnd )
                {
                    mResponseModel = new ResponseModel();               
                }
              
            }
            
            if(endFlagCount <= 0)
            {
                sendListResponsMessage(true);
            }
            
        }else if(mResultcode == -1){
            
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "search response ERROR:" + mErrMsg ); 
            
            // Unlike the other responses, both error 2 and error 4 count as token errors here.
            if(mErrMsg == 2 || mErrMsg == 4)
            {
                if(mCloudType == 2)
                {
                    mResponseModel = new ResponseModel();      
                    sendListResponsMessage(true);
                }else{                    
                    if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                    {                        
                       
                        Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);          
                        if(AsusAccountHelper.mService==null)
                        {
                            reBindAsusAccount();
                        }
                        int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                        
                        if(rToken != 1)
                        {
                            ProcessReturnValue(rToken);
                        }
                    }else{
                        mResponseModel = new ResponseModel();    
                        sendListResponsMessage(true);
                    }    
                    refreshTokenIndex ++;
                }              
            }else{
                mResponseModel = new ResponseModel();    
                sendListResponsMessage(true);
            }
        }else{
            
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get search response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();      
            sendListResponsMessage(true);
        }
    }
    
    /**
     * Album-list response for cloud 8. For each album it sends a get-media-in-album command (what
     * 8) with album ID, name and cover ID, then sets endFlagCount to albums + 1. Example: 3 albums
     * send 3 commands and set it to 4. A null album array leaves the counter alone.
     */
    private void doResponseGetAlbumList(Message msg)
    {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        MsgObj.FileObj[] files ;
        msgObj.getPageNum();
        boolean isEnd = msgObj.getEndPage();        
        
        DataProviderHelper.PageFlag pageFlag = (isEnd) ? DataProviderHelper.PageFlag.End:DataProviderHelper.PageFlag.Updating;         
        Log.d(LOG_TAG, "pageFlag:" +pageFlag);

        mResultcode = msgObj.getResultCode();
        
        if(mResultcode == 1)
        {
           files = AuCloudMsgObjHelper.getGetAllAlbumResponse(msgObj);
           if(files != null)
           {
               int len = files.length;
               for(int i=0; i<len; i++)
               {
                  MsgObj.StorageObj storageObj ;
                  MsgObj.FileObj file = files[i];
                  String fileId = file.getFileId();
                  String fileName = file.getFileName();
                  String coverId  = file.getCoverId();
                  storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);
                  Message message =  Message.obtain(null , 8);
                  msgObj = AuCloudMsgObjHelper.createGetMediaInAlbumMsgObj(storageObj, fileId, fileName,coverId);
                  SendMsgToCFS(message , msgObj);                     
               }
               // one end page per album plus the all-media search
               endFlagCount = len+1;
           }                 
           
        }else if(mResultcode == -1){
            
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "search response ERROR:" + mErrMsg );        
            if(mErrMsg == 2)
            {
                if(mCloudType == 2)
                {
                    mResponseModel = new ResponseModel();      
                    sendListResponsMessage(true);
                }else{                    
                    if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                    {                        
                       
                        Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);     
                        if(AsusAccountHelper.mService==null)
                        {
                            reBindAsusAccount();
                        }
                        int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                        
                        if(rToken != 1)
                        {
                            ProcessReturnValue(rToken);
                        }
                    }else{
                        mResponseModel = new ResponseModel();    
                        sendListResponsMessage(true);
                    }    
                    refreshTokenIndex ++;
                }              
            }else{
                mResponseModel = new ResponseModel();    
                sendListResponsMessage(true);
            }
        }else{
            
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get search response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();      
            sendListResponsMessage(true);
        }
    }
    
    /**
     * Thumbnail response, one per requested file. On success the bitmap goes to a file under
     * DOWNLOAD_FILE_DIR/clouds and its relative path is written to the row (what 107). Errors
     * 6005/5/206 for cloud 6, or 4/5 for other clouds, end the batch at once. When the count
     * reaches mMediaFileIds.size() the app gets result 5. Example: 3 files, the third response
     * replies and destroys.
     */
    private void doResposeGetThumbnail( Message msg){
        Log.d(LOG_TAG, "DataProviderHandler: MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");                             
        mResultcode = msgObj.getResultCode();  
        
        // Counted before the result is checked, so failed responses also move the batch toward
        // completion.
        fileIndex ++;
        Log.d(LOG_TAG, "fileIndex:***" +fileIndex + "***");
        
        if(mResultcode == 1)
        {
            MsgObj.FileObj fileThumbnailObj = msgObj.getFileObjPath();
            Bitmap bm = fileThumbnailObj.getThumbnail();                
            FileModel fObj = GetFileObjFromList(fileThumbnailObj);

            File tempFile = null;
            if(bm != null){
                
                Log.d(LOG_TAG, "responsed bitmap size:" + bm.getWidth() + "x" +bm.getHeight());
                
                try {
                    File tempDir = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    // The file name comes from file ID, account and cloud type, so each account's
                    // thumbnails get distinct names in the shared folder.
                    tempFile = new File(tempDir, 
                            DataProviderUtils.getMD5ThumbnailFullName(fileThumbnailObj.getFileId(),mAccountName,mCloudType));
                     
                    DataProviderUtils.saveBitmaoToFile(bm, tempFile);

                } catch (Exception ex) {
                    Log.w(LOG_TAG, ex.getMessage());
                    tempFile = null;
                }
            }
            
            String tempFileName ;
            // A save failure leaves the name empty, and AddToBatchListForThumbnail then skips the
            // row.
            if (tempFile == null) {
                tempFileName = "";
            } else {
                tempFileName = tempFile.getName();
            }
            
            AddToBatchListForThumbnail(fObj, tempFileName);
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();
            
        }else if(mResultcode == -1){
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get Thumbnail response ERROR:" + mErrMsg);
            
            if (mCloudType == 6)
            {                
                if ((mErrMsg == 6005)
                ||(mErrMsg == 5)
                ||(mErrMsg == 206))
                {
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    mResponseModel = new ResponseModel();  
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }
            else
            {
                if ((mErrMsg == 4)
                ||(mErrMsg == 5))
                {
                    Log.d("cccc", "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    mResponseModel = new ResponseModel();  
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }
            
            if(mErrMsg == 2)
            {
                if(mCloudType == 2)
                {
                    mResponseModel = new ResponseModel();      
                    sendResponseMessage(false);
                }else{                    
                    if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                    {                        
                       
                        Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);
                        if(AsusAccountHelper.mService==null)
                        {
                            reBindAsusAccount();
                        }
                        int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                        
                        if(rToken != 1)
                        {
                            ProcessReturnValue(rToken);
                        } 
                    }else{
                        mResponseModel = new ResponseModel();      
                        sendResponseMessage(false);
                    }    
                    refreshTokenIndex ++;
                }              
            }else{
                mResponseModel = new ResponseModel();      
                sendResponseMessage(false);
            }
        }else{
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get Thumbnail response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();     
            sendResponseMessage(false);
        }
        
        if(fileIndex == mMediaFileIds.size())
        {
            mResponseModel = new ResponseModel();      
            mResultcode = 5;        
            sendResponseMessage(true);
        }
    }
    
  
    
    /**
     * URI response, one per requested file. Results are collected and written together (what 126)
     * once the count reaches mMediaFileIds.size(). For cloud 6, any error writes what has been
     * collected and ends the batch with result 5.
     */
    private void doResponseGetUri(Message msg){
        
        fileIndex ++;
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");                             
        mResultcode = msgObj.getResultCode(); 
        
        Log.d(LOG_TAG, "fileIndex:***" +fileIndex + "***");
        
        if(mResultcode == 1)
        {
            MsgObj.FileObj fileUriObj = msgObj.getFileObjPath();  
            
            Log.d(LOG_TAG, "reposed uri:" + fileUriObj.getSourceUri());
            FileModel fModel = GetFileObjFromList(fileUriObj);
            AddToBatchListForUri(fModel, fileUriObj);
            
        }else if(mResultcode == -1){
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get Uri response ERROR:" + mErrMsg);
            
            if (mCloudType == 6)
            {
                Log.d(LOG_TAG, "homecloud get uri error,stop and sendResponseMessage...");
                WriteFileInfoToDb(mBatchFileModelsList, msg.what);
                mBatchFileModelsList.clear();
                mResponseModel = new ResponseModel();  
                mResultcode = 5;
                sendResponseMessage(true);
                return;
            }
            
            
            if(mErrMsg == 2)
            {
                if(mCloudType == 2)
                {
                    mResponseModel = new ResponseModel();      
                    sendResponseMessage(false);
                }else{                    
                    if(refreshTokenIndex < 1 && mkeyRefreshToken!=null && mkeyRefreshToken.equalsIgnoreCase("false"))
                    {                        
                       
                        Log.d(LOG_TAG, "refreshAuthToken:" +  refreshTokenIndex);                   
                        int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);                        
                        if(rToken != 1)
                        {
                            ProcessReturnValue(rToken);
                        }
                    }else{
                        mResponseModel = new ResponseModel();      
                        sendResponseMessage(false);
                    }    
                    refreshTokenIndex ++;
                }              
            }else{
                mResponseModel = new ResponseModel();      
                sendResponseMessage(false);
            }            
        }else{
            mResultcode = 802; 
            mErrMsg = msgObj.getErrMsg();
            Log.d(LOG_TAG, "get Uri response FAIL:"+ "ResultCode--"+msgObj.getResultCode() + "ErrMsg--" +msgObj.getErrMsg());  
            mResponseModel = new ResponseModel();      
            sendResponseMessage(false);
        }
        
        
        
        if(fileIndex == mMediaFileIds.size())
        {
            Log.d(LOG_TAG, "response uri done...");        
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();
            mResponseModel = new ResponseModel();      
            mResultcode = 5;        
            sendResponseMessage(true);
        }
    
    }
    
    /**
     * Unparcels the request under "requestdmodel"; the class loader must be set first or the
     * custom Parcelable can't be rebuilt.
     */
    private RequestModel getRequestModel(Message msg){
        Bundle data = msg.getData(); 
        data.setClassLoader(RequestModel.class.getClassLoader());        
        RequestModel request = data.getParcelable(
                "requestdmodel");
        
        return request;
    }
    
    /**
     * Sends the list reply to every messenger registered under mCmdTag. Each message goes through
     * the storage service messenger, with replyTo set to that requester, and all share one Bundle.
     * Every path then resets endFlagCount to 1 and removes the tag, so a later identical request
     * starts a new fetch. A null model or a null requester aborts after that cleanup.
     */
    private void sendListResponsMessage(boolean tag){
        
        Log.d(LOG_TAG, "sendListResponsMessage...");
        if(mResponseModel == null){
            endFlagCount =1;
            DataProviderManager.removeCmdTag(mCmdTag);
            if(tag){
                this.destroy();
            }
            return;
        }
        
        List<Messenger> messengerlist = 
                DataProviderManager.getMessengers(mCmdTag);
        
        if(messengerlist!=null && messengerlist.size()!=0){
            Log.d("cccc","messengerlist length:" + messengerlist.size());
            
            Bundle bd = new Bundle();
            mResponseModel.accountName = mAccountName; 
            mResponseModel.accountType = mAccountType; 
            mResponseModel.authTokenType = mAuthTokenType;
            mResponseModel.resultCode = mResultcode;          
            mResponseModel.ErrMsg = mErrMsg; 
            
            String text;
            // Error replies look up text by mErrMsg, falling back to the number itself; other
            // results look up by result code with no fallback.
            if (mResultcode == -1) {
                text = (String) ResultModel.sHashMapResult
                        .get(mErrMsg);
                if(text == null){
                    text = String.valueOf(mErrMsg);
                }
                mResponseModel.resultText = text;
            } else{
                mResponseModel.resultText = (String) ResultModel.sHashMapResult
                        .get(mResultcode);
            }
            
            bd.putParcelable("responsemodel", 
                    mResponseModel);
            
            int respondCmdType = DataProviderCloudHelper.getRespondCmdType(mCmdType);
            
            Messenger messenger = mRemoteStorageServiceMessenger;
            
            int len = messengerlist.size();
            for(int i = 0 ; i < len ; i++){
                Message message =  Message.obtain(null , respondCmdType);
                if(messenger != null){
                    message.replyTo = messengerlist.get(i);
                    message.setData(bd); 
                    if(message.replyTo == null){
                        endFlagCount =1;
                        DataProviderManager.removeCmdTag(mCmdTag);
                        if(tag){
                            this.destroy();
                        }
                        return;
                    }
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        Log.d(LOG_TAG, "sendListResponsMessage RemoteException: " + e.getMessage());
                        e.printStackTrace();
                   }    
                }
            }
        }else{
            Log.d(LOG_TAG, "messenger list is null...");
        }
        
        endFlagCount =1;
        DataProviderManager.removeCmdTag(mCmdTag);
        if(tag){
            this.destroy();
        }
        
    }
    
    /**
     * Single reply to mAppMessenger through the storage service messenger. For a 10006 login, the
     * account fields already set in doInvokeAccountManagerFinished are kept. Callers must assign
     * mResponseModel first; every path shown does so just before calling.
     */
    private void sendResponseMessage(boolean tag)
    {
        Log.d(LOG_TAG, "sendResponseMessage...");
        
        Bundle bd = new Bundle();
        if(mCmdType != 10006)
        {
            mResponseModel.accountName = mAccountName; 
            mResponseModel.accountType = mAccountType; 
            mResponseModel.authTokenType = mAuthTokenType; 
        }       
        mResponseModel.resultCode = mResultcode;          
        mResponseModel.ErrMsg = mErrMsg;           
        mResponseModel.autosyncState = mAutosyncState;
        
        // Text always comes from mErrMsg, with the number used when the table has no entry.
        String text = (String) ResultModel.sHashMapResult.get(mErrMsg);
        if(text == null){
            text = String.valueOf(mErrMsg);
        }
        mResponseModel.resultText = text;
        
        bd.putParcelable( "responsemodel" , 
                mResponseModel);
        
        int respondCmdType = DataProviderCloudHelper.getRespondCmdType(mCmdType);
        
        Message message =  Message.obtain(null , respondCmdType);
        
        Messenger messenger = mRemoteStorageServiceMessenger;
        if(messenger != null){
        	message.replyTo = mAppMessenger;        
            message.setData(bd);    
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Log.d(LOG_TAG, "sendResponseMessage RemoteException: " + e.getMessage());
                 e.printStackTrace();
            } 
        }
        
        if(tag){
            this.destroy();
        }
    
    }
    
    
    //for file
    private void WriteFileInfoToDb(List<FileModel> fileModels , int what) {
        
        // An empty batch, such as a response that matched no row, writes nothing.
        if (fileModels == null || fileModels.size() == 0) {
            return;
        }      
        Log.d("cccc", "WriteFileInfoToDb...");
        for(FileModel fileModel:fileModels){
            Log.d("cccc", "update file size: " +fileModel.size + "---" +fileModel.cloud_id);
        }
        try {
            // The response code picks the column: 106 sizes, 107 thumbnail paths, 126 URIs. Any
            // other code, or an exception from the provider, leaves the database unchanged apart
            // from a log line.
            switch(what){
            case 106:
                DataProviderHelper.updateFileSizes(
                        contenResolver, fileModels);
                break;
            case 107:
                DataProviderHelper.updateThumbnails(
                        contenResolver, fileModels);
                break;
            case 126:
                DataProviderHelper.updateSourceUris(
                        contenResolver, fileModels) ;
                break;
            default:
                break;          
            }            
        } catch (Exception e) {
            Log.w(LOG_TAG, String.valueOf(e.getMessage()));
        }
    }
    
    /**
     * Turns each parent-folder object into a FolderModel under the shared clouds path and inserts
     * or updates them for this account. With no folders it still calls the helper with null, so
     * the page flag reaches the database even for an empty page.
     */
    private void WriteFolderInfoToDb( List<MsgObj.FileObj> fileObjList , boolean isFirstTime , DataProviderHelper.PageFlag pageFlag)
    {       
        if(fileObjList != null && fileObjList.size() != 0)
        {
            List<FolderModel> folderModels = new ArrayList<FolderModel>();
            for (MsgObj.FileObj fileObj : fileObjList) {
                FolderModel folderModel = new FolderModel();
                
                folderModel.cloud_id = fileObj.getFileId();
                folderModel.name     = fileObj.getFileName();
                folderModel.path     = DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds";
                folderModel.cloud_type = mCloudType;
                folderModel.createtime = fileObj.getParentCreateTime();
                folderModel.lastmodifytime = fileObj.getParentLastModified();          
                folderModel.cover_cloud_id = fileObj.getCoverId();
                folderModels.add(folderModel);
            }        
            AccountModel accountModel = new AccountModel();
            accountModel.CloudType = mCloudType;
            accountModel.UserId = mAccountName;
            accountModel.AccountName = mAccountName;
            accountModel.MimeType = mMimeType;
            try {
                if(isFirstTime)
                {
                    DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, folderModels, accountModel);
                }else{
                   DataProviderHelper.updateFolders(contenResolver, folderModels , accountModel , pageFlag);
                }
            } catch (Exception e) {
              Log.e(LOG_TAG,e.getMessage());
            }
        }else{
            AccountModel accountModel = new AccountModel();
            accountModel.CloudType = mCloudType;
            accountModel.UserId = mAccountName;
            accountModel.AccountName = mAccountName;
            accountModel.MimeType = mMimeType;
            try {
                if(isFirstTime)
                {
                    DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, null, accountModel);
                }else{
                   DataProviderHelper.updateFolders(contenResolver, null , accountModel , pageFlag);
                }
            } catch (Exception e) {
              Log.e(LOG_TAG,e.getMessage());
            }
        }
    }
    /**
     * Get file size
     */
    private void getFileSize(){
        // Only the first file in mMediaFileIds has its size requested (command 10); an empty list
        // sends "" as the file ID.
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);
        String requestFileId = "";
        if (mMediaFileIds.size()>0) {
            requestFileId = mMediaFileIds.get(0).cloud_id;
        }
        Message message =  Message.obtain(null , 10);
        MsgObj msgObj = AuCloudMsgObjHelper.createGetFileInfoMsgObj(storageObj, requestFileId);
        SendMsgToCFS(message , msgObj);  
    }
    
    // they will be invoked after receive mediafileids and finished.
    private void GetUriMsg( List<FileModel> fileModels){  
        // With no files, nothing is sent, so no response ever arrives to finish the batch.
        if(fileModels == null || fileModels.size() == 0)
            return;
        
            // Reset before sending so the per-file responses count from 0.
            this.fileIndex = 0;
            int len =  fileModels.size();
            // One command (26) carries every file; the service answers per file, and
            // doResponseGetUri counts those answers.
            Message msg =  Message.obtain(null , 26);
            MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken); 
            if(mCloudType == 6)
            {
                storageObj.setDeviceId(mHCDeviceID);
            }
            MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
            for (int i = 0; i < len; i++) {
                MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType,fileModels.get(i));
                listFileObjs[i] = fileObj;
            }
            MsgObj mObj = DataProviderCloudHelper.createGetFileUriMsgObj(
                    mCloudType, storageObj, listFileObjs);
        SendMsgToCFS(msg , mObj);
    }
    
    
    private void GetRawFileMsg(){
        // Nothing is sent for an empty list, and no reply follows.
        if(mFileIdList == null || mFileIdList.size() == 0)
            return ;  
        int len =  mFileIdList.size();
        Message msg =  Message.obtain(null , 13);
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken); 
        if(mCloudType == 6)
        {
            storageObj.setDeviceId(mHCDeviceID);
        }
        
        MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
        for (int i = 0; i < len; i++) {
            Log.d(LOG_TAG, "File cloud id:" + mFileIdList.get(i).cloud_id);
            MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetRawFile(mCloudType,mFileIdList.get(i));
            listFileObjs[i] = fileObj;
        }
        
        MsgObj mObj = DataProviderCloudHelper.createCopyFromCloudMsgObj(
                mCloudType, storageObj, listFileObjs,mDownLoadPath,mAppName);
        // The copy command for all requested files (13) carries the download path, the package
        // name and thumbnail type 1.
        mObj.setThumbnailType(1);
        SendMsgToCFS(msg , mObj);
    }
    
    
    
    private void GetThumbnailMsg( List<FileModel> fileModels){  
        if(fileModels == null || fileModels.size() == 0)
            return;
        
            this.fileIndex = 0;
            int len =  fileModels.size();
            // One multiple-thumbnail command (11) covers every file, and each file's reply arrives
            // as its own response.
            Message msg =  Message.obtain(null , 11);
            MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType,mAccountName,mToken);
            if(mCloudType == 6)
            {
                storageObj.setDeviceId(mHCDeviceID);
            }
            MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
            for (int i = 0; i < len; i++) {
                MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType,fileModels.get(i));
                
                listFileObjs[i] = fileObj;
            }
            
            for(MsgObj.FileObj fileObj:listFileObjs){
                Log.d("cccc", "request fileid: " +fileObj.getFileId());
            }
            MsgObj mObj = DataProviderCloudHelper.createGetMutipleThumbnailMsgObj(
                    mCloudType, storageObj, listFileObjs);
        SendMsgToCFS(msg , mObj);
        
    }
    
 
    /**
     * Changes the FileModel held in mMediaFileIds in place before queueing it for the batch write.
     */
    private void AddToBatchListForUri(FileModel fileModel , MsgObj.FileObj fileObj) {
        
        if(fileModel == null || fileObj == null)
            return;
        
        fileModel.thumbnail_uri = fileObj.getThumbnailUri();
        fileModel.rawfile_uri = fileObj.getSourceUri();
        fileModel.url_expired_time = fileObj.getUrlExpiresIn();
        mBatchFileModelsList.add(fileModel);  
    }
    
    /**
     * The stored path "/clouds/<name>" is relative to DOWNLOAD_FILE_DIR, where
     * doResposeGetThumbnail saved the bitmap.
     */
    private void AddToBatchListForThumbnail(FileModel fileObj , String filename)
    {
        if (fileObj == null || filename == "") {
            return;
        }
        Log.d("cccc", "AddToBatchListForThumbnail...");
        fileObj.thumbnail = "/clouds/"+filename;
        mBatchFileModelsList.add(fileObj);  
    }
    
    private void AddToBatchListForFileSize(FileModel fileModel, MsgObj.FileObj fileObj)
    {
        if (fileModel == null || fileObj == null) {
            return;
        }
        fileModel.size = fileObj.getFileSize();
        mBatchFileModelsList.add(fileModel);
    }  
    
    /**
     * Maps a mime string by substring: anything containing "image" gives 1, "video" gives 2, and
     * anything else gives 0. Example: "video/mp4" gives 2. Used only for cloud 8 files.
     */
    private int convertMimeType(String mimeTypeString) 
    {
        if (mimeTypeString.contains("image")) 
        {
            return 1;
        }
        else if (mimeTypeString.contains("video")) 
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }    
    
    /**
     * Maps each received file to a FileModel, with image size, camera and location details when
     * present, then inserts or updates by page flag. It returns the helper's result, or -1 when
     * the provider throws.
     */
    private int FileterFileTable(List<MsgObj.FileObj> listfiFileObjs , boolean isFirstTime , DataProviderHelper.PageFlag pageFlag){
        
        List<FileModel> listFileModels = new ArrayList<FileModel>();
        
        for (MsgObj.FileObj fileObj : listfiFileObjs) {
            FileModel fm = new FileModel();
            fm.cloud_id = fileObj.getFileId();
            fm.folder_cloud_id = fileObj.getParentId();
            fm.lastmodifytime = fileObj.getLastModified();
            fm.name = fileObj.getFileName();
            fm.createtime = fileObj.getCreateTime();            

            if (mCloudType == 8 )
            {                
                fm.mimetype = convertMimeType(fileObj.getMimeType());
            }
            else
            {
                fm.mimetype = mMimeType;
            }
            
            fm.mimetype_detail = fileObj.getMimeType();          
            fm.thumbnail_uri = fileObj.getThumbnailUri();
            fm.url_expired_time = fileObj.getUrlExpiresIn();
            fm.rawfile_uri = fileObj.getSourceUri();
            fm.size = fileObj.getFileSize();

            MsgObj.ImageObj imgObj = fileObj.getImage();
            if(imgObj != null)
            {
                fm.rawFile_Height = imgObj.getHeight();
                fm.rawFile_Width = imgObj.getWidth();
                fm.camera_make = imgObj.getCameraMake();
                fm.camera_model = imgObj.getCameraModel();
                fm.location_latitude = imgObj.getLocationLatitude();
                fm.location_altitude = imgObj.getLocationAltitude();
                fm.location_longitude = imgObj.getLocationLongitude();
            }

            listFileModels.add(fm);
        }
        
        AccountModel accountModel = new AccountModel();
        accountModel.AccountName = mAccountName;
        accountModel.UserId = mAccountName;
        accountModel.MimeType = mMimeType;
        accountModel.CloudType = mCloudType;
        try {
            if(isFirstTime)
            {
                return DataProviderHelper.insertFilesFromFirstFetch(contenResolver, listFileModels, accountModel);
            }else{
                return DataProviderHelper.updateFiles(contenResolver, listFileModels , accountModel , pageFlag);
            }
        } catch (RemoteException e) {
                e.printStackTrace();
        } catch (OperationApplicationException e) {
                e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Builds one folder object per distinct parent ID. For cloud 8, files without a parent get ID
     * "-100" and name "all photos"; this changes the input objects, so FileterFileTable later
     * stores the same parent ID. Times come from the first file with that parent. Example: parents
     * A, A, B give two folders in HashMap order.
     */
    private List<MsgObj.FileObj> GetParentFolderList(List<MsgObj.FileObj> fileObjs , int cloudtype){        
        if (fileObjs == null || fileObjs.size() == 0) {
            return null;
        }        
        List<MsgObj.FileObj> listFileObjs = new ArrayList<MsgObj.FileObj>(); 
        
        HashMap<String, String> hashMapStrings = new HashMap<String, String>();
        
        for (MsgObj.FileObj fileObj : fileObjs) {                        
            Log.d( "HASHMAP", fileObj.getParentId() + ":" +  fileObj.getParentName());
            if((cloudtype == 8)&&(fileObj.getParentId() == null))
            {
                fileObj.setParentId("-100");
            }

            if((cloudtype == 8)&&(fileObj.getParentName() == null))
            {
                fileObj.setParentName("all photos");
            }
            
            // The first file seen fixes each parent's name; later files with the same ID don't
            // replace it.
            if (!hashMapStrings.containsKey(fileObj.getParentId())) {
                hashMapStrings.put(fileObj.getParentId(), fileObj.getParentName());
            }
        }
        
        long creatTime = 0 ;
        long lastModifyTime = 0 ;
        
        for (Iterator it = hashMapStrings.keySet().iterator(); it.hasNext();) {
            
            MsgObj.FileObj fObj = new MsgObj.FileObj("","",true,0.0,0L,"",true);
            String temp = it.next().toString();
            
            for (MsgObj.FileObj fileObj : fileObjs) {
                if (temp.equalsIgnoreCase(fileObj.getParentId())) {                    
                    creatTime = fileObj.getParentCreateTime();
                    lastModifyTime = fileObj.getParentLastModified();
                    break;
                }
            }
            
            fObj.setFileId(temp);
            fObj.setFileName(hashMapStrings.get(temp));
            fObj.setParentCreateTime(creatTime);
            fObj.setParentLastModified(lastModifyTime);
            listFileObjs.add(fObj);
        }
        return listFileObjs;
    }
    
    /**
     * Finds the row a response refers to by comparing cloud IDs ignoring case, scanning
     * mMediaFileIds in order. It returns null for a null input or when nothing matches, and
     * callers then skip the row.
     */
    private FileModel GetFileObjFromList(MsgObj.FileObj sfile)
    {
        if(sfile==null)
            return null;
        
        FileModel tfile = null;
        Log.d(LOG_TAG, "mFileId:" +sfile.getFileId());
        int len= mMediaFileIds.size();
        for (int i = 0; i < len; i++) {
            tfile = mMediaFileIds.get(i);
            if (tfile.cloud_id.equalsIgnoreCase(sfile.getFileId())) {
                return tfile;
            }
        }
        
        return null;    
    }
         
    /**
     * Starts the token request that drives every data command. A null token type returns with no
     * reply. With or without an account name the same getAuthToken call is made; only the log
     * differs. A return of 1 means the result comes later through HandleTokenRequest; any other
     * value is replied as an error at once.
     */
    private void InvokeAccountManager(String accountType , String accountName ,
            String accountTokenType) {
    
        Log.d(LOG_TAG, "CloudType:" + mCloudType +" InvokeAccountManager...");
        if(accountTokenType == null)
        {
            return;
        }
        
        if (accountName != null && !accountName.isEmpty()) {
            
            if(AsusAccountHelper.mService==null)
            {
                reBindAsusAccount();
            }
            
            int gTokenByName =mAsusAccountHelper.getAuthToken(
                                    accountType, accountTokenType);            
            if(gTokenByName != 1)
            {
                ProcessReturnValue(gTokenByName);               
            }               
        } else {          
            if(AsusAccountHelper.mService==null)
            {
                reBindAsusAccount();
            }
            int gToken = mAsusAccountHelper.getAuthToken(accountType, accountTokenType);
            
            if(gToken != 1)
            {
                ProcessReturnValue(gToken);               
            } 
            
            Log.d(LOG_TAG, "account name null use getAuthToken...");
        }
    }
    
    /**
     * Wraps the MsgObj under "bundle_key_msgobj" and sets replyTo to mDataProviderMessenger before
     * sending. A RemoteException is only logged, so the request then waits without a response.
     */
    private void SendMsgToCFS(Message message , MsgObj msgObj) {
        
        Log.d(LOG_TAG, "SendMsgToCFS...");
        Messenger messenger = mRemoteStorageServiceMessenger;
        
        if(messenger != null){
            
            Bundle mData = new Bundle();
            mData.putParcelable("bundle_key_msgobj", msgObj);
            message.replyTo = mDataProviderMessenger;
            message.setData(mData);

            try {
                messenger.send(message);
            } catch (RemoteException e) {
                 Log.d(LOG_TAG, "SendMsgToCFS RemoteException: " + e.getMessage());
                e.printStackTrace();
           }
        } else {
             Log.w(LOG_TAG, "DataProvider: mRemoteStorageServiceMessenger is null");
        }
    
    }
    
    /**
     * Turns a synchronous account-helper failure into an error reply and destroys the task. Return
     * 2 gives 8001 and 3 gives 8002; any other value keeps the previous mErrMsg.
     */
    private void ProcessReturnValue(int returnValue){
        
        mResultcode = -1;  
        mResponseModel = new ResponseModel();
        
        switch (returnValue) {
        case 2:
             mErrMsg = 8001;
            break;
        case 3:
            mErrMsg = 8002;
            break;
        default:
            break;
        }
        
        sendResponseMessage(true);
    }
}
