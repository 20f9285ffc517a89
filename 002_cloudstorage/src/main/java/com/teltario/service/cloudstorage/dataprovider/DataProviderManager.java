package com.teltario.service.cloudstorage.dataprovider;

import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs each data provider request (10001..) of a client in a DataProviderTask of its own. A
 * request already being served under the same command tag (request, cloud, account) only adds
 * its client to that tag's list, and the running task answers them all.
 */
public class DataProviderManager {
    private static final HashMap<String, List<Messenger>> sCmdTags = new HashMap<String, List<Messenger>>();

    private final CloudStorageService mService;
    private final Messenger mServiceMessenger;

    public DataProviderManager(CloudStorageService service, Messenger serviceMessenger) {
        mService = service;
        mServiceMessenger = serviceMessenger;
    }

    /** Adds the client to the tag; returns true when the tag was already being served. */
    public static synchronized boolean addCmdTag(String cmdTag, Messenger appMessenger) {
        List<Messenger> messengers = sCmdTags.get(cmdTag);
        boolean busy = messengers != null;
        if (!busy) {
            messengers = new ArrayList<Messenger>();
            sCmdTags.put(cmdTag, messengers);
        }
        messengers.add(appMessenger);
        return busy;
    }

    public static synchronized void removeCmdTag(String cmdTag) {
        sCmdTags.remove(cmdTag);
    }

    /** The clients waiting for the tag's answer, or null. */
    public static synchronized List<Messenger> getMessengers(String cmdTag) {
        List<Messenger> messengers = sCmdTags.get(cmdTag);
        return messengers == null ? null : new ArrayList<Messenger>(messengers);
    }

    /** Binds the accounts app's token helper again. */
    public void onBindService() {
        mService.doBindService();
    }

    /** Hands the client's request to a new task. */
    public void handleMessage(Message msg) {
        new DataProviderTask(mService, mServiceMessenger).request(msg);
    }
}
