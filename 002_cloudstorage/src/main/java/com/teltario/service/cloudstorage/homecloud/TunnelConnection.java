/*
 * Holds one tunnelled link from this device to a remote device, with its local port pair, an
 * atomic connection state and call id, and cancel and started flags. Only the Friend subclass can
 * change that state; everything else reads it through the getters and is-queries. getApiConfig
 * fetches an access token over the loopback HTTPS port through ObtainToken. For normal
 * (non-upload) use it caches the resulting ApiConfig and hands out copies until less than an hour
 * of validity remains. Timing and result codes of each token request are reported through
 * SendLogHelper.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.yostore.aws.api.ApiConfig;

public class TunnelConnection
{
	static private final String TAG = "TunnelConnection";
	static private final boolean DBG =  HcConstants.DBG;
	/**
	 * Values held in mState; -1 marks an error and the others increase along the connect sequence
	 * up to hanging up.
	 */
	public static final int STATE_ERROR        = -1;
	public static final int STATE_NONE         =  0;
	public static final int STATE_WAKINGUP     =  1;
	public static final int STATE_MAKINGCALL   =  2;
	public static final int STATE_CONNECTED    =  3;
	public static final int STATE_HANGINGUP    =  4;
	
	private UserContext mUserContext;
	private String mUserId;
	private String mDeviceId;
	private String mToDeviceId;
	private String [] mLocalPort;
	private long mCreatedTime;
	/**
	 * Atomic so that state and call id can be set by the Friend and read by other threads without
	 * locking.
	 */
	private AtomicInteger mState;
	private AsyncTask<Void, Void, Boolean> mWakingUpTask;
	private AtomicInteger mCallId;
	/**
	 * Volatile for the same cross-thread reads; mIsCancel also overrides any later attempt to mark
	 * the connection started.
	 */
	private volatile boolean mIsCancel;
	private volatile boolean mIsStartedToConnect;
	private int mInstId;
	
	interface onConnectionWakeUpListener 
	{ 
		void onConnectionWakeUp(TunnelConnection connection, boolean isSuccess); 
	}
	
	// connection state can be modified by this friend only
	public static abstract class Friend
	{
		// The constructor can be called by the class friend only
		public Friend()
		{
			// getClass() is compared for equality, so the super constructor accepts only an object
			// whose runtime class is exactly TunnelConnectionManager; any other subclass throws.
			if (getClass() != friend)
				throw new UnsupportedOperationException();
		}
		
		// This is the friend class
		private static final Class<? extends Friend> friend = TunnelConnectionManager.class;
		
		protected final void setConnectionState(TunnelConnection connection, int state)
		{
			connection.setState(state);
		}
		
		protected final void wakingUpConnection(TunnelConnection connection, long secTimeOut, onConnectionWakeUpListener listener)
		{
			connection.wakeUp(secTimeOut, listener);
		}
		
		protected final void setConnectionCallId(TunnelConnection connection, int callId)
		{
			Log.d(TAG, "setConnectionCallId to " + callId);
			connection.setCallId(callId);
		}
		
		protected final void setConnectionIsCancel(TunnelConnection connection)
		{
			connection.setCancel();
		}
		
		protected final void setConnectionIsStarted(TunnelConnection connection, boolean value)
		{
			connection.setStartToConnection(value);
		}
	}

	public TunnelConnection(UserContext userContext, String userId, String toDeviceId, String[] localPort)
	{
		mUserContext = userContext;
		mUserId = userId;
		mDeviceId = userContext.getDeviceId();
		mToDeviceId = toDeviceId;
		mLocalPort = localPort;
		mCreatedTime = System.currentTimeMillis();
		mState = new AtomicInteger(STATE_NONE);
		// -1 until the Friend assigns a call id through setConnectionCallId.
		mCallId = new AtomicInteger(-1);
		mWakingUpTask = null;
		mIsCancel = false;
		mIsStartedToConnect = false;
		mInstId = 0;
	}
	
	public int getInstId() {
		return mInstId;
	}
	
	public void setInstId(int id) {
		mInstId = id;
	}
	
	public boolean isConnected() {
		return mState.get() == STATE_CONNECTED;
	}
    
	public String getUserId() {
		return mUserId;
	}
	
	public String getLocalDeviceId() {
		return mDeviceId;
	}
	
	public String getRemoteDeviceId() {
		return mToDeviceId;
	}
	
	public String [] getLocalPort() {
		return mLocalPort;
	}
	
	public String getLocalHttpPort() {
		// Both port getters need at least two entries, HTTP first and HTTPS second; for null or a
		// one-element array such as {"8080"} each returns "".
		return mLocalPort == null || mLocalPort.length < 2 ? "" : mLocalPort[0];
	}
	
	public String getLocalHttpsPort() {
		return mLocalPort == null || mLocalPort.length < 2 ? "" : mLocalPort[1];
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public int getState() {
		return mState.get();
	}
	
	public int getCallId() {
		return mCallId.get();
	}
	
	public boolean isCancel() {
		return mIsCancel;
	}
	
	public boolean isStartedToConnection() {
		return mIsStartedToConnect;
	}
	
	// This function is called by the friend only
	private void setStartToConnection(boolean value) {
		// A cancelled connection can never be marked started again; value is ignored once
		// mIsCancel is set.
		if(mIsCancel)
			mIsStartedToConnect = false;
		else
			mIsStartedToConnect = value;
	}
	
	// This function is called by the friend only
	private void setCancel() {
		// Repeat calls are no-ops, so cancelling twice leaves the flags unchanged.
		if(mIsCancel)
			return;
		
		mIsCancel = true;
		mIsStartedToConnect = false;
	}
	
	// This function is called by the friend only
	private void setState(int state) {
		mState.set(state);
	}
	
	// This function is called by the friend only
	private void setCallId(int callId) {
		mCallId.set(callId);
	}

	public boolean isWakingUp() {
		return mState.get() == STATE_WAKINGUP;
	}
	
	public boolean isMakeingCall() {
		return mState.get() == STATE_MAKINGCALL;
	}
	
	public boolean isHangingUp() {
		return mState.get() == STATE_HANGINGUP;
	}
	
	public boolean isError() {
		return mState.get() == STATE_ERROR;
	}
	
	public boolean isStateNone() {
		return mState.get() == STATE_NONE;
	}
	
	/**
	 * Last token configuration from a non-upload request, read and replaced only inside the
	 * synchronized getApiConfig.
	 */
	private ApiConfig mApiConfig = null;
	//check ApiConfig's expiredate.
	private boolean isApiConfigExpire(String expireTime) {
		Log.d(TAG, "expireTime=" + expireTime);
		if(DBG) {
			Log.d(TAG, "expireTime value=" + new DateTime(expireTime).getValue());
			Log.d(TAG, "System.currentTimeMillis()=" + System.currentTimeMillis());
		}
		// Counts as expired once one hour or less remains: an expiry 90 minutes ahead gives
		// 5,400,000 ms > 3,600,000, so it is still valid, while 30 minutes ahead returns true.
		if(new DateTime(expireTime).getValue() - System.currentTimeMillis() > (1000 * 60 * 60)) {
			Log.d(TAG, "isApiConfigExpire false");
			return false;
		} else {
			Log.d(TAG, "isApiConfigExpire true");
			return true;
		}
		
	}

	public synchronized ApiConfig getApiConfig(boolean isUpload) throws HcOperationException
	{
		// Upload requests always skip the cache, and an expired cache falls through to a new token
		// request.
		if(isUpload == false && mApiConfig != null && !isApiConfigExpire(mApiConfig.expireDate)) {
			// The caller gets a new ApiConfig with copied fields, so setting fields on it leaves
			// the cached instance unchanged.
			ApiConfig apicfg = new ApiConfig();
			apicfg.token = mApiConfig.token;
			apicfg.webRelay = mApiConfig.webRelay;
			apicfg.infoRelay = mApiConfig.infoRelay;
			apicfg.searchServer = mApiConfig.searchServer;
			apicfg.packageDisplay = mApiConfig.packageDisplay;
			apicfg.capacity = mApiConfig.capacity;
			apicfg.expireDate = mApiConfig.expireDate;
			apicfg.teamFolderId = mApiConfig.teamFolderId;
			apicfg.teamAdmin = mApiConfig.teamAdmin;
			apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
			return apicfg;
		}
		// Cleared before the request, so a failed request leaves no stale configuration behind.
		mApiConfig = null;
	
		HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(getRemoteDeviceId(), true);
		// The remote device must be known to the device manager, which is asked to use its cache;
		// otherwise there is no access code and null is returned.
		if (hcDevice == null) return null;
		
		// The token request goes to the loopback address on the second local port, which is the
		// HTTPS port.
		String host = "127.0.0.1:" + getLocalPort()[1];
		ObtainToken obtain = new ObtainToken(mUserContext, mUserId, getRemoteDeviceId(), host, hcDevice.getAccessCode());
		
		long startObtainToken = 0;
		String date = "";
		// Timing and the start time are captured only for non-upload requests, and only those are
		// reported through SendLogHelper.
		if(isUpload == false) {
			startObtainToken = System.currentTimeMillis();
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");         
			date = sDateFormat.format(new Date());
		}
		ObtainTokenResult result = obtain.execute(isUpload);
		if(result.isResultSuccess()){
			if(isUpload == false) {
				long usedForObtainToken = (System.currentTimeMillis() - startObtainToken);
				// On success the token result code is logged, followed by loginfinish with code 0
				// and the same elapsed time.
				SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), result.getResultCode(), "", date, usedForObtainToken, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", getRemoteDeviceId(), 0, "", date, usedForObtainToken, "", "");
			}
			// The HTTPS port is passed so the returned configuration is built against the local
			// tunnel endpoint.
			mApiConfig = result.getApiConfig(getLocalHttpsPort());
			ApiConfig apicfg = new ApiConfig();
			apicfg.token = mApiConfig.token;
			apicfg.webRelay = mApiConfig.webRelay;
			apicfg.infoRelay = mApiConfig.infoRelay;
			apicfg.searchServer = mApiConfig.searchServer;
			apicfg.packageDisplay = mApiConfig.packageDisplay;
			apicfg.capacity = mApiConfig.capacity;
			apicfg.expireDate = mApiConfig.expireDate;
			apicfg.teamFolderId = mApiConfig.teamFolderId;
			apicfg.teamAdmin = mApiConfig.teamAdmin;
			apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
			return apicfg;
		}
		else{
			if(isUpload == false) {
				long usedForObtainToken = (System.currentTimeMillis() - startObtainToken);
				SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), result.getResultCode(), "", date, usedForObtainToken, "", "");
				// A failed token request is reported as loginfinish with code 9.
				SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", getRemoteDeviceId(), 9, "", date, usedForObtainToken, "", "");
			}
		}
		// Reached only on a failed token request; callers must handle null here and for an unknown
		// device.
		return null;
	}
	
	private void wakeUp(long secTimeOut, onConnectionWakeUpListener listener)
	{
		Log.d(TAG, "wakeUp mWakingUpTask=" + mWakingUpTask);
		// No waking task is started: the listener, if any, is told at once that wake-up succeeded.
		if(listener!=null)listener.onConnectionWakeUp(this, true);
	}
}
