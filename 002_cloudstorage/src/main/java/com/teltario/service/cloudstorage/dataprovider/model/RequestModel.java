/*
 * Carries one request's account, token, device, folder, file-id and option fields across process
 * boundaries as a Parcelable. writeToParcel packs every field into a single JSON string, and the
 * Parcel constructor parses that string back. The two methods must therefore agree on key names,
 * while the order of keys does not matter. Any field left out of the JSON comes back as its
 * default: an empty string, 0, an empty list, "1" or -1.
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

public class RequestModel implements Parcelable {

    static {
        // Runs once when the class is loaded and logs a fixed label under the "version" tag.
        Log.d("version","cfs-api-beta21");
    }

    public int describeContents() {
        return 0;
    }

    public RequestModel(){}

    /**
     * A JSONException here is logged, and the JSON built so far is still written, so the reader
     * sees only the keys put before the failure.
     */
    public void writeToParcel(Parcel out, int flags) {
        JSONObject msgJsonObject = new JSONObject();

        try {
            // Android's JSONObject.put removes the key when the value is null. A null accountType
            // is therefore absent from the JSON and reads back as an empty string.
            msgJsonObject.put("accountType", accountType);
            msgJsonObject.put("authTokenType", authTokenType);
            msgJsonObject.put("accountName", accountName);
            msgJsonObject.put("token", token);
            msgJsonObject.put("deviceID", deviceID);
            msgJsonObject.put("folderID", folderID);
            // A null list writes no key. The reader then keeps the field's initial empty list, so
            // a null list does not survive the round trip as null.
            if(fileIdList != null){
                JSONArray storagessArray = new JSONArray();
                for(int i =0;i<fileIdList.size();i++){
                    storagessArray.put(fileIdList.get(i));
                }
                msgJsonObject.put("fileIdList", storagessArray);
            }

            msgJsonObject.put("packageName", packageName);
            msgJsonObject.put("downloadPath", downloadPath);
            // This key is left out when isShowDialog is null, so the reader falls back to "1".
            if (isShowDialog != null) {
                msgJsonObject.put("isShowDialog", isShowDialog);
            }
            msgJsonObject.put("autosyncState", autosyncState);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("CfsModel","RequestModel, JSONException: " + e.toString());
        }
        out.writeString(msgJsonObject.toString());
    }

    /**
     * Android looks up this static CREATOR to rebuild instances. createFromParcel only forwards to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<RequestModel> CREATOR = new Creator<RequestModel>() {
        public RequestModel createFromParcel(Parcel in) {
            return new RequestModel(in);
        }

        public RequestModel[] newArray(int size) {
            return new RequestModel[size];
        }

    };


    /**
     * Field initializers run before this body, so any key the JSON lacks leaves that field at its
     * default. If the string fails to parse, the exception is caught and every field keeps its
     * default.
     */
    public RequestModel(Parcel in) {
        String temp = in.readString();
        // the parcel string carries the token, so only its length is logged
        Log.d("CfsModel","RequestModel, parecel in string length = " + (temp == null ? 0 : temp.length()));
        try {
            JSONObject msgJsonObject = new JSONObject(temp);
            accountType = msgJsonObject.optString("accountType");
            authTokenType = msgJsonObject.optString("authTokenType");
            accountName = msgJsonObject.optString("accountName");
            token = msgJsonObject.optString("token");
            deviceID = msgJsonObject.optString("deviceID");
            // optInt returns 0 when folderID is missing or not numeric.
            folderID = msgJsonObject.optInt("folderID");

            if (msgJsonObject.has("fileIdList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("fileIdList");
                if (fileslist != null) {
                    fileIdList = new ArrayList<>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        // optInt turns an element that is not numeric into 0 instead of failing.
                        // For example, ["7","x"] becomes [7, 0].
                        fileIdList.add(fileslist.optInt(i));
                    }
                }
            }

            packageName = msgJsonObject.optString("packageName");
            downloadPath = msgJsonObject.optString("downloadPath");
            isShowDialog = msgJsonObject.optString("isShowDialog", "1");
            autosyncState = msgJsonObject.optInt("autosyncState", -1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String accountType;
    public String authTokenType;
    public String accountName;
    public String token;
    public String deviceID;
    public int folderID;
    public List<Integer> fileIdList = new ArrayList<>();
    public String packageName;
    public String downloadPath;
    public String isShowDialog = "1";
    public int autosyncState = -1;


    @Override
    public String toString() {
        return UserGsonUtils.toJson(this);
    }
}
