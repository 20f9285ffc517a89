/*
 * Shared constants for a tunnel-connection message protocol: Bundle keys for a command id and a
 * message object, integer codes for requests and for responses and callbacks, error codes, and
 * short result codes. isFunctionAvailable looks up the installed package
 * com.teltario.service.connecttunnel through PackageManager and logs its version name and code,
 * returning false when that lookup fails.
 */
package com.teltario.service.tunnelconnection.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ConstantValue {

	private final static String TAG = "ConstantValue-connectTunnel";
	
	/**bundle message**/
	public static final String BUNDLE_KEY_COMMAND_ID = "bundle_key_commond_id";
	public static final String BUNDLE_KEY_MSGOBJ = "bundle_key_msgobj";
	
	public static final int NAT_SET_MAX_INSTANCES = 64;
	
	public static class TunnelConnectionMsg {
        /**java layer: request message**/
        public static final int MSG_REQUEST_INIT_TUNNEL_SDK = 0x01;
        public static final int MSG_REQUEST_DEINIT_TUNNEL_SDK = 0x02;
        public static final int MSG_REQUEST_MAKECALL = 0x03;
        public static final int MSG_REQUEST_HANGUP = 0x04;
        public static final int MSG_REQUEST_GET_MAX_AVAILABLE_CONNECTION_COUNT = 0x05;
        public static final int MSG_REQUEST_WAKEUP = 0x06;
        public static final int MSG_REQUEST_CLOSE_CONNECTION = 0x07;
        public static final int MSG_REQUEST_EXIT = 0x08;
        public static final int MSG_REQUEST_CONNECT_TUNNEL = 0x09;
        
        /**java layer: response message **/
        public static final int MSG_RESPONSE_FUNCTION_NOT_AVAILABLE = 100;
        
        /**java layer: uni response message **/
        public static final int MSG_RESPONSE_INIT_TUNNEL_SDK = 101;
        public static final int MSG_RESPONSE_DEINIT_TUNNEL_SDK = 102;
        public static final int MSG_RESPONSE_MAKECALL = 103;
        public static final int MSG_RESPONSE_HANGUP = 104;
        public static final int MSG_RESPONSE_GET_MAX_AVAILABLE_CONNECTION_COUNT = 105;
        
        /*** java layer: callback message **/
        public static final int MSG_RESPONSE_TUNNEL_TIMEOUT = 106;
        public static final int MSG_RESPONSE_DETECT_NAT_TYPE = 107;
        public static final int MSG_RESPONSE_CALL_ID_READY = 108;
        public static final int MSG_RESPONSE_TRANS_ID_READY = 109;
        public static final int MSG_RESPONSE_IP_CHANGED = 110;
        
        /** java layer: Re-bind TunnelConnectionService**/
        public static final int MSG_RESPONSE_REBIND_TUNNELCONNECTIONSERVICE = 111;
        
    }
	
	/**
	 * Error codes: 0 means no error, 1 to 11 name specific failures, and 999 is the catch-all
	 * value.
	 */
	public static class ErrMsg {
	    public static final int NONE = 0;
	    public static final int FUNCTION_NOT_SUPPORT = 1;
	    public static final int UNSUPPORTED_ENCODINGEXCEPTION = 2;
	    public static final int CLIENT_PROTOCOL_EXCEPTION = 3;
	    public static final int CANCELED_CONNECTION = 4;
	    public static final int TUNNEL_CONNECTION_ERROR = 5;
	    public static final int INVALID_ARGUMENT_ERROR = 6;
	    public static final int ACCOUNT_ERROR = 7;
	    public static final int PASSWORD_INVALID = 8;
	    public static final int HOMECLOUD_OFFLINE = 9;
	    public static final int ACCESS_DENY = 10; 
	    public static final int UNSUPPORT_TYPE = 11; 
	    
	    public static final int GENERAL_ERR = 999;
	}
	
	/**
	 * Result codes are shorts: 1 for success, -1 for error and 0 for none, kept apart from the
	 * ErrMsg numbering.
	 */
	public static class ResultCode {
	    public static final short NONE = 0;
	    public static final short SUCCESS = 1;
	    public static final short ERROR = -1;
	}

	public static boolean isFunctionAvailable(int apiId, Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo("com.teltario.service.connecttunnel", 0);
			if (packageInfo == null)
				return false;
			// With this default, a null versionName is logged as an empty string rather than the
			// text null.
			String versionName = "";
			int versionCode = 0;
			if (packageInfo.versionName != null) {
				versionName = packageInfo.versionName;
			}
			versionCode = packageInfo.versionCode;
			Log.d(TAG, "version name: " + versionName + "; version code: "
					+ versionCode);
			switch (apiId) {
			default:
				break;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
}
