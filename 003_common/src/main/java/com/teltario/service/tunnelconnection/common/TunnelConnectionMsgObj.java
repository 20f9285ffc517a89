/*
 * Carries the fields of one tunnel-connection request, response or callback through an Android
 * Parcel. writeToParcel packs every field into a JSONObject and writes it as a single string, and
 * the Parcel constructor, reached through CREATOR, parses that string and restores each field with
 * opt lookups. Booleans travel as 1 or 0, and account travels only as its toString() text, so it
 * always comes back as a String. The getters and setters are plain field access with no checks.
 */
package com.teltario.service.tunnelconnection.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelConnectionMsgObj implements Parcelable{
    static {
        // Runs once, when the class is first loaded, and logs the API tag.
        Log.d("version", "tunnelconnection-api-beta1");
    }
    public static String TAG = "MsgObj";
    /**
     * Declared as Object, but only account.toString() is written, so a receiver gets a String; a
     * null account is written as "" and is read back as "", not null.
     */
    private Object account;
    private String token;
    private String passWD;
    private String userId;
    private int instId;
    private String deviceId;
    private String fromDeviceId;
    private String toDeviceId;
    
    private String strNATtype;
    private String strTransId;
    private String strIceInfo;
    private int callId;
    private int statusCode;
    private int natType; 
    private int tnlType;

    private int errMsg;
    private String httpLocalPort;
    private String httpsLocalPort;
    private String appData;
    
    /**
     * Flags default to false and are restored from 1/0 values, so a missing key also reads back as
     * false.
     */
    private boolean bSuccess = false;
    private boolean bReconnect = false;
    private boolean bSupportedUdp = false;
    private boolean bDeInitAll = false;

    public Object getAccount() {
        return account;
    }
    public void setAccount(Object account) {
        this.account = account;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getPassWD() {
        return passWD;
    }
    public void setPassWD(String passWD) {
        this.passWD = passWD;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public int getInstId() {
        return instId;
    }
    public void setInstId(int instId) {
        this.instId = instId;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getFromDeviceId() {
        return fromDeviceId;
    }
    public void setFromDeviceId(String fromDeviceId) {
        this.fromDeviceId = fromDeviceId;
    }
    public String getToDeviceId() {
        return toDeviceId;
    }
    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }
    public String getStrNATtype() {
        return strNATtype;
    }
    public void setStrNATtype(String strNATtype) {
        this.strNATtype = strNATtype;
    }
    public String getStrTransId() {
        return strTransId;
    }
    public void setStrTransId(String strTransId) {
        this.strTransId = strTransId;
    }
    public String getStrIceInfo() {
        return strIceInfo;
    }
    public void setStrIceInfo(String strIceInfo) {
        this.strIceInfo = strIceInfo;
    }
    public int getCallId() {
        return callId;
    }
    public void setCallId(int callId) {
        this.callId = callId;
    }
    public int getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public int getNatType() {
        return natType;
    }
    public void setNatType(int natType) {
        this.natType = natType;
    }
    public int getTnlType() {
        return tnlType;
    }
    public void setTnlType(int tnlType) {
        this.tnlType = tnlType;
    }
    public int getErrMsg() {
        return errMsg;
    }
    public void setErrMsg(int errMsg) {
        this.errMsg = errMsg;
    }
    public String getHttpLocalPort() {
        return httpLocalPort;
    }
    public void setHttpLocalPort(String httpLocalPort) {
        this.httpLocalPort = httpLocalPort;
    }
    public String getHttpsLocalPort() {
        return httpsLocalPort;
    }
    public void setHttpsLocalPort(String httpsLocalPort) {
        this.httpsLocalPort = httpsLocalPort;
    }
    public String getAppData() {
        return appData;
    }
    public void setAppData(String appData) {
        this.appData = appData;
    }
    public boolean isbSuccess() {
        return bSuccess;
    }
    public void setbSuccess(boolean bSuccess) {
        this.bSuccess = bSuccess;
    }
    public boolean isbReconnect() {
        return bReconnect;
    }
    public void setbReconnect(boolean bReconnect) {
        this.bReconnect = bReconnect;
    }
    public boolean isbSupportedUdp() {
        return bSupportedUdp;
    }
    public void setbSupportedUdp(boolean bSupportedUdp) {
        this.bSupportedUdp = bSupportedUdp;
    }
    public boolean isbDeInitAll() {
        return bDeInitAll;
    }
    public void setbDeInitAll(boolean bDeInitAll) {
        this.bDeInitAll = bDeInitAll;
    }
    
    
    /**
     * Returns the same shared CREATOR instance used by the Parcel framework.
     */
    public static Creator<TunnelConnectionMsgObj> getCreator() {
        return CREATOR;
    }
    /**
     * Leaves strings null, ints 0 and flags false until the setters are called.
     */
    public TunnelConnectionMsgObj() {
    
    }
    /**
     * Returns 0 because the object is written as a single string and holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All fields go into one JSON text instead of separate Parcel writes, so the reader needs
        // exactly one readString and no field order to match.
        JSONObject msgJsonObject = new JSONObject();
        
        try {
            // A null account would otherwise drop the key; writing "" keeps it, which is why the
            // reader sees "" for it.
            if ( account == null)
                msgJsonObject.put("account", "");
            else
                msgJsonObject.put("account", account.toString());
            // JSONObject.put with a null value removes the key, so null strings are simply absent
            // from the JSON; the reader's optString(name, null) then restores them as null. For
            // example, token = null is written as no "token" key and read back as null.
            msgJsonObject.put("token", token);
            msgJsonObject.put("passWD", passWD);
            msgJsonObject.put("userId", userId);
            // Ints are written as JSON numbers and read with optInt, which gives 0 for a missing
            // key.
            msgJsonObject.put("instId", instId);
            msgJsonObject.put("deviceId", deviceId);
            msgJsonObject.put("fromDeviceId", fromDeviceId);
            msgJsonObject.put("toDeviceId", toDeviceId);
            msgJsonObject.put("strNATtype", strNATtype);
            msgJsonObject.put("strTransId", strTransId);
            msgJsonObject.put("strIceInfo", strIceInfo);
            msgJsonObject.put("callId", callId);
            msgJsonObject.put("statusCode", statusCode);
            msgJsonObject.put("natType", natType);
            msgJsonObject.put("tnlType", tnlType);
            msgJsonObject.put("errMsg", errMsg);
            msgJsonObject.put("httpLocalPort", httpLocalPort);
            msgJsonObject.put("httpsLocalPort", httpsLocalPort);
            msgJsonObject.put("appData", appData);
            // Booleans are encoded as 1 or 0; the reader treats only 1 as true.
            msgJsonObject.put("bSuccess", bSuccess == true ? 1:0);
            msgJsonObject.put("bReconnect", bReconnect == true ? 1:0);
            msgJsonObject.put("bSupportedUdp", bSupportedUdp ==true ? 1:0);
            msgJsonObject.put("bDeInitAll", bDeInitAll == true ? 1:0);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException: " + e.toString());
        }
        
        // Exactly one string is written per object, which the Parcel constructor reads with a
        // single readString.
        out.writeString(msgJsonObject.toString());
    }
    /**
     * Parcelable requires a static field named CREATOR; it rebuilds objects by delegating to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TunnelConnectionMsgObj> CREATOR = new Parcelable.Creator<TunnelConnectionMsgObj>() {

        @Override
        public TunnelConnectionMsgObj createFromParcel(Parcel in) {
            return new TunnelConnectionMsgObj(in);
        }
        @Override
        public TunnelConnectionMsgObj[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new TunnelConnectionMsgObj[size];
        }
    };
    /**
     * Reads the single JSON string written by writeToParcel and fills each field from it, leaving
     * defaults for anything absent.
     */
    public TunnelConnectionMsgObj(Parcel in) {
        JSONObject msgJsonObject = null;
        try {
            String temp = in.readString();
            // A null string leaves every field at its default: strings null, ints 0, flags false.
            if ( temp == null) {
                Log.d(TAG, "read pacel is null");
            }
            else {
                // Only this JSONObject constructor can throw here, since the opt lookups below
                // never do; a malformed string therefore leaves every field at its default.
                msgJsonObject = new JSONObject(temp);
                // optString with a null fallback returns null only when the key is missing, which
                // matches how null fields were left out when writing.
                account = msgJsonObject.optString("account", null);
                token = msgJsonObject.optString("token", null);
                passWD = msgJsonObject.optString("passWD", null);
                userId = msgJsonObject.optString("userId", null);
                instId = msgJsonObject.optInt("instId");
                deviceId = msgJsonObject.optString("deviceId", null);
                fromDeviceId = msgJsonObject.optString("fromDeviceId", null);
                toDeviceId = msgJsonObject.optString("toDeviceId", null);
                
                strNATtype = msgJsonObject.optString("strNATtype", null);
                strTransId = msgJsonObject.optString("strTransId", null);
                strIceInfo = msgJsonObject.optString("strIceInfo", null);
                callId = msgJsonObject.optInt("callId");
                statusCode = msgJsonObject.optInt("statusCode");
                natType = msgJsonObject.optInt("natType");
                tnlType = msgJsonObject.optInt("tnlType");
                
                errMsg = msgJsonObject.optInt("errMsg");
                httpLocalPort = msgJsonObject.optString("httpLocalPort", null);
                httpsLocalPort = msgJsonObject.optString("httpsLocalPort", null);
                appData = msgJsonObject.optString("appData", null);
                
                // Any value other than 1 gives false; for example a missing key yields optInt 0,
                // so bSuccess stays false.
                bSuccess = (msgJsonObject.optInt("bSuccess") == 1);
                bReconnect = (msgJsonObject.optInt("bReconnect") == 1);
                bSupportedUdp = (msgJsonObject.optInt("bSupportedUdp") == 1);
                bDeInitAll = (msgJsonObject.optInt("bDeInitAll") == 1);
            }
        } catch (JSONException e) {
            // The exception is printed and logged, and the object is still created with default
            // field values.
            e.printStackTrace();
            Log.d(TAG, "Json exception: " + e.toString());
        }     
    }
}
