/*
 * Manages tunnel connections to remote devices through a separate tunnel service reached by
 * Android Messengers. It keeps one TunnelConnection per remote device id, gives each a pair of
 * local HTTP and HTTPS ports, and drives it through wake-up, make-call (what 3) and hang-up (what
 * 4) requests. Library init and deinit (what 1 and 2) are tracked by mInitTask, mDeInitTask,
 * mIsInited and mCurAppToken; connect() either waits for a pending init, starts one, or wakes the
 * connection directly. The service's answers come in through the on...Completion and event
 * methods, which post their work to the main looper. Outcomes go to registered
 * TunnelConnectionManagerCallback listeners.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.homecloud.request.UpdateProfile;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The setConnection... helpers and wakingUpConnection used below are not declared in this class
 * and come from the TunnelConnection.Friend base. Implementing the wake-up listener lets
 * startWakingUp pass this, so wake-up results arrive in onConnectionWakeUp.
 */
public class TunnelConnectionManager extends TunnelConnection.Friend implements TunnelConnection.onConnectionWakeUpListener{
	private static final String TAG = "TunnelConnectionManager.java";
	private static final boolean DBG = HcConstants.DBG;
	/**
	 * Passed unchanged to wakingUpConnection as the wake-up limit for every connection.
	 */
	private static final long WAKEUP_TIMEOUT = 30;
	
	/**
	 * The constructor scans blocks of four ports: block i covers HTTP 5560+4i to 5563+4i and HTTPS
	 * 6671+4i to 6674+4i. With 275 blocks the highest HTTP port is 5560+274*4+3 = 6659, which
	 * stays below the HTTPS base.
	 */
	private static final int HTTP_PORT_BASE = 5560;
	private static final int HTTPS_PORT_BASE = 6671;
	private static final int MAX_HTTP_PORT_INDEX = 275;
	
	/**
	 * Holds the token and app data for one init request. While an instance sits in mInitTask,
	 * isIniting() is true. The completion handlers read its token to learn which token the
	 * finished init belonged to, which may differ from mCurAppToken by then.
	 */
	private class InitTask{
		String appToken =null;
		String appData = null;
		public String getAppToken() {
			return appToken;
		}
		public InitTask(String appToken, String appData){
			this.appToken = appToken;
			this.appData = appData;
		}
		
		/**
		 * Sends what 1 when the service messenger exists. Otherwise it sends what 111 to this
		 * side's own messenger and retries from onPostExecute. Exceptions in the retry are only
		 * logged; others report the init as failed.
		 */
		public void sendInitRequest(){
			Log.d(TAG, "InitTask sendInitRequest hasAppToken:" + (appToken != null) + ", appData:" + appData);
			try {
				Log.d(TAG, "InitTask send msg!");
				if (CloudStorageService.getTunnelConnectionServiceMessenger() != null) {
					TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
					msgObj.setToken(appToken);
					msgObj.setAppData(appData);
					
					// The message object travels in the bundle under "bundle_key_msgobj", and
					// replyTo is this side's messenger, so the service's answers come back to it.
					Message msg = Message.obtain(null, 1);
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_msgobj", msgObj);
					msg.setData(bundle);
					msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
					CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
				} else {
					Message msg = Message.obtain(null, 111);
					CloudStorageService.getTunnelConnectionMessenger().send(msg);

					// wait up to about 5 seconds for the service messenger to become available
					new AsyncTask<Void, Long, Boolean>() {

						private boolean result = false;

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// The loop tests the messenger at most eleven times with ten 500
								// ms sleeps between them. result becomes true whether or not the
								// messenger appeared; only an exception leaves it false.
								int counter = 0;
								while (CloudStorageService
										.getTunnelConnectionServiceMessenger() == null
										&& counter <= 9) {
									Thread.sleep(500);
									counter++;
								}
								if (DBG) {
									Log.d(TAG, "counter:" + counter);
								}

								result = true;
							} catch (InterruptedException e) {
								Log.e(TAG, "executeShare error:" + e.toString());
							} catch (Exception e) {
								Log.e(TAG, "executeShare Exception error:"
										+ e.toString());
							}
							return result;
						}
	
						@Override
						protected void onPostExecute(Boolean bSuccess) {
							// onPostExecute runs on the main thread and checks the messenger again
							// instead of trusting bSuccess. An interrupted wait can still send if
							// the messenger has arrived in the meantime.
							if (CloudStorageService
									.getTunnelConnectionServiceMessenger() == null) {
								// failToInitLib clears mInitTask, so isIniting() turns false, and
								// started connections that are still waiting get a failed connect
								// result.
								failToInitLib(false);
							} else {
								try {
									TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
									msgObj.setToken(appToken);
									msgObj.setAppData(appData);

									Message msg = Message
											.obtain(
													null,
													1);
									Bundle bundle = new Bundle();
									bundle.putParcelable(
											"bundle_key_msgobj",
											msgObj);
									msg.setData(bundle);
									msg.replyTo = CloudStorageService
											.getTunnelConnectionMessenger();
									CloudStorageService
											.getTunnelConnectionServiceMessenger()
											.send(msg);
								} catch (Exception e) {
									Log.e(TAG, "sendInitRequest onPostExecute Exception:"
											+ e.toString());
									e.printStackTrace();
								}
							}
						}
	
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				Log.e(TAG, "sendInitRequest Exception:"
						+ e.toString());
				e.printStackTrace();
				// A failure on the synchronous send path ends the init the same way as a timed-out
				// wait.
				failToInitLib(false);
			}
		}
	}
	
	/**
	 * One deinit request (what 2) for a single library instance id. Every caller in this class
	 * passes false for bDeInitAll.
	 */
	private class DeInitTask{
		String appToken =null;
		int inst_id = 0;
		boolean bDeInitAll = false;
		public String getAppToken() {
			return appToken;
		}
		public DeInitTask(String appToken, int inst_id, boolean bDeInitAll){
			this.appToken = appToken;
			this.inst_id = inst_id;
			this.bDeInitAll = bDeInitAll;
		}
		
