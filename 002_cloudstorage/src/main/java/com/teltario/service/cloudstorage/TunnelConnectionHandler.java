/*
 * Receives reply Messages by numeric code and forwards their contents to
 * TunnelConnectionManager.INSTANTCE callbacks. For codes 101–104 and 106–110 it pulls a
 * TunnelConnectionMsgObj from the message Bundle under "bundle_key_msgobj", logs an error and
 * drops the message when that object is missing, and otherwise passes selected fields on. Code 105
 * is only logged, and 111 asks the CloudStorageService stored by setService to bind again. One
 * shared instance comes from getInstance, and setService must run before a 111 message has any
 * effect; codes outside 101–111 match no case and are ignored.
 */
package com.teltario.service.cloudstorage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.TunnelConnectionManager;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.util.Date;

public class TunnelConnectionHandler extends Handler {

	private final static String TAG = "TunnelConnectionHandler";
	/**
	 * Created on the first getInstance call. The no-argument Handler constructor ties it to the
	 * Looper of that calling thread, so handleMessage runs there, and it throws a RuntimeException
	 * if that thread has no Looper.
	 */
	private static TunnelConnectionHandler handler = null;
	/**
	 * volatile so a value stored by setService on one thread is seen by handleMessage on the
	 * Looper thread; it is null until set.
	 */
	private volatile CloudStorageService css;
	
	public static TunnelConnectionHandler getInstance(){
		
		// Only the first call constructs; later calls return that same object.
		if(handler == null)
			handler = new TunnelConnectionHandler();
		
		return handler;
	}
	
	public synchronized void setService(CloudStorageService css){
		this.css = css;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		Log.d(TAG, "TunnelConnectionHandler" + ", msg.what:" + msg.what);
		
		try {
			
			// Each case declares its locals inside braces, so the repeated names data and msgObj
			// do not clash between cases.
			switch(msg.what){
			
			case 101: // MSG_RESPONSE_INIT_TUNNEL_SDK
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_INIT_TUNNEL_SDK" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				// The Bundle needs the class loader of TunnelConnectionMsgObj to rebuild the
				// Parcelable; without it getParcelable can fail with a class-not-found error,
				// which the outer catch would log.
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				// Returning here skips the manager call, and nothing else runs for this message.
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_INIT_TUNNEL_SDK msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				boolean bSuccess = msgObj.isbSuccess();
				boolean supportedUdp = msgObj.isbSupportedUdp();
				int statusCode = msgObj.getStatusCode();
				String device_id = msgObj.getDeviceId();
				int nat_type = msgObj.getNatType();
				int tnl_type = msgObj.getTnlType();
				int inst_id = msgObj.getInstId();
				
				// Eight values go on in this order: user, success flag, UDP support, status code,
				// device, NAT type, tunnel type and instance id.
				TunnelConnectionManager.INSTANTCE.onInitLibCompletion(user_id, bSuccess, supportedUdp, statusCode, device_id, nat_type, tnl_type, inst_id);
			}
				break;
				
			case 102: // MSG_RESPONSE_DEINIT_TUNNEL_SDK
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_DEINIT_TUNNEL_SDK" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_DEINIT_TUNNEL_SDK msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				boolean bSuccess = msgObj.isbSuccess();
				int inst_id = msgObj.getInstId();
				
				// Only the user, the success flag and the instance id are passed.
				TunnelConnectionManager.INSTANTCE.onDeInitLibCompletion(user_id, bSuccess, inst_id);
			}
				break;
				
			case 103: // MSG_RESPONSE_MAKECALL
			{
			
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_MAKECALL" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_MAKECALL msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				boolean bSuccess = msgObj.isbSuccess();
				int statusCode = msgObj.getStatusCode();
				String strIceInfo = msgObj.getStrIceInfo();
				String device_id = msgObj.getDeviceId();
				int nat_type = msgObj.getNatType();
				int tnl_type = msgObj.getTnlType();
				int inst_id = msgObj.getInstId();
				
				// Argument order differs from case 101: the device id comes before the success
				// flag, and the ICE info string comes before the status code.
				TunnelConnectionManager.INSTANTCE.onMakeCallCompletion(user_id, device_id, bSuccess, strIceInfo, statusCode, nat_type, tnl_type, inst_id);
			}
				break;
				
			case 104: // MSG_RESPONSE_HANGUP
			{
		
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_HANGUP" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_HANGUP msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				boolean bSuccess = msgObj.isbSuccess();
				String device_id = msgObj.getDeviceId();
				int call_id = msgObj.getCallId();
				int inst_id = msgObj.getInstId();
				
				// call_id tells which call ended, next to the device and instance id.
				TunnelConnectionManager.INSTANTCE.onHangUpCallCompletion(user_id, device_id, bSuccess, call_id, inst_id);
			}
				break;
				
			case 105: // MSG_RESPONSE_GET_MAX_AVAILABLE_CONNECTION_COUNT
			{
				// No payload is read and no manager callback runs for this code.
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_GET_MAX_AVAILABLE_CONNECTION_COUNT" + " time:" + new Date(System.currentTimeMillis()));
			}
				break;
				
			case 106: // MSG_RESPONSE_TUNNEL_TIMEOUT
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_TUNNEL_TIMEOUT");
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_TUNNEL_TIMEOUT msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				int call_id = msgObj.getCallId();
				boolean reconnect = msgObj.isbReconnect();
				int inst_id = msgObj.getInstId();
				
				// The reconnect flag travels with the call id, so the manager receives both for
				// the same timeout.
				TunnelConnectionManager.INSTANTCE.onTunnelTimeOut(user_id, call_id, reconnect, inst_id);
			}
				break;
				
