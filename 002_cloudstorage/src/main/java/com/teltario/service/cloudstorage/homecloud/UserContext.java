package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;

/**
 * One signed-in home cloud user: the AAE token's values, and the connection, task and device
 * managers that work for this user. HomeCloudManager creates it in init and exits it when the
 * user changes or leaves.
 */
public class UserContext {
    private final Context mContext;
    private final String mUserId;
    private final String mPassword;
    private AppToken mAppToken;
    private String mToken;
    private Handler mRemoteStorageServiceHandler;
    private final IConnectionManager mConnectionManager;
    private final ITaskMananger mTaskManager;
    private final IDeviceManager mDeviceManager;

    public UserContext(Context context, String userId, String password, AppToken appToken) {
        mContext = context;
        mUserId = userId;
        mPassword = password;
        mAppToken = appToken;
        mConnectionManager = new UserConnectionManager(this);
        mTaskManager = new UserTaskManager(this);
        mDeviceManager = new UserDeviceMananger(this);
    }

    public IConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    public ITaskMananger getTaskMananger() {
        return mTaskManager;
    }

    public IDeviceManager getDeviceMananger() {
        return mDeviceManager;
    }

    public Context getAppContext() {
        return mContext;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassword() {
        return mPassword;
    }

    public AppToken getAppToken() {
        return mAppToken;
    }

    public void setAppToken(AppToken appToken) {
        mAppToken = appToken;
    }

    /** The whole AAE token string that the AppToken was parsed from. */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getCusId() {
        return mAppToken.getCusId();
    }

    public String getUserTicket() {
        return mAppToken.getUserTicket();
    }

    public String getDeviceTicket() {
        return mAppToken.getDeviceTicket();
    }

    public String getDeviceId() {
        return mAppToken.getDeviceId();
    }

    /** The AAE server of the user's area, which the token names as its server area URL. */
    public String getDeviceManagerUrl() {
        return mAppToken.getServerAreaURL();
    }

    /** The app's version, which the tunnel connection app gets with its init. */
    public String getAppData() {
        return HomeCloudManager.mVersionName;
    }

    /** Replies go through the cloud storage service's handler, which sends them to replyTo. */
    public void setmRemoteStorageServiceMessenger(Handler handler) {
        mRemoteStorageServiceHandler = handler;
    }

    public Handler getmRemoteStorageServiceHandler() {
        return mRemoteStorageServiceHandler;
    }

    /** As the download/upload manager of the same service sees it. */
    public boolean isWifiConnected() {
        return DownloadAndUploadManager.getInstance().isWifiConnected();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Stops this user's tasks, connections and device list. */
    public void exit() {
        mTaskManager.exit();
        mConnectionManager.exit();
        mDeviceManager.exit();
    }
}