		public void sendDeInitRequest(){
			Log.d(TAG, "InitTask sendDeInitRequest");
			TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
			msgObj.setToken(appToken);
			msgObj.setInstId(inst_id);
			msgObj.setbDeInitAll(bDeInitAll);
			Message msg = Message.obtain(null, 2);
			Bundle bundle = new Bundle();
			bundle.putParcelable("bundle_key_msgobj", msgObj);
			msg.setData(bundle);
			msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
			try {
				// With no service messenger the call on null throws and is only logged.
				// mDeInitTask is cleared only in onDeInitLibCompletion, so isDeIniting() stays
				// true until a deinit completion arrives.
				CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
			} catch (Exception e) {
				Log.e(TAG, "sendDeInitRequest e.toString():" + e.toString());
			}
		}
	}	
	
	/**
	 * onInitComplete and onDeInitComplete carry the token of the request that finished, which need
	 * not equal getAppToken(). onConnectResult is normally delivered through sendConnectResult,
	 * once per attempt that was marked as started.
	 */
	public interface TunnelConnectionManagerCallback{
		void onInitComplete(Boolean bSuccess, String appToken);
		void onDeInitComplete(Boolean bSuccess, String appToken);
		void onConnectResult(TunnelConnection connection, boolean bSuccess);
		void onConnectionClosed(TunnelConnection connection);
		void onConnectionTimeOut(TunnelConnection connection);
		void onIPChanged();
	}
	/**
	 * Listeners are notified in order of registration. Most notifications run on the main looper,
	 * but onDestroy and closeConnection notify on the caller's thread.
	 */
	private ArrayList<TunnelConnectionManagerCallback> mCallbacks = new ArrayList<TunnelConnectionManagerCallback>();
	
	/**
	 * A null is ignored. A listener added twice is notified twice, because the list keeps
	 * duplicates, and removeCallback drops one occurrence.
	 */
	public void addCallback(TunnelConnectionManagerCallback callback){
		if(callback != null)
			mCallbacks.add(callback);
	}
	
	public void removeCallback(TunnelConnectionManagerCallback callback){
		if(callback != null)
			mCallbacks.remove(callback);
	}
	
	/**
	 * This is the token the library should be inited with; tunnelInit and onDeInitLibCompletion
	 * send it in InitTask.
	 */
	private String mCurAppToken = null;
	private volatile Handler mMainHandler = null;
	/**
	 * Non-null while an init request is in flight. It is cleared in onInitLibCompletion or
	 * failToInitLib.
	 */
	private volatile InitTask mInitTask = null;
	/**
	 * Holds only the most recent deinit request; several requests sent in a row overwrite each
	 * other.
	 */
	private volatile DeInitTask mDeInitTask = null;
	private volatile boolean mIsInited = false;
	
	public boolean isIniting(){
		return mInitTask != null;
	}
	
	public boolean isDeIniting(){
		return mDeInitTask != null;
	}
	
	/**
	 * Null-safe equality: two nulls count as equal, and a single null never matches.
	 */
	private boolean isTokenEqualsForTunnel(String token1, String token2){
		if(token1 == null && token2 == null){
			return true;
			
		} else if(token1 != null && token2 != null) {
			if(token2.equals(token1)){
				return true;
			}
			
			return false;
		} 
		return false;
	}
	
	/**
	 * Keyed by remote device id. A cancelled entry stays until removeConnection runs. When more
	 * than four devices are used, several entries can share one port pair.
	 */
	private HashMap<String, TunnelConnection> mTunnelConnections = new HashMap<String, TunnelConnection>();
	
	/**
	 * Only connections that are not cancelled are removed, set to state -1 and reported closed.
	 * Cancelled ones stay in the map, and no deinit is sent. The loop iterates over a copy because
	 * it removes entries from the map.
	 */
	public void onDestroy(){
		Log.d(TAG, "onDestroy set mIsInited to false!");
		mIsInited = false;
		for(TunnelConnection connection: new ArrayList<TunnelConnection>(mTunnelConnections.values())){
			if(!connection.isCancel()){
				mTunnelConnections.remove(connection.getRemoteDeviceId());
				setConnectionState(connection, -1);
				for(TunnelConnectionManagerCallback callback: mCallbacks){
					callback.onConnectionClosed(connection);
				}
			}
		}
	}
	
	/**
	 * Returns true when the change needs a re-init and clears mIsInited on every path that returns
	 * true. Example: when inited with "A", setting "A" returns false and changes nothing. Setting
	 * "B" in that state returns true and clears mIsInited, but leaves mCurAppToken as it was. When
	 * not inited and not busy, the new token is stored.
	 */
	public boolean setAppToken(String appToken) {
		if(DBG){
			Log.d(TAG, "  ---- setAppToken start ----  ");
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  ---- setAppToken end ----  ");
		}
		
		//token is null
		if(appToken == null){
			// A null token is stored only while an init or deinit is in flight. The completion
			// handlers then see a token mismatch; onInitLibCompletion, for example, deinits
			// instead of waking connections.
			if(mCurAppToken != null){
				if(isIniting()){
					mCurAppToken = appToken;
					
				} else if(isDeIniting()){
					mCurAppToken = appToken;
				
				}
				
				mIsInited = false;
				return true;
			}
			return false;
		}
		
		
		// Computed before any branch, so the result reflects the token held before this call.
		boolean isEquals = isTokenEqualsForTunnel(mCurAppToken, appToken);
		Log.d(TAG, "setAppToken() isEquals=" + isEquals);
		
		//appToken is not null
		if(isIniting()){
			mCurAppToken = appToken;
			
		} else if(isDeIniting()){
			
			mCurAppToken = appToken;
			
		} else if(mIsInited){
			if(isEquals){
				return false;
			}
		} else {
			mCurAppToken = appToken;
		}
		
		mIsInited = false;
		return !isEquals;
	}
	
	

	public String getAppToken(){
		return mCurAppToken;
	}
	
	/**
	 * Filled by the constructor from one free block. Index i gives the port pair for a connection,
	 * and entry 0 of a connection's local ports identifies its slot.
	 */
	private final String[] LOCAL_HTTP_PORT;
	private final String[] LOCAL_HTTPS_PORT;
	
