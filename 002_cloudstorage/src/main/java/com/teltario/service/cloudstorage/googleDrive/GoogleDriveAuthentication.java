/*
 * Hosts the Google Drive authorization screen on behalf of GoogleDriveService and talks to it only
 * through Messengers. On creation it hands the service its own Messenger, then starts the
 * authorization intent found in its launch extras. The service may also send
 * AUTH_REQUEST_START_INTENT to start another one through MyHandler. The outcome, mapped to
 * AUTH_RESULT_OK or AUTH_RESULT_REFUSE together with any account name, goes back as
 * AUTH_RESPONSE_RESULT, and then the activity finishes. onDestroy tells the service that the
 * activity is gone.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.MyLog;

public class GoogleDriveAuthentication extends Activity {
    private final static String TAG = "GoogleDriveAuthentication";

    private static final int REQUEST_AUTHORIZATION = 2;

    private Messenger mGoogleDriveServicemessenger = null;
    /**
     * Created while the activity is constructed, so MyHandler processes messages on the looper of
     * the thread that builds the activity; the service can send to it once it receives it in
     * AUTH_RESPONSE_MESSENGER.
     */
    private Messenger myMessenger =  new Messenger(new MyHandler());
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        MyLog.d(TAG,"onCreate",true);    
        
        // Read through a static call on the service; the send calls below need this to be
        // non-null, and a RemoteException on send is only printed.
        mGoogleDriveServicemessenger = GoogleDriveService.getMessenger();
        
        //先給Service，自己的Messenger，之後再從我的Messenger跟Service溝通
        Message msg = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_MESSENGER);
        Bundle data = new Bundle();
        data.putParcelable(GoogleDriveUtils.MESSENGER,myMessenger);
        msg.setData(data);    
        try {
            mGoogleDriveServicemessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        //確認一下是不是由recents無檔案建立
        int flags = getIntent().getFlags(); 
        // A launch from recents has no fresh authorization request to run, so the activity
        // finishes at once; onDestroy still reports the destroy to the service.
        if ( (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY )==0){
            // An activity recreated by a configuration change (a rotation) gets the result of the
            // authorization that is already under way.
            if (savedInstanceState == null) {
                Intent auth_intent = (Intent)getIntent().getParcelableExtra(GoogleDriveUtils.AUTH_INTENT);        
                MyLog.d(TAG, "start activity in onCreate, auth Intent: "+ auth_intent,true);
                startActivityForResult(auth_intent,REQUEST_AUTHORIZATION);
            }
        }else{
            finish();
        }
            
    }
        
    public class MyHandler extends Handler{
        private String TAG = "Clienthandle";
        
        @Override
        public void handleMessage(Message msg) {
            Intent receiveAuthintent;
            Bundle data = msg.getData();
            switch (msg.what){
            
                case GoogleDriveUtils.AUTH_REQUEST_START_INTENT:
                    receiveAuthintent = (Intent) data.getParcelable(GoogleDriveUtils.AUTH_INTENT);
                    MyLog.d(TAG, "start activity, receive Auth intent: "+ receiveAuthintent,true);
                    startActivityForResult(receiveAuthintent,REQUEST_AUTHORIZATION);
                break;
            }
        }        
    }
        
    @Override
    protected void onResume() {
        super.onResume();        
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.d(TAG, "get Result: "+requestCode, true);
        switch (requestCode) {
        case REQUEST_AUTHORIZATION:
            int result = 0;
            String account_name = null;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                  account_name = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                  MyLog.d(TAG, "account Name: "+account_name, true);
                }
            }
            if (resultCode == RESULT_OK) {
                result = GoogleDriveUtils.AUTH_RESULT_OK;
            } else {
                result = GoogleDriveUtils.AUTH_RESULT_REFUSE;
            }
            Message msg = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_RESULT);
            Bundle b = new Bundle();
            b.putSerializable(GoogleDriveUtils.AUTH_RESULT,result);
            b.putSerializable(GoogleDriveUtils.ACCOUNT_NAME,account_name);
            msg.setData(b);
            try {
                mGoogleDriveServicemessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Finishing leads to onDestroy, so the service receives AUTH_RESPONSE_RESULT followed
            // by AUTH_RESPONSE_ACTIVITY_DESTROY.
            finish();
            MyLog.d(TAG, "AFTER finish", true);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();        
        // Sent on every destroy, including the recents path where no result was sent, but not
        // when a configuration change recreates the activity and the authorization goes on.
        if (!isChangingConfigurations()) {
            Message msg = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_ACTIVITY_DESTROY);  
            try {
                mGoogleDriveServicemessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        MyLog.d(TAG, "ON DESTROY", true);        
    }            
}
