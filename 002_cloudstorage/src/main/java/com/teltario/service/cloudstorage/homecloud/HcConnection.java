/*
 * Manages one connection to a remote home-cloud device. A background task first refreshes or wakes
 * the device, and then a direct LAN link is preferred when Wi-Fi is up, with a tunnel from the
 * shared TunnelConnectionManager as the fallback. connect starts that task; its onPostExecute and
 * the tunnel manager callbacks then set the connection type and state and notify registered
 * IConnectionCallback listeners. An atomic state (pending, connecting, connected, cancelled) gates
 * each step, and once cancelled the state and type setters ignore further writes. getApiConfig and
 * getDownloadUrl read the active link only while connected.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.WakeupDevice;
import com.teltario.service.cloudstorage.homecloud.request.WakeupDeviceResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.yostore.aws.api.ApiConfig;

/**
 * Implements the tunnel manager callback because the constructor registers this object with
 * TunnelConnectionManager.INSTANTCE and cancel unregisters it.
 */
public class HcConnection implements TunnelConnectionManager.TunnelConnectionManagerCallback {

    private static final String TAG = "HcConnection";
    private static final boolean DBG = HcConstants.DBG;
    private static final boolean ENABLE_LAN_ACCESS = true;
    private static final boolean ENABLE_TUNNEL = true;
    
    /**
     * Compared by isWakeUpTimeOut against whole seconds elapsed since doInBackground began, so the
     * device refresh also counts toward this window.
     */
    private static final long WAKEUP_TIMEOUT = 30;//secs
    /**
     * Three minutes (180000 ms); an online device whose last refresh is older than this is
     * refreshed again before connecting.
     */
    private static final long REFRESH_TIME = 1000 * 60 * 3;//milsecs

    /**
     * STATE_CANCELLED is terminal: setState and setConnectionType ignore every write once it is
     * reached.
     */
    public static final int STATE_PENDING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CANCELLED = 3;

    
    /**
     * getConnectionType reports CONNECT_TYPE_NONE after cancel whatever value is stored.
     */
    public static final int CONNECT_TYPE_NONE = 0;
    public static final int CONNECT_TYPE_LAN_ACCESS = 1;
    public static final int CONNECT_TYPE_TUNNEL = 2;

    /**
     * Listeners get onConnectResult with a null exception on success, and onConnectClose only when
     * an active tunnel link closes.
     */
    public interface IConnectionCallback {
        void onConnectResult(HcConnection conn, boolean bSuccess,HcOperationException e);
        void onConnectClose(HcConnection conn);
    }

    private UserContext mUserContext;
    private String mRemoteDeviceId;
    
    /**
     * Declared volatile so that a write made on one thread is seen by reads on other threads.
     */
    private volatile int mConnectionType = CONNECT_TYPE_NONE;//CONNECT_TYPE_NONE, CONNECT_TYPE_LAN_ACCESS or CONNECT_TYPE_TUNNEL

    /**
     * Created in the constructor and set to null by cancel only if it was mid-connect; the
     * background task copies it to a local first because cancel can clear it concurrently.
     */
    private LanAccessConnection mLanAccessConnection;
    /**
     * Null until onPostExecute obtains a tunnel; it is cleared on cancel, when starting the tunnel
     * throws, and when the tunnel reports closed.
     */
    private TunnelConnection mTunnelConnection;
    
    /**
     * Notified in the order added, and cleared by cancel so that later results reach no one.
     */
    private ArrayList<IConnectionCallback> mCallbacks;
    /**
     * Non-null while a wake-up runs, so startWakeUp refuses to start a second one; cleared in
     * onPostExecute or by cancel.
     */
    private AsyncTask<Void, Void, Boolean> mWakingUpTask;
    private AtomicInteger mState = new AtomicInteger(STATE_PENDING);
    
    /**
     * Registers with the tunnel manager at once, so tunnel callbacks can arrive before connect;
     * they are filtered by identity against mTunnelConnection, which stays null until a tunnel is
     * requested.
     */
    public HcConnection(UserContext userContext, String remoteDeviceId) {
        mUserContext = userContext;
        mRemoteDeviceId = remoteDeviceId;
        mLanAccessConnection = new LanAccessConnection(mUserContext, remoteDeviceId);
        mTunnelConnection = null;
        TunnelConnectionManager.INSTANTCE.addCallback(this);
        mCallbacks = new ArrayList<IConnectionCallback>();
    }
    