	/**
	 * Returns the first of the four slots whose HTTP port is not held by a non-cancelled
	 * connection, or -1. Example: with live connections on the ports at index 0 and 1, it returns
	 * 2.
	 */
	private int getFreePortIndex(){		
		int maxCnt = getMaxAvailableConnectionCount();
		for(int i = 0; i < maxCnt; i++){
			String port = LOCAL_HTTP_PORT[i];
			boolean bFound = true;
			Log.d(TAG, "getFreePortIndex mTunnelConnections.size():" + mTunnelConnections.size());
			for(TunnelConnection connection: mTunnelConnections.values()){
				if((!connection.isCancel())
					&&(connection.getLocalPort()[0].equals(port))){
					bFound = false;
					break;
				}
			}
			
			if(bFound){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Probes a port by binding a ServerSocket to it and closing it at once. Any exception, such as
	 * the port already being bound, yields false.
	 */
	private boolean isPortFree(int port){
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(ss != null){
				try {
					ss.close();
				} catch (Exception e2) {}
			}
		}
		return false;
	}
	
	/**
	 * Picks a victim when all four slots are busy. It prefers a non-cancelled connection whose
	 * isError() is true, and otherwise takes the first non-cancelled one in map order. It closes
	 * that connection and returns it, so its ports can be reused.
	 */
	private TunnelConnection closeFirstAvailableConnection(){
		if(DBG){
			Log.d(TAG, "closeFirstAvailableConnection start");
		}
		TunnelConnection retConn = null;
		
		if(DBG){
			Log.d(TAG, "closeFirstAvailableConnection find connection step1");
		}
		Log.d(TAG, "closeFirstAvailableConnection mTunnelConnections.size():" + mTunnelConnections.size());
		for(TunnelConnection connection: mTunnelConnections.values()){
			if((!connection.isCancel())
			&&(connection.isError())){
				if(DBG){
					Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId());
				}
				closeConnection(connection);
				retConn = connection;
				break;
			}
		}
		
		if(retConn == null){
			if(DBG){
				Log.d(TAG, "closeFirstAvailableConnection find connection step2");
			}
			for(TunnelConnection connection: mTunnelConnections.values()){
				if((!connection.isCancel())){
					if(DBG){
						Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId());
					}
					
					closeConnection(connection);
					retConn = connection;
					break;
				}
			}
			
		}
		return retConn;
	}
	
	/**
	 * Returns the existing entry for the device, or creates one on a free slot. When no slot is
	 * free, the new connection takes over the port pair of a connection closed for it. The lookup
	 * and insertion run under synchronized(this).
	 */
	public TunnelConnection getTunnelConnection(UserContext userContext, String userId, String deviceId) throws HcOperationException {
		if(userId == null || deviceId == null){
			return null;
		}
		
		if(DBG){
			Log.d(TAG, "  ---- getTunnelConnection start ----  ");
			Log.d(TAG, "  userId=" + userId);
			Log.d(TAG, "  deviceId=" + deviceId);
			Log.d(TAG, "  mCurAppToken != null is " + (mCurAppToken != null));
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
		}
		
		synchronized (this) {
			TunnelConnection connection = mTunnelConnections.get(deviceId);
			Log.d(TAG, "  connection()=" + connection);
			if(connection != null){
				Log.d(TAG, "  connection isCancel=" + connection.isCancel());
				Log.d(TAG, "  connection isConnected=" + connection.isConnected());
				if(connection.isCancel()){
					// While a cancelled connection is still in the map, requests for that device
					// fail with 6004 until removeConnection drops it.
					throw new HcOperationException(6004, "the connection has been canceled.");
				}
				
				return connection;
			}
			
			int freeIndex = getFreePortIndex();
			Log.d(TAG, "  freeIndex=" + freeIndex);
			if(freeIndex >= 0){
				connection = new TunnelConnection(userContext, userId, deviceId, new String[]{LOCAL_HTTP_PORT[freeIndex], LOCAL_HTTPS_PORT[freeIndex]});
				
			} else {
				// The closed connection can stay in the map until its hang-up completes.
				// removeConnection later hands the shared ports to this waiting connection.
				connection = closeFirstAvailableConnection();
				connection = new TunnelConnection(userContext, userId, deviceId, connection.getLocalPort());
				
			}
		
			mTunnelConnections.put(deviceId, connection);

			if(DBG){
				Log.d(TAG, "  ---- getTunnelConnection end ----  ");
			}
			
			return connection;
			
		}
	}
	
	/**
	 * This fixed count of 4 sizes the port arrays and limits how many connections hold distinct
	 * ports.
	 */
	public int getMaxAvailableConnectionCount(){
		return 4;
	}
	
	/**
	 * Start times for the durations sent with the "natinit" and "makecall" logs. They are shared
	 * fields, so with overlapping calls the make-call duration is measured from the latest
	 * startMakingCall.
	 */
	long startNatInit;
	long startMakeCall;

	/**
	 * Does nothing for null and throws 6004 for a cancelled connection. Otherwise it marks the
	 * attempt as started, so that sendConnectResult reports it.
	 */
	public void connect(TunnelConnection connection, boolean bforce) throws HcOperationException{
		if(DBG){
			Log.d(TAG, "  ---- connect start ----  ");
			Log.d(TAG, "  bforce  =" + bforce);
			if(connection != null){
				Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
				Log.d(TAG, "  isCancel=" + connection.isCancel());
				Log.d(TAG, "  isConnected=" + connection.isConnected());
				Log.d(TAG, "  state=" + connection.getState());
			}
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
		}
		if(connection == null){
			return;
		}
		
		if(connection.isCancel()){
			throw new HcOperationException(6004, "the connection has been canceled.");
		}
		
		// An already connected connection without bforce is reported as a success at once. With
		// bforce it is hung up, and onHangUpCallCompletion then sees the started flag and wakes it
		// again.
		if(connection.isConnected() && (!bforce)){
			// 如果是已经连接上
			// 回调给publisher
			sendConnectResult(connection, true);
			
		} else if(connection.isConnected()) {
			// 已经连接上，且强制重连
			setConnectionIsStarted(connection, true);
			// 挂断连接
			startHangup(connection);
			
		} else {
			// 准备重连
			setConnectionIsStarted(connection, true);
			
			// An errored connection goes back to state 0 before the init checks below.
			if(connection.isError()){
				setConnectionState(connection, 0);
			}
			// While an init is pending, nothing more happens here; onInitLibCompletion later wakes
			// every non-cancelled connection.
			if(!isIniting()){
				if(isDeIniting()){
					// A deinit of the current token, or with no token set, reports failure for a
					// connection in the none state.
					if(mCurAppToken == null || mCurAppToken.equals(mDeInitTask.getAppToken())){
						if(connection.isStateNone()){
							sendConnectResult(connection, false);
						}
					}
				} else if(mIsInited){
				
					if(connection.isStateNone()){
						startWakingUp(connection);
					}
				} else {
					// tunnelInit ignores a null or invalid token, so the connection then stays
					// started and waiting.
					tunnelInit(mCurAppToken);
				}
			}
		}
		
		Log.d(TAG, "  ---- connect end ----  ");
	}
	
