package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.util.Log;

/**
 * Records how each home cloud API call went (api, device, result, time and duration). Its
 * collection server is not part of this program, so each record goes to the log.
 */
public class SendLogHelper {
    private static final String TAG = "SendLogHelper";
    private static final SendLogHelper INSTANCE = new SendLogHelper();

    public static SendLogHelper getSendLogHelperInstance() {
        return INSTANCE;
    }

    /** The log needs nothing of the context. */
    public void init(Context context) {
    }

    public void sendLog(String api, String deviceId, int resultCode, String message, String time,
            long usedMillis, String tunnelType, String natType) {
        Log.i(TAG, api + " device=" + deviceId + " result=" + resultCode + " " + message + " at " + time
                + " in " + usedMillis + " ms " + tunnelType + " " + natType);
    }
}
