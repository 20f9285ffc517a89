/*
 * Carries a result back across process boundaries as a Parcelable. The result includes the result
 * code and text, ErrMsg, a login flag, account and token fields, the autosync state and three
 * device lists. writeToParcel flattens everything into one JSON string and the Parcel constructor
 * parses it, so keys must match on both sides. isFirstRequest is never written or read, so a
 * parcelled copy always has 0 there.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.utils.UserGsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseModel implements Parcelable {

    public int describeContents() {
        return 0;
    }

    /**
     * Each device list is copied element by element into its own JSONArray. A null list writes no
     * key at all.
     */
    public void writeToParcel(Parcel out, int flags) {
        JSONObject msgJsonObject = new JSONObject();
        try {
            if (deviceNameList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < deviceNameList.size(); i++) {
                    storagessArray.put(deviceNameList.get(i));
                }
                msgJsonObject.put("deviceNameList", storagessArray);
            }

            if (deviceIDList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < deviceIDList.size(); i++) {
                    storagessArray.put(deviceIDList.get(i));
                }
                msgJsonObject.put("deviceIDList", storagessArray);
            }

            if (deviceStateList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < deviceStateList.size(); i++) {
                    storagessArray.put(deviceStateList.get(i));
                }
                msgJsonObject.put("deviceStateList", storagessArray);
            }

            // The int fields are written every time. A null string is dropped by JSONObject.put,
            // so it reads back as an empty string rather than null.
            msgJsonObject.put("resultCode", resultCode);
            msgJsonObject.put("ErrMsg", ErrMsg);
            msgJsonObject.put("isLogin", isLogin);
            msgJsonObject.put("resultText", resultText);
            msgJsonObject.put("accountType", accountType);
            msgJsonObject.put("authTokenType", authTokenType);
            msgJsonObject.put("accountName", accountName);
            msgJsonObject.put("autosyncState", autosyncState);
            msgJsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("CfsModel", "RequestModel, JSONException: " + e.toString());
        }
        out.writeString(msgJsonObject.toString());
    }

    /**
     * Android uses this static CREATOR to unparcel instances. Both methods only construct, and
     * hold no state.
     */
    public static final Parcelable.Creator<ResponseModel> CREATOR = new Creator<ResponseModel>() {
        public ResponseModel createFromParcel(Parcel in) {
            return new ResponseModel(in);
        }

        public ResponseModel[] newArray(int size) {
            return new ResponseModel[size];
        }

    };

    public ResponseModel(){}

    /**
     * Field initializers run before this body, so a missing key leaves its default. A list the
     * writer held as null therefore arrives as an empty list. A parse failure is caught and leaves
     * every field at its default, including autosyncState at -1.
     */
    public ResponseModel(Parcel in) {
        String temp = in.readString();
        // the parcel string carries the token, so only its length is logged
        Log.d("CfsModel", "ResponseModel, parecel in string length = " + (temp == null ? 0 : temp.length()));
        try {
            JSONObject msgJsonObject = new JSONObject(temp);

            if (msgJsonObject.has("deviceNameList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceNameList");
                if (fileslist != null) {
                    deviceNameList = new ArrayList<>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceNameList.add(fileslist.optString(i));
                    }
                }
            }

            if (msgJsonObject.has("deviceIDList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceIDList");
                if (fileslist != null) {
                    deviceIDList = new ArrayList<>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceIDList.add(fileslist.optString(i));
                    }
                }
            }

            if (msgJsonObject.has("deviceStateList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceStateList");
                if (fileslist != null) {
                    deviceStateList = new ArrayList<>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        // optInt turns a state that is not numeric into 0. For example, [1, "on"]
                        // reads back as [1, 0].
                        deviceStateList.add(fileslist.optInt(i));
                    }
                }
            }
            // resultCode, ErrMsg and isLogin default to 0 when absent. autosyncState defaults to
            // -1 so that it matches its field initializer.
            resultCode = msgJsonObject.optInt("resultCode");
            ErrMsg = msgJsonObject.optInt("ErrMsg");
            accountName = msgJsonObject.optString("accountName");
            isLogin = msgJsonObject.optInt("isLogin");
            resultText = msgJsonObject.optString("resultText");
            accountType = msgJsonObject.optString("accountType");
            authTokenType = msgJsonObject.optString("authTokenType");
            accountName = msgJsonObject.optString("accountName");
            autosyncState = msgJsonObject.optInt("autosyncState", -1);
            token = msgJsonObject.optString("token");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * The device name, id and state lists are serialized independently. Nothing in this class
     * checks that their lengths match.
     */
    public List<String> deviceNameList = new ArrayList<>();
    public List<String> deviceIDList = new ArrayList<>();
    public List<Integer> deviceStateList = new ArrayList<>();
    public int resultCode;
    public int ErrMsg;
    public int isLogin;
    public int isFirstRequest;
    public String resultText;
    public String accountType;
    public String authTokenType;
    public String accountName;
    public int autosyncState = -1;
    public String token;

    @Override
    public String toString() {
        return UserGsonUtils.toJson(this);
    }
}