	/**
	 * Sets state 4 before sending what 4 with the call id and instance id. onHangUpCallCompletion
	 * finishes the work.
	 */
	private void startHangup(TunnelConnection connection){
		if(DBG){
			Log.d(TAG, "  ---- startHangup start ----  ");
			Log.d(TAG, "  connection=" + connection);
			if(connection != null){
				Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
				Log.d(TAG, "  isCancel=" + connection.isCancel());
				Log.d(TAG, "  isConnected=" + connection.isConnected());
				Log.d(TAG, "  CallId=" + connection.getCallId());
				Log.d(TAG, "  instId=" + connection.getInstId());
			}
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  ---- startHangup end ----  ");
		}
		setConnectionState(connection, 4);
		
		TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
		msgObj.setCallId(connection.getCallId());
		msgObj.setInstId(connection.getInstId());
		Message msg = Message.obtain(null, 4);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bundle_key_msgobj", msgObj);
		msg.setData(bundle);
		msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
		try {
			CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
		} catch (Exception e) {
			Log.e(TAG, "startHangup e.toString():" + e.toString());
		}
	}
	
	/**
	 * Sends what 3 with both device ids, both local ports and the instance id.
	 * onMakeCallCompletion receives the result.
	 */
	private void startMakingCall(TunnelConnection connection){
		if(DBG){
			Log.d(TAG, "  ---- startMakingCall start ----  ");
			Log.d(TAG, "  connection=" + connection);
			if(connection != null){
				Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
				Log.d(TAG, "  isCancel=" + connection.isCancel());
				Log.d(TAG, "  isConnected=" + connection.isConnected());
				Log.d(TAG, "  instId=" + connection.getInstId());
			}
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  ---- startMakingCall end ----  ");
		}
		
		startMakeCall = System.currentTimeMillis();
		
		setConnectionState(connection, 2);
		
		TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
		msgObj.setFromDeviceId(connection.getLocalDeviceId());
		msgObj.setToDeviceId(connection.getRemoteDeviceId());
		msgObj.setHttpLocalPort(connection.getLocalHttpPort()); 
		msgObj.setHttpsLocalPort(connection.getLocalHttpsPort());
		msgObj.setInstId(connection.getInstId());
		Message msg = Message.obtain(null, 3);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bundle_key_msgobj", msgObj);
		msg.setData(bundle);
		msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
		try {
			CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
		} catch (Exception e) {
			Log.e(TAG, "startMakingCall e.toString():" + e.toString());
		}
	}
	
	/**
	 * Resets the call id to -1 so that older timeout or hang-up events cannot match by call id.
	 * The result arrives in onConnectionWakeUp.
	 */
	private void startWakingUp(TunnelConnection connection){
		if(DBG){
			Log.d(TAG, "startWakingUp connection id=" + connection.getRemoteDeviceId() + ", instId:" + connection.getInstId());
		}
		setConnectionState(connection, 1);
		setConnectionCallId(connection, -1);
		wakingUpConnection(connection, WAKEUP_TIMEOUT, this);
	}