			case 107: // MSG_RESPONSE_DETECT_NAT_TYPE
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_DETECT_NAT_TYPE" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_DETECT_NAT_TYPE msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				String device_id = msgObj.getDeviceId();
				String strNATtype = msgObj.getStrNATtype();
				int inst_id = msgObj.getInstId();
				
				// The NAT type arrives here as a string, unlike the int nat_type of cases 101 and
				// 103.
				TunnelConnectionManager.INSTANTCE.onDetectNATtype(user_id, device_id, strNATtype, inst_id);
			}
				break;
				
			case 108: // MSG_RESPONSE_CALL_ID_READY
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_CALL_ID_READY" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_CALL_ID_READY msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				String device_id = msgObj.getDeviceId();
				int call_id = msgObj.getCallId();
				int inst_id = msgObj.getInstId();
				
				// The call id goes on with its user, device and instance id.
				TunnelConnectionManager.INSTANTCE.onCallIdReady(user_id, device_id, call_id, inst_id);
			}
				break;
				
			case 109: // MSG_RESPONSE_TRANS_ID_READY
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_TRANS_ID_READY" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_TRANS_ID_READY msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				String device_id = msgObj.getDeviceId();
				String strTransID = msgObj.getStrTransId();
				int inst_id = msgObj.getInstId();
				
				// The transaction id arrives as a string and goes on unchanged.
				TunnelConnectionManager.INSTANTCE.onTransIDReady(user_id, device_id, strTransID, inst_id);
			}
				break;
				
			case 110: // MSG_RESPONSE_IP_CHANGED
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_IP_CHANGED" + " time:" + new Date(System.currentTimeMillis()));
				Bundle data = msg.getData();
				data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
				TunnelConnectionMsgObj msgObj = data.getParcelable("bundle_key_msgobj");
				
				if(msgObj == null){
					Log.e(TAG, "MSG_RESPONSE_IP_CHANGED msgObj == null");
					return;
				}
				
				String user_id = msgObj.getUserId();
				String device_id = msgObj.getDeviceId();
				int inst_id = msgObj.getInstId();
				
				TunnelConnectionManager.INSTANTCE.onIPChanged(user_id, device_id, inst_id);
			}
				break;
				
			case 111: // MSG_RESPONSE_REBIND_TUNNELCONNECTIONSERVICE
			{
				Log.d(TAG, "TunnelConnectionHandler" + ", MSG_RESPONSE_REBIND_TUNNELCONNECTIONSERVICE" + " time:" + new Date(System.currentTimeMillis()));
				// css stays null until setService runs; until then this message is only logged.
				if (css != null) {
					css.doBindService();
				}
			}
				break;
			}
		} catch(Exception e) {
			// Any exception from unparcelling or from a manager callback ends here, so it does not
			// reach the Looper and stop its thread. The exception is logged together with the
			// message code.
			Log.e(TAG, "TunnelConnectionHandler, failed to handle msg.what:" + msg.what, e);
		}
	}
}