    public void addCallback(IConnectionCallback cb) {
        mCallbacks.add(cb);
    }
    
    public void removeCallback(IConnectionCallback cb) {
        mCallbacks.remove(cb);
    }
    
    public boolean isPending() {
        return mState.get() == STATE_PENDING;
    }
    
    public boolean isConnecting() {
        return mState.get() == STATE_CONNECTING;
    }
    
    public boolean isConnected() {
        return mState.get() == STATE_CONNECTED;
    }
    
    public boolean isCancelled() {
        return mState.get() == STATE_CANCELLED;
    }

    /**
     * Ignoring writes after cancel keeps late results from the task or the tunnel manager from
     * reviving a cancelled connection.
     */
    private void setState(int state) {
        if (!isCancelled()) {
            mState.set(state);
        }
    }
    
    public int getConnectionType() {
        if (!isCancelled()) {
            return mConnectionType;
        } else {
            return CONNECT_TYPE_NONE;
        }
    }
    
    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }
    
    private void setConnectionType(int type) {
        if (!isCancelled()) {
            mConnectionType = type;
        }
    }

    /**
     * The type is reset before the state becomes cancelled because the setters refuse writes
     * afterwards. Only one link is torn down: the LAN link if it is mid-connect, otherwise the
     * tunnel if one exists. A second call does nothing.
     */
    public void cancel() {
        Log.d(TAG, "cancel isCancelled()=" + isCancelled());
        if (!isCancelled()) {
            if (isConnecting() && mWakingUpTask != null) {
                // cancel(true) may interrupt the background thread, and AsyncTask then skips
                // onPostExecute, so the reference is cleared here instead.
                mWakingUpTask.cancel(true);
                mWakingUpTask = null;
            }
            setConnectionType(CONNECT_TYPE_NONE);
            setState(STATE_CANCELLED);

            if (mLanAccessConnection != null && mLanAccessConnection.isConnecting()) {
                mLanAccessConnection.cancel();
                mLanAccessConnection = null;
            } else if (mTunnelConnection != null) {
                TunnelConnectionManager.INSTANTCE.closeConnection(mTunnelConnection);
                mTunnelConnection = null;
            }
            TunnelConnectionManager.INSTANTCE.removeCallback(this);
            mCallbacks.clear();
        }
    }
    
    
    private void sendConnectionFailed(HcOperationException e) {
        for (IConnectionCallback cb : mCallbacks) {
            cb.onConnectResult(HcConnection.this, false, e);
        }
    }
    
    private void sendConnectionSuccess() {
        for (IConnectionCallback cb : mCallbacks) {
            cb.onConnectResult(HcConnection.this, true, null);
        }
    }
    
    private void sendConnectionClose() {
        for (IConnectionCallback cb : mCallbacks) {
            cb.onConnectClose(HcConnection.this);
        }
    }

    /**
     * Returns without doing anything when cancelled, already connecting, or already connected
     * unless bForce is set. With no network it fails at once, notifying listeners with code 206
     * and leaving the state pending; otherwise it marks the connection as connecting and starts
     * the wake-up.
     */
    public void connect(boolean bForce) {
        Log.d(TAG, "connect() bForce=" + bForce + " mState=" + mState.get() + " isNetworkConnected=" + mUserContext.isNetworkConnected());
        if (isCancelled() || (!bForce && isConnected()) || isConnecting() ) {
            return;
        }
        
        if (!mUserContext.isNetworkConnected()) {
            HcOperationException hcOperationException = new HcOperationException(206, "network is unavailable");
            setState(STATE_PENDING);
            setConnectionType(CONNECT_TYPE_NONE);
            sendConnectionFailed(hcOperationException);
            return;
        }
        
        setState(STATE_CONNECTING);
        setConnectionType(CONNECT_TYPE_NONE);
        
        startWakeUp(WAKEUP_TIMEOUT);
    }
    
    /**
     * Integer division truncates: with secTimeOut 30, an elapsed 30999 ms gives 30, which is not
     * greater than 30, so false; 31000 ms gives 31 and true.
     */
    private boolean isWakeUpTimeOut(long sTime, long secTimeOut) {
        if (secTimeOut < (System.currentTimeMillis() - sTime)/1000) {
            return true;
        } else {
            return false;
        }
    }
    
    private void startWakeUp(final long secTimeOut){
        Log.d(TAG, "wakeUp mWakingUpTask=" + mWakingUpTask);
        if (mWakingUpTask != null) {
        	return;
        }
        
	    // doInBackground decides whether the device is reachable and may bring up the LAN link;
	    // onPostExecute, on the main thread, chooses between LAN and tunnel and reports the
	    // outcome.
	    mWakingUpTask = new AsyncTask<Void, Void, Boolean>(){
	        // This default (code 999, empty message) is what listeners get when the task fails
	        // without a more specific error, for example when the wake-up loop times out.
	        private HcOperationException hcOperationException = new HcOperationException(999, "");
	        @Override
	        protected Boolean doInBackground(Void... params) {
	            // Inside the task, isCancelled() resolves to AsyncTask's own flag, which is set by
	            // mWakingUpTask.cancel(true), not to the outer connection state.
	            if (isCancelled()) {
	                return false;
	            }
	            
	            // Start of the timeout window used by every isWakeUpTimeOut check below.
	            long sendCallTime = System.currentTimeMillis();
	            HcDevice selectedDevice = null;
	            try {
	            	// Try to refresh 
	                selectedDevice = mUserContext.getDeviceMananger()
	                        .getHcDevice(getRemoteDeviceId(), true);
	            } catch (HcOperationException e) {
	                hcOperationException = e;
	                return false;
	            }

                if(DBG) Log.d(TAG, "Wakeup mUserContext.isWifiConnected()=" + mUserContext.isWifiConnected()); // can be false
                if(DBG) Log.d(TAG, "Wakeup selectedDevice=" + selectedDevice); 
	            if(DBG) if(selectedDevice != null) {
                    Log.d(TAG, "wakeUp selectedDevice1 Name  ="
                            + selectedDevice.getName()); 
                    Log.d(TAG, "wakeUp selectedDevice1 Status=" + selectedDevice.getStatus()); 
                }
	            // A device the manager cannot find fails with code 5.
	            if (selectedDevice == null ) {
	                hcOperationException = new HcOperationException(5, "device is missing");
	                return false;
	            }
                
                // An online device is refreshed only if it is stale, for example when its last
                // refresh was 200000 ms ago, more than 180000; any other device is always
                // refreshed so that its current status is known.
                try {
                    if (selectedDevice != null && selectedDevice.isOnline()) {
                        long refreshTime = System.currentTimeMillis() - selectedDevice.getmLastRefreshTime();
                        Log.d(TAG, "jdoe refreshTime:" + refreshTime);
                        if (refreshTime > REFRESH_TIME) {
                            Log.d(TAG, "jdoe 1111111111111111111111111111");
                            mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
                        }
                    } else {
                        mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
                    }
                } catch (HcOperationException e) {
                    hcOperationException = e;
                    return false;
                }
	            

	            LanAccessConnection localLanAccessConnection = mLanAccessConnection;
	            // The local copy is used for the rest of the task, so a later cancel cannot null
	            // it between the check and the call.
	            if ( localLanAccessConnection != null ) { // Avoid concurrent access issue because mLanAccessConnection can be set to null when cancelled.
	            	localLanAccessConnection.resetParam();
	            }
	            
	            Log.d(TAG, "selectedDevice.getID:" + selectedDevice.getID() + ", selectedDevice.getStatus()" + selectedDevice.getStatus());
                // An offline device fails with 6990 and no wake-up is attempted.
                if (selectedDevice.isOffline()) {
                    Log.d(TAG, "selectedDevice.isOffline()");
                    hcOperationException = new HcOperationException(6990, "homecloud is offline!");
                    return false;
                }
	            
	            // Online: LAN is tried only on Wi-Fi, and true is returned whatever the LAN
	            // outcome, leaving onPostExecute to fall back to the tunnel when LAN is not
	            // connected.
	            if ( selectedDevice.isOnline() ) { 
	                if ( ENABLE_LAN_ACCESS && mUserContext.isWifiConnected() ) {
    	                try {
    	                    if (DBG) Log.d(TAG, "start lanAccessConnection connect() , connected =" + localLanAccessConnection.isConnected());
    	                    if (localLanAccessConnection != null && localLanAccessConnection.connect()) {
    	                        Log.d(TAG, "lanAccessConnection.connect() success in wakeup");
    	                    }
    	                    if (DBG) Log.d(TAG, "end   lanAccessConnection connect(),  connected =" + localLanAccessConnection.isConnected());
    	                } catch (HcOperationException e) {
    	                	// Only recorded; the tunnel is tried when LAN access is not connected.
    	                    hcOperationException = e; 
    	                }	                
	                }
	                return true;
	            }
	            else if (selectedDevice.isNicAlive() && !isWakeUpTimeOut(sendCallTime,secTimeOut)) {
                    if (isCancelled()) {
                        return false;
                    }
    	            if (DBG) Log.d(TAG, "WakeUp " + getRemoteDeviceId());
    	            try {
    	            	// Wake-up device and check if it is already online.
    	            	long wakeupTime = System.currentTimeMillis();
    	                WakeupDeviceResult wakeupDeviceResult = (new WakeupDevice(mUserContext, selectedDevice.getDeviceManagerHost(), getRemoteDeviceId())).execute();
    	                if (isCancelled()) {
    	                    return false;
    	                }
    	                
    	                if (DBG) Log.d(TAG ,"WakeUp wakeupDeviceResult " + wakeupDeviceResult.isResultSuccess());
    	                
    	                // On success, the wake-up duration is logged and the loop below runs until
    	                // the device reports online.
    	                if (wakeupDeviceResult.isResultSuccess() ) {
                            long wakeUpTime = System.currentTimeMillis() - wakeupTime;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            String currentTime = sdf.format(new Date());
                            SendLogHelper.getSendLogHelperInstance().sendLog(HcConstants.API_WAKEUPDEVICE,
                                    getRemoteDeviceId(), wakeupDeviceResult.getResultCode(), "",
                                    currentTime, wakeUpTime, "", "");
    	                    // Each pass checks the timeout and returns false once it has passed,
    	                    // tries LAN on Wi-Fi and returns true on success, otherwise sleeps,
    	                    // then refreshes the device status; once the device reports online the
    	                    // loop ends with true so that onPostExecute can use the tunnel.
    	                    do{
    	                    	// Try LAN Access if WiFi connection is available.
                            	if(isWakeUpTimeOut(sendCallTime, secTimeOut)) {
                            		return false;
                            	}
    	                        else if (mUserContext.isWifiConnected()) {
    	                            if (DBG) {
    	                                Log.d(TAG, "...try lanAccess start... ");
                                        if (localLanAccessConnection != null){
                                            Log.d(TAG, "  lanAccessConnection isPending   =" + localLanAccessConnection.isPending());
                                            Log.d(TAG, "  lanAccessConnection isConnecting=" + localLanAccessConnection.isConnecting());
                                            Log.d(TAG, "  lanAccessConnection isConnected =" + localLanAccessConnection.isConnected());
                                            Log.d(TAG, "  lanAccessConnection isCancelled =" + localLanAccessConnection.isCancelled());
                                        }
                                        Log.d(TAG, "...try lanAccess end..... ");
    	                            }
                                    if (localLanAccessConnection != null
                                            && localLanAccessConnection.connect()) {
    	                                Log.d(TAG, "lanAccessConnection.connect() success in wakeup");
    	                                return true;
    	                            }
    	                        } else { // else to wait until either parameter condition is changed
                                    try {
                                        if (DBG) Log.d(TAG, "WakeUp sleep...");
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
    	                        if (isCancelled()) {
                                    return false;
                                }
    	                        try {
    	                        	// Check if device is already online.
                                    mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
                                } catch (HcOperationException e) {
                                    hcOperationException = e;
                                    return false;
                                }
    	                    }while(!selectedDevice.isOnline());
                            return true;
    	                }
                        // A failed wake-up logs its result and a loginfinish event carrying
                        // LOGIN_FINISH_WAKEUPDEVICE, then falls through to return false with the
                        // default exception.
                        long wakeUpTime = System.currentTimeMillis() - wakeupTime;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        String currentTime = sdf.format(new Date());
                        SendLogHelper.getSendLogHelperInstance().sendLog(HcConstants.API_WAKEUPDEVICE,
                                selectedDevice.getID(), wakeupDeviceResult.getResultCode(), "",
                                currentTime, wakeUpTime, "", "");
                        SendLogHelper.getSendLogHelperInstance().sendLog(HcConstants.API_LOGINFINISH,
                                selectedDevice.getID(), HcConstants.LOGIN_FINISH_WAKEUPDEVICE, "",
                                currentTime, wakeUpTime, "", "");
    	            } catch (HcOperationException e) {
    	                hcOperationException = e;
    	                Log.e(TAG, e.toString());
    	            } 
	            }
	            
	            // Reached when the device is neither online nor interface-alive, when the window
	            // had already passed, or when the wake-up request failed or threw.
	            return false;
	        }
	
	        @Override
	        protected void onPostExecute(Boolean result) {
	            if (DBG) {
	                Log.d(TAG, "WakingUp onPostExecute result=" + result + " isCancelled()=" + isCancelled());
                    if (mLanAccessConnection != null) {
                        Log.d(TAG, "WakingUp onPostExecute isConnected=" + mLanAccessConnection.isConnected());
                    }
	                if (hcOperationException != null) {
	                    Log.d(TAG, "WakingUp onPostExecute hcOperationException error code=" + hcOperationException.getErrCode());
	                    Log.d(TAG, "WakingUp onPostExecute hcOperationException error message=" + hcOperationException.getMessage());
	                }
	            }
	            
	            // Cleared before the cancel check so that a later connect can start a fresh task.
	            mWakingUpTask = null;
	            
	            // This is again the task's flag; a cancelled outer connection is still covered
	            // because its setters ignore writes and its listener list was cleared.
	            if (isCancelled()) {
	                return;
	            }
	            
	            if (result) {
	                // A LAN link already connected by doInBackground wins over the tunnel.
	                if (mLanAccessConnection != null && mLanAccessConnection.isConnected()) {
	                    Log.d(TAG, "WakingUp  mLanAccessConnection.isConnected()");
	                    setConnectionType(CONNECT_TYPE_LAN_ACCESS);
	                	setState(STATE_CONNECTED);
	                    sendConnectionSuccess();
	                    return;
	                } else if(mUserContext.isNetworkConnected()) {
                        try {
                            if (mTunnelConnection == null) {
                                mTunnelConnection = TunnelConnectionManager.INSTANTCE
                                        .getTunnelConnection(mUserContext,
                                                mUserContext.getUserId(), mRemoteDeviceId);
                            }
                            TunnelConnectionManager.INSTANTCE.connect(mTunnelConnection,true);
                            return;
                        } catch (HcOperationException e) {
                            // Failing to start the tunnel drops the reference and falls through to
                            // the failure report below.
                            hcOperationException = e;
                            mTunnelConnection = null;
                        }
	                } else {
	                    hcOperationException = new HcOperationException(206, "network is not available");
	                }
	            }
	            
	            // Reached when the task returned false or when no tunnel could be started.
	            setConnectionType(CONNECT_TYPE_NONE);
	            setState(STATE_PENDING);
	            sendConnectionFailed(hcOperationException);
	        }
	        
	    };
	    mWakingUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public String getDownloadUrl(String entryId) throws HcOperationException {
        String downloadUrl = "";
        ApiConfig apiConfig = getApiConfig(false);
        if (apiConfig != null) {
            switch (getConnectionType()) {
                case CONNECT_TYPE_LAN_ACCESS: {
                    String httpApiConfig = apiConfig.webRelay.replace(":50443", ":50080");
                    downloadUrl = "http://" + httpApiConfig + "/webrelay/directdownload/"
                            + apiConfig.token + "/?fi=" + entryId;
                    break;
                }
                case CONNECT_TYPE_TUNNEL: {
                    // Through the tunnel, the webRelay address carries the tunnel's local HTTPS
                    // port, which is swapped for its local HTTP port.
                    String httpApiConfig = apiConfig.webRelay.replace(
                            ":" + mTunnelConnection.getLocalHttpsPort(),
                            ":" + mTunnelConnection.getLocalHttpPort());
                    downloadUrl = "http://" + httpApiConfig + "/webrelay/directdownload/"
                            + apiConfig.token + "/?fi=" + entryId;
                    break;
                }
                default: {
                    break;
                }

            }
        }
        if (DBG) Log.d(TAG,"getDownloadUrl() apiConfig != null =" + (apiConfig != null) );
        if (DBG) Log.d(TAG,"getDownloadUrl() ConnectionType="     + getConnectionType() );
        if (DBG) Log.d(TAG,"getDownloadUrl() downloadUrl   = "    + downloadUrl );
        return downloadUrl;
    }

    /**
     * Returns the active link's config only while connected; it is null when the type is none or
     * the matching link reference is null. isUpload is passed through.
     */
    synchronized public ApiConfig getApiConfig(boolean isUpload) throws HcOperationException {
        Log.d(TAG, "getApiConfig() ConnectionType=" + getConnectionType() );
        if (isConnected()) {
            switch (getConnectionType()) {
            case CONNECT_TYPE_LAN_ACCESS:
                if (mLanAccessConnection != null) {
                    return mLanAccessConnection.getApiConfig(isUpload);
                } else {
                    return null;
                }
            case CONNECT_TYPE_TUNNEL:
                if (mTunnelConnection != null) {
                    return mTunnelConnection.getApiConfig(isUpload);
                } else {
                    return null;
                }
            default:
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onIPChanged() {
        if (mLanAccessConnection != null) {
            mLanAccessConnection.resetParam();
        }
        if (mConnectionType == CONNECT_TYPE_LAN_ACCESS) {
            mConnectionType = CONNECT_TYPE_NONE;
            mState = new AtomicInteger(STATE_PENDING);
        }
    }

    @Override
    public void onInitComplete(Boolean result, String appToken) {
		if(DBG) Log.d(TAG, "onInitComplete result=" + result);
    }

    @Override
    public void onDeInitComplete(Boolean result, String appToken) {
    	if(DBG) Log.d(TAG, "onDeInitComplete result=" + result);
    	if(DBG) Log.d(TAG, "onDeInitComplete isCancelled()=" + isCancelled());
    	if(DBG) Log.d(TAG, "onDeInitComplete appToken=" + appToken);
    	if(DBG) Log.d(TAG, "onDeInitComplete mTunnelConnection != null is " + (mTunnelConnection != null));
    	if(DBG) Log.d(TAG, "onDeInitComplete isConnecting()=" + isConnecting());
    }

    @Override
    public void onConnectResult(TunnelConnection tunnel, boolean bSuccess) {
        if (isCancelled() || mTunnelConnection == null || mTunnelConnection != tunnel ) {
            return;
        }
        if (DBG) Log.d(TAG, "onConnectResult result=" + bSuccess);
        if (bSuccess) {
            setConnectionType(CONNECT_TYPE_TUNNEL);
            setState(STATE_CONNECTED);
            sendConnectionSuccess();
        } else {
            setConnectionType(CONNECT_TYPE_NONE);
            setState(STATE_PENDING);
            HcOperationException e = new HcOperationException(6005, "");
            sendConnectionFailed(e);
        }
    }

    @Override
    public void onConnectionClosed(TunnelConnection tunnel) {
        if (isCancelled() || mTunnelConnection == null || mTunnelConnection != tunnel) {
            return;
        }
        
        if (DBG) Log.d(TAG,"onConnectionClosed");
        if (getConnectionType() == CONNECT_TYPE_TUNNEL) {
            setConnectionType(CONNECT_TYPE_NONE);
            setState(STATE_PENDING);
            sendConnectionClose();
        }
        mTunnelConnection = null;
    }

    @Override
    public void onConnectionTimeOut(TunnelConnection tunnel) {
        if (isCancelled() || mTunnelConnection == null || mTunnelConnection != tunnel) {
            return;
        }
        if (DBG) Log.d(TAG, "onConnectionTimeOut");
        if (getConnectionType() == CONNECT_TYPE_TUNNEL) {
            setConnectionType(CONNECT_TYPE_NONE);
            setState(STATE_PENDING);
        }
    }
}