	/**
	 * Drops the connection and reports it closed. It then looks for another connection waiting on
	 * the same HTTP port, one not cancelled, in the none state and started, which is the case when
	 * getTunnelConnection handed over a port pair.
	 */
	private void removeConnection(TunnelConnection connection){
		if(DBG){
			Log.d(TAG, "  ---- removeConnection start ----  ");
			Log.d(TAG, "  connection=" + connection);
			if(connection != null){
				Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
				Log.d(TAG, "  isCancel=" + connection.isCancel());
				Log.d(TAG, "  isConnected=" + connection.isConnected());
				Log.d(TAG, "  instId=" + connection.getInstId());
			}
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  ---- removeConnection end ----  ");
		}
		
		mTunnelConnections.remove(connection.getRemoteDeviceId());
		
		for (TunnelConnectionManagerCallback callback : mCallbacks) {
			callback.onConnectionClosed(connection);
		}
		TunnelConnection nextConnection = null;
		Log.d(TAG, "removeConnection mTunnelConnections.size():" + mTunnelConnections.size());
		for(TunnelConnection conn: mTunnelConnections.values()){
			if(!conn.isCancel()
				&&(conn.getLocalPort()[0].equals(connection.getLocalPort()[0]))
				&&(conn.isStateNone())
				&&(conn.isStartedToConnection())){
				nextConnection = conn;
				break;
			}
		}

		// The waiting connection is woken only when the library is inited; otherwise it gets a
		// failed result. While an init is pending it is left for onInitLibCompletion.
		if(nextConnection  != null){
			if(!isIniting()){
				if(isDeIniting()){
					if(mCurAppToken == null || isTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)){
						sendConnectResult(nextConnection, false);
					}
				} else if(mIsInited){
					startWakingUp(nextConnection);
				} else {
					sendConnectResult(nextConnection, false);
				}
			}
				
		}
	}
	
	/**
	 * The started flag is cleared before listeners run, so each started attempt produces at most
	 * one onConnectResult here. A call for a connection that is not started is silent.
	 */
	private void sendConnectResult(TunnelConnection connection, boolean bSuccess){
		if(DBG){
			Log.d(TAG, "  ---- sendConnectResult start ----  ");
			Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
			Log.d(TAG, "  bSuccess  =" + bSuccess);
			Log.d(TAG, "  isCancel=" + connection.isCancel());
			Log.d(TAG, "  isConnected=" + connection.isConnected());
			Log.d(TAG, "  isStartedToConnection()=" + connection.isStartedToConnection());
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  instId=" +  connection.getInstId());
			Log.d(TAG, "  ---- sendConnectResult end ----  ");
		}
		
		if(connection.isStartedToConnection()){
			setConnectionIsStarted(connection, false);
			for(TunnelConnectionManagerCallback callback : mCallbacks){
				callback.onConnectResult(connection, bSuccess);
			}
		}
	}
	
	/**
	 * Null and already cancelled connections are ignored, so repeated closes do nothing.
	 */
	public void closeConnection(TunnelConnection connection){
		if(DBG){
			Log.d(TAG, "  ---- closeConnection start ----  ");
			Log.d(TAG, "  connection=" + connection);
			if(connection != null){
				Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
				Log.d(TAG, "  isCancel=" + connection.isCancel());
				Log.d(TAG, "  isConnected=" + connection.isConnected());
				Log.d(TAG, "  instId=" +  connection.getInstId());
			}
			Log.d(TAG, "  mIsInited    =" + mIsInited);
			Log.d(TAG, "  isIniting()  =" + isIniting());
			Log.d(TAG, "  isDeIniting()=" + isDeIniting());
			Log.d(TAG, "  ---- closeConnection end ----  ");
		}
		if(connection == null || connection.isCancel()){
			return;
		}
		
		
		// The connection is marked cancelled first, so later completions and wake-up results treat
		// it as closing.
		setConnectionIsCancel(connection);
		// With no call in progress it is removed at once; a late wake-up result is then ignored
		// because the entry is gone. A connected one is hung up and removed in
		// onHangUpCallCompletion. In any other state it stays until onMakeCallCompletion or a
		// hang-up completion finds it cancelled.
		if(connection.isStateNone() || connection.isError() || connection.isWakingUp()){
			removeConnection(connection);
			
		} else {
			boolean isConnected = connection.isConnected();
			if(isConnected){
				startHangup(connection);
			}
			
		}
		
		
		if(DBG){
			Log.d(TAG, "  ---- closeConnection end ----  ");
		}
		
		
	}
	
	/**
	 * Collects the distinct instance ids of all entries, including cancelled ones, and closes the
	 * live connections. It then sends one deinit per instance id.
	 */
	public void exit(){
		Log.d(TAG, "exit mTunnelConnections.size():" + mTunnelConnections.size());
		ArrayList<Integer> instIdList = new ArrayList<Integer>();
		for(TunnelConnection connection: new ArrayList<TunnelConnection>(mTunnelConnections.values())){			
			if(!instIdList.contains(connection.getInstId())){
				instIdList.add(connection.getInstId());
			}
			if(!connection.isCancel()){					
				closeConnection(connection);
			}
		}
		
		int len = instIdList.size();
		Log.d(TAG, "exit len:" + len);
		for(int i = 0; i < len; i++){
			// Each request overwrites mDeInitTask, so only the last one is held.
			mDeInitTask = new DeInitTask(mCurAppToken, instIdList.get(i), false);
			mDeInitTask.sendDeInitRequest();
		}
				
		// When at least one deinit was created, isDeIniting() is true, so setAppToken(null) also
		// clears mCurAppToken. With an empty map the token is kept and only mIsInited is cleared.
		setAppToken(null);
	}
	
	/**
	 * Runs on the main looper. When inited, it deinits the given instance with a null token. In
	 * onDeInitLibCompletion that null differs from a non-null current token, so the library is
	 * re-inited with the current token.
	 */
	public void onIPChanged(String user_id, final String device_id, final int inst_id){
		if(DBG){
			Log.d(TAG, "onIPChanged, device_id = " + device_id + ", inst_id:" + inst_id);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				for(TunnelConnectionManagerCallback callback: mCallbacks){
					callback.onIPChanged();
				}
				
				if(mIsInited){
					mIsInited = false;
					mDeInitTask = new DeInitTask(null, inst_id, false);
					mDeInitTask.sendDeInitRequest();
				}
			}
		});
	}
	
	/**
	 * Finds the live connection with the matching call id. A connected one is hung up, with its
	 * started flag set to reconnect. onHangUpCallCompletion then wakes it again when reconnect is
	 * true, and otherwise reports a failed result. Listeners get onConnectionTimeOut whether or
	 * not the connection was connected.
	 */
	public void onTunnelTimeOut(String user_id, final int call_id, final boolean reconnect, final int inst_id){
		if(DBG){
			Log.d(TAG, "onTunnelTimeOut, call_id = " + call_id + "mIsInited=" + mIsInited + ", inst_id:" + inst_id);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "onTunnelTimeOut mTunnelConnections.size():" + mTunnelConnections.size());
				for (TunnelConnection connection : mTunnelConnections.values()) {
					int conCallId = connection.getCallId();
					if(DBG){
						Log.d(TAG, "onTunnelTimeOut, connection.getCallId()=" + conCallId + ", connection.getRemoteDeviceId()" + connection.getRemoteDeviceId());
					}
					if(!connection.isCancel() && (conCallId == call_id)){
						if(DBG){
							Log.d(TAG, "onTunnelTimeOut, found connection");
						}
						boolean isConnected = connection.isConnected();
						if (isConnected) {
							// reconnect
							Log.d(TAG,"reconnect " + connection.getRemoteDeviceId());
							setConnectionIsStarted(connection, reconnect);
							startHangup(connection);
						}
						
						for(TunnelConnectionManagerCallback callback: mCallbacks){
							callback.onConnectionTimeOut(connection);
						}
						
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Posts to the main looper only to read the user context. The profile update runs on a new
	 * thread, so the network request stays off the main thread. Errors, including a missing
	 * device, are only logged.
	 */
	public void onDetectNATtype(String user_id, final String device_id, final String strNATtype, final int inst_id){
		if(DBG){
			Log.d(TAG, "onDetectNATtype, strNATtype = " + strNATtype + ", inst_id:" + inst_id);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				final UserContext userContext = HomeCloudManager.getInstance().getUserContext(); 
				if (userContext != null){
					new Thread(){
						@Override
						public void run() {
							try {
								new UpdateProfile(userContext, userContext.getDeviceMananger().getHcDevice(device_id, false)
										.getDeviceManagerHost(), strNATtype).execute();
							} catch (HcOperationException e) {
								Log.e(TAG, e.toString());
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
							super.run();
						}
					}.start();
				} else{
					Log.w(TAG, "onDetectNATtype, userContext is null");
				}
				
			}
		});
	}
	
	/**
	 * Stores the call id so that onTunnelTimeOut and onHangUpCallCompletion can match later events
	 * by call id.
	 */
	public void onCallIdReady(String user_id, final String device_id, final int iCallID, final int inst_id){
		if(DBG){
			Log.d(TAG, "onCallIdReady, device_id = " + device_id + " iCallID = " + iCallID + ", inst_id:" + inst_id);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				TunnelConnection connection = mTunnelConnections.get(device_id);
				if(connection != null){
					setConnectionCallId(connection, iCallID);
				}
			}
		});
	}
	
	/**
	 * Only logs; the transaction id is not stored.
	 */
	public void onTransIDReady(String user_id, String device_id, final String strTransID, final int inst_id){
		if(DBG){
			Log.d(TAG, "onTransIDReady, device_id = " + device_id + " strTransID = " + strTransID + ", inst_id:" + inst_id);
		}
	}
	
	/**
	 * Created eagerly when the class loads, so the constructor's port probing runs then.
	 */
	public static final TunnelConnectionManager INSTANTCE = new TunnelConnectionManager();

	/**
	 * Chooses the first block whose first HTTP port can be bound; the other three ports in the
	 * block are not probed. Example: if 5560 is busy and 5564 is free, the ports are 5564 to 5567
	 * and 6675 to 6678.
	 */
	private TunnelConnectionManager(){
		int freePortCount = getMaxAvailableConnectionCount();
		
		LOCAL_HTTP_PORT = new String[freePortCount];
		LOCAL_HTTPS_PORT = new String[freePortCount];
		
		// use the first block of ports whose first http port is free
		for (int i = 0; i < MAX_HTTP_PORT_INDEX; i++) {
			int portIndex = HTTP_PORT_BASE + i * freePortCount;
			int index = HTTPS_PORT_BASE + i * freePortCount;
			boolean flag = isPortFree(portIndex);
			Log.d(TAG,"TunnelConnectionManager port:" + portIndex + ", i:" + i + ", flag:" + flag);
			if(!flag){
				continue;
			}
			
			for(int j = 0; j < freePortCount; j++, portIndex++, index++){
				LOCAL_HTTP_PORT[j] = String.valueOf(portIndex);
				LOCAL_HTTPS_PORT[j] = String.valueOf(index);
			}
			
			break;
		}
	}
	
	/**
	 * Created lazily with double-checked locking on the volatile field, so all posted work runs on
	 * the main looper.
	 */
	private Handler getMainHandler(){
		if(mMainHandler == null){
			synchronized (this) {
				if(mMainHandler == null){
					mMainHandler = new Handler(Looper.getMainLooper());
				}
			}
		}
		return mMainHandler;
	}
	
	
	/**
	 * Ends a failed init: it clears mInitTask, reports the failure with the init token and sets
	 * live connections to state 0. Started connections in the none state then get state -1 and a
	 * failed result.
	 */
	public void failToInitLib(final boolean bSuccess){
		if(DBG){
			Log.d(TAG, "failTonitLib, bSuccess = " + bSuccess);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String initAppToken = mInitTask.getAppToken();
				mInitTask = null;
				for(TunnelConnectionManagerCallback callback: mCallbacks){
					callback.onInitComplete(bSuccess, initAppToken);
				}
				
				for(TunnelConnection connection: mTunnelConnections.values()){
					if(!connection.isCancel()){
						setConnectionState(connection, 0);
					}
				}
				
				for(TunnelConnection connection: mTunnelConnections.values()){
					if((!connection.isCancel()) 
							&& (connection.isStartedToConnection())
							&& (connection.isStateNone())){
						setConnectionState(connection, -1);
						sendConnectResult(connection, false);
					}
				}
			}
		});
	}
	
	
	/**
	 * Sends the "natinit" log with the time since startNatInit; a failure adds a "loginfinish"
	 * entry with code 7. The state changes are posted to the main looper.
	 */
	public void onInitLibCompletion(String user_id, final boolean bSuccess, final boolean supportedUdp, final int statusCode,
			final String deviceId, final int nat_type, final int tnl_type, final int inst_id){
		if(DBG){
			Log.d(TAG, "onInitLibCompletion, user_id = " + user_id + " bSuccess = " + bSuccess + " supportedUdp = " + supportedUdp 
					+ " statusCode = " + statusCode + " nat_type = " + nat_type + " tnl_type = " + tnl_type + ", inst_id:" + inst_id);
		}
		
		long usedForNatInit = System.currentTimeMillis() - startNatInit;
		SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");       
	    final String date = sDateFormat.format(new Date());
	    final String natType = Integer.toString(nat_type);
	    final String tunnelType = Integer.toString(tnl_type);
	    if(bSuccess){
	    	SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode, "", date, usedForNatInit , 
					natType, tunnelType);
	    }else{
	    	SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode, "", date, usedForNatInit , 
					natType, tunnelType);
	    	SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", deviceId, 7, "", date, usedForNatInit , 
					natType, tunnelType);
	    }
	    
	    
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// mIsInited is set before the mInitTask check, so a completion with no init
				// pending still updates the flag.
				mIsInited = bSuccess;
				if(mInitTask == null){
					return;
				}
				
				String initAppToken = mInitTask.getAppToken();
				mInitTask = null;
				for(TunnelConnectionManagerCallback callback: mCallbacks){
					callback.onInitComplete(bSuccess, initAppToken);
				}
				
				final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                if (userContext != null) {
                    Context context = userContext.getAppContext();
                    // The toast appears only when the init failed and UDP is unsupported.
                    if (HomeCloudManager.getInstance().getUserContext() != null && !bSuccess && !supportedUdp
                            && context != null) {
                        String text = context
                                .getString(R.string.homecloud_toast_udp_unsupported);
                        Toast.makeText(context, text,
                                Toast.LENGTH_LONG).show();
                    }
                }
				
				if(DBG){
					Log.d(TAG, 
							"onInitLibCompletion, " +
							" isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)=" 
							+ isTokenEqualsForTunnel(initAppToken, mCurAppToken));
				}
				// The token changed while the init was running. The instance is deinited with the
				// old token, and onDeInitLibCompletion then re-inits with the new one.
				if(!isTokenEqualsForTunnel(initAppToken, mCurAppToken)){
					mIsInited = false;
					mDeInitTask = new DeInitTask(initAppToken, inst_id, false);
					mDeInitTask.sendDeInitRequest();
					return;
				}
				
				Log.d(TAG, "onInitLibCompletion mTunnelConnections.size():" + mTunnelConnections.size());
				for(TunnelConnection connection: mTunnelConnections.values()){
					// Every entry, including cancelled ones, takes the new instance id, which
					// later hang-up and deinit requests carry.
					connection.setInstId(inst_id);
					if(!connection.isCancel()){
						setConnectionState(connection, 0);
					}
				}
				
				// On success every live connection is woken, whether or not its attempt was
				// started.
				if(mIsInited){
					for(TunnelConnection connection: mTunnelConnections.values()){
						if(!connection.isCancel()){
							startWakingUp(connection);
						}
					}
				} else {
					for(TunnelConnection connection: mTunnelConnections.values()){
						if((!connection.isCancel()) 
								&& (connection.isStartedToConnection())
								&& (connection.isStateNone())){
							setConnectionState(connection, -1);
							sendConnectResult(connection, false);
						}
					}
					
					// The earlier return makes this check always true here, so a failed init
					// always clears the current token.
					if(isTokenEqualsForTunnel(initAppToken, mCurAppToken)){
						mCurAppToken = null;
					}
					
					// A null-token deinit with the token now null does not lead to a re-init in
					// onDeInitLibCompletion.
					mDeInitTask = new DeInitTask(null, inst_id, false);
					mDeInitTask.sendDeInitRequest();
				}
			}
		});
	}
	
	/**
	 * Ignored when no deinit is pending. Otherwise it clears the deinit and reports it with the
	 * deinited token.
	 */
	public void onDeInitLibCompletion(String user_id, final boolean bSuccess, int inst_id){
		if(DBG){
			Log.d(TAG, "onDeInitLibCompletion, user_id = " + user_id + " bSuccess = " + bSuccess + ", inst_id:" + inst_id);
		}
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if(mDeInitTask == null){
					return;
				}
				mIsInited = false;
				// mDeInitTask holds only the last request sent, so with several instances the
				// first completion clears it and later ones are ignored.
				String deAppToken = mDeInitTask.getAppToken();
				mDeInitTask = null;
				for(TunnelConnectionManagerCallback callback: mCallbacks){
					callback.onDeInitComplete(bSuccess, deAppToken);
				}
				
				if(DBG){
					Log.d(TAG, 
							"onDeInitLibCompletion, " +
							" isAppTokenEqualsForTunnel(deAppToken, mCurAppToken)=" 
							+ isTokenEqualsForTunnel(deAppToken, mCurAppToken));
				
				}
				
				if(DBG){
					Log.d(TAG, 
							"onDeInitLibCompletion, " +
							" mCurAppToken != null is " + (mCurAppToken != null));
				}
				
				// A different, non-null current token means a new token was set during the deinit,
				// so the library is inited again with it.
				if(!isTokenEqualsForTunnel(deAppToken, mCurAppToken) && mCurAppToken != null){
					String appData = null;
					final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
					if(userContext != null){
						appData = userContext.getAppData();
					} else {
						Log.e(TAG, "onDeInitLibCompletion, userContext is null");
					}
					mInitTask = new InitTask(mCurAppToken, appData);
					mInitTask.sendInitRequest();
					return;
				}
				
				Log.d(TAG, "onDeInitLibCompletion mTunnelConnections.size():" + mTunnelConnections.size());
				// Otherwise started connections still waiting in the none state get a failed
				// result.
				for(TunnelConnection connection: mTunnelConnections.values()){
					if((!connection.isCancel()) 
							&& (connection.isStartedToConnection())
							&& (connection.isStateNone())){
						setConnectionState(connection, -1);
						sendConnectResult(connection, false);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the "makecall" log with the time since startMakeCall; a failure adds "loginfinish"
	 * with code 8.
	 */
	public void onMakeCallCompletion(String user_id, final String device_id, boolean bSuccess, String strIceInfo,
			final int statusCode, final int nat_type, final int tnl_type, final int inst_id){
		if(DBG){
			Log.d(TAG, "onMakeCallCompletion bSuccess=" +  bSuccess);
			Log.d(TAG, "onMakeCallCompletion user_id=" +  user_id);
			Log.d(TAG, "onMakeCallCompletion device_id=" +  device_id);
			Log.d(TAG, "onMakeCallCompletion strIceInfo=" +  strIceInfo);
			Log.d(TAG, "onMakeCallCompletion statusCode=" +  statusCode);
			Log.d(TAG, "onMakeCallCompletion nat_type=" +  nat_type);
			Log.d(TAG, "onMakeCallCompletion tnl_type=" +  tnl_type);
			Log.d(TAG, "onMakeCallCompletion inst_id=" +  inst_id);
		}
		final boolean bSuccessMakeCall = bSuccess;
		
		long usedForMakeCall = System.currentTimeMillis() - startMakeCall;
		SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");       
	    final String date = sDateFormat.format(new Date());
	    final String natType = Integer.toString(nat_type);
	    final String tunnelType = Integer.toString(tnl_type);
	    if(bSuccess){
	    	SendLogHelper.getSendLogHelperInstance().sendLog("makecall", device_id, statusCode, "", date, usedForMakeCall , 
					natType, tunnelType);
	    }else{
	    	SendLogHelper.getSendLogHelperInstance().sendLog("makecall", device_id, statusCode, "", date, usedForMakeCall , 
					natType, tunnelType);
	    	SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", device_id, 8, "", date, usedForMakeCall , 
					natType, tunnelType);
	    }
		
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				TunnelConnection connection = mTunnelConnections.get(device_id);
				if(connection != null){
					// A connection cancelled while its call was being made is hung up now. The
					// hang-up completion then removes it.
					if(connection.isCancel()){
						startHangup(connection);
						
					} else {	
						
						if(bSuccessMakeCall){
							setConnectionState(connection, 3);
							
						} else {
							// After a failure the library is deinited when no other connection is
							// connected, making a call or waking up.
							setConnectionState(connection, -1);
							tunnelDeinitWhenNoTransfer();
						}
						sendConnectResult(connection, bSuccessMakeCall);
						
					}
				}
			}
		});
	}
	
	/**
	 * Locates the connection by device id and falls back to matching the call id.
	 */
	public void onHangUpCallCompletion(final String user_id, final String device_id, final boolean bSuccess, final int call_id, final int inst_id){
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if(DBG){
					Log.d(TAG, "---- onHangUpCallCompletion start ---- ");
				}
				if(DBG){
					Log.d(TAG, "  device_id =" +  device_id);
				}
				if(DBG){
					Log.d(TAG, "  bSuccess =" +  bSuccess);
				}
				if(DBG){
					Log.d(TAG, "  user_id =" +  user_id);
				}
				if(DBG){
					Log.d(TAG, "  call_id =" +  call_id);
				}
				if(DBG){
					Log.d(TAG, "  inst_id =" +  inst_id);
				}
				TunnelConnection connection = null;
				connection = mTunnelConnections.get(device_id);
				if(null == connection) {
					Log.d(TAG, "onHangUpCallCompletion mTunnelConnections.size():" + mTunnelConnections.size());
					for (TunnelConnection conn : mTunnelConnections.values()) {
						int conCallId = conn.getCallId();
						if(DBG){
							Log.d(TAG, "onHangUpCallCompletion, connection.getCallId()=" + conCallId + ", connection.getRemoteDeviceId()" + conn.getRemoteDeviceId());
						}
						if(conCallId == call_id){
							connection = conn;
							break;
						}
					}
				}
				
				if(DBG){
					Log.d(TAG, "  connection=" +  connection);
				}
				if(connection != null){
					if(DBG){
						Log.d(TAG, "  connection.isCancel()=" +  connection.isCancel());
					}
					if(DBG){
						Log.d(TAG, "  connection.isStartedToConnection()=" +  connection.isStartedToConnection());
					}
					// The call id is reset so that later events do not match this finished call.
					setConnectionCallId(connection, -1);
					if(connection.isCancel()){
						removeConnection(connection);
						
					} else if(connection.isStartedToConnection()){
						if(DBG){
							Log.d(TAG, "  mIsInited    =" + mIsInited);
							Log.d(TAG, "  isIniting()  =" + isIniting());
							Log.d(TAG, "  isDeIniting()=" + isDeIniting());
							Log.d(TAG, "  mCurAppToken != null is " + (mCurAppToken != null));
						}
						// A started connection is restarted the same way as in connect(). This
						// covers forced reconnects and timeouts with reconnect set.
						setConnectionState(connection, 0);
						if(!isIniting()){
							if(isDeIniting()){
								if(mCurAppToken == null || isTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)){
									sendConnectResult(connection, false);
								}
							} else if(mIsInited){
							
								startWakingUp(connection);
							} else {
								sendConnectResult(connection, false);
							}
						}
						
						
					} else {
						
						// Otherwise the hang-up ended an idle connection. The state follows
						// bSuccess, a deinit is tried, and listeners get onConnectResult(false)
						// directly, without the started-flag check in sendConnectResult.
						if(bSuccess){
							setConnectionState(connection, 0);
						} else {
							setConnectionState(connection, -1);
						}
						tunnelDeinitWhenNoTransfer();
						
						for (TunnelConnectionManagerCallback callback : mCallbacks) {
							callback.onConnectResult(connection, false);
						}
					}
					if(DBG){
						Log.d(TAG, "---- onHangUpCallCompletion end ---- ");
					}
				}
			}
		});
	}
	
	/**
	 * Results for connections no longer in the map or cancelled are dropped. A successful wake-up
	 * moves on to making the call, and a failed one sets state -1 and reports failure.
	 */
	@Override
	public void onConnectionWakeUp(final TunnelConnection connection, final boolean bSuccess){
		if(DBG){
			Log.d(TAG, "onConnectionWakeUp connection=" +  connection.getRemoteDeviceId());
			Log.d(TAG, "onConnectionWakeUp bSuccess=" +  bSuccess);
		}
		
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if((mTunnelConnections.containsKey(connection.getRemoteDeviceId()))
						&& (!connection.isCancel())){
					if(bSuccess){
						startMakingCall(connection);
						
					} else {
						setConnectionState(connection, -1);
						sendConnectResult(connection, false);
					}
				}
			}
		});
	}
	
	/**
	 * appToken only decides whether to start: it must be non-null and parse as valid, and no init
	 * or deinit may be pending. The request itself carries mCurAppToken.
	 */
	public void tunnelInit(final String appToken){
		if(appToken != null) {
			AppToken token = AppToken.parse(appToken);
			if(token.isValid()) {
				if((!mIsInited)&&(!isIniting())&&(!isDeIniting())){
					startNatInit = System.currentTimeMillis();
					String appData = null;
					final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
					if(userContext != null){
						appData = userContext.getAppData();
					} else {
						Log.e(TAG, "tunnelInit, userContext is null");
					}
					// Setting mInitTask before sending makes isIniting() true, so repeated
					// connect() calls do not start a second init.
					mInitTask = new InitTask(mCurAppToken, appData);
					mInitTask.sendInitRequest();
				}
			}
		}
	}
	
	/**
	 * Deinits each distinct instance id only when there is at least one connection, none of them
	 * is connected, making a call or waking up, and the library is inited.
	 */
	private void tunnelDeinitWhenNoTransfer(){
		Log.d(TAG,"tunnelDeinitWhenNoTransfer mTunnelConnections.size:" + mTunnelConnections.size());
		if(mTunnelConnections.size() > 0){
			ArrayList<Integer> instIdList = new ArrayList<Integer>();
			for(TunnelConnection conn: mTunnelConnections.values()){
				if(!instIdList.contains(conn.getInstId())){
					instIdList.add(conn.getInstId());
				}
				if(conn.isConnected() || conn.isMakeingCall()
						|| conn.isWakingUp()){
					return;
				}
			}
			
			// mIsInited is cleared before sending, so a second call in a row sends nothing.
			if(mIsInited){
				mIsInited = false;
				
				int len = instIdList.size();
				Log.d(TAG, "tunnelDeinitWhenNoTransfer len:" + len);
				for(int i = 0; i < len; i++){
					mDeInitTask = new DeInitTask(mCurAppToken, instIdList.get(i), false);
					mDeInitTask.sendDeInitRequest();
				}
			}
		}
	}
	
}
