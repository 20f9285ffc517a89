/*
 * Rebuilds an AuCloud photo request from the token that was saved earlier and hands it straight to
 * the running service's data provider manager, which runs it on a task thread of its own. Nothing
 * happens when no token has been saved yet or when the service has no manager.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;

/**
 * The daily alarm of AuCloud auto sync (DataProviderHandler.setTimer): refreshes the cached AuCloud
 * photos (request 10002) with the token kept at the last fetch.
 */
public class AUAutoSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = context.getSharedPreferences("auto sync token perference", 0).getString("MyAUToken", null);
        if (json == null || CloudStorageService.mDataProviderManager == null) {
            return;
        }
        RequestModel request = new RequestModel();
        request.accountType = "com.teltario.account.aucloud";
        request.authTokenType = "com.teltario.service.authentication.auc";
        request.accountName = "au Cloud";
        // The token was saved as JSON, so Gson turns it back into the plain string.
        request.token = new Gson().fromJson(json, String.class);
        // No replyTo is set, so the task gets a null client messenger.
        Message msg = Message.obtain(null, 10002);
        Bundle data = new Bundle();
        data.putParcelable("requestdmodel", request);
        msg.setData(data);
        CloudStorageService.mDataProviderManager.handleMessage(msg);
    }
}
