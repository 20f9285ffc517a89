/*
 * Hosts the clients' bound Messenger and routes each incoming Message by its what value and its
 * payload. ServiceHandler runs on the main looper. Data provider requests (10001 and up) go to
 * DataProviderManager, and its answers (20001 and up) are forwarded to the client. Transfer
 * requests go to DownloadAndUploadManager. All other requests go to a per-storage-type
 * CloudHandler on one shared HandlerThread, and that handler's answer returns to ServiceHandler
 * carrying a MsgObj in obj. onCreate also binds the token helper and the tunnel service, whose
 * Messengers are kept in static fields shared with other classes.
 */
package com.teltario.service.cloudstorage;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService;
import com.teltario.service.cloudstorage.auCloud.AuCloudService;
import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.dropBox.DropBoxService;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.HomeCloudService;
import com.teltario.service.cloudstorage.yandex.YandexDiskService;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

/**
 * The service that client apps bind. A client sends a Message whose what is a MSG_APP_* request,
 * with a MsgObj under HandlerCommand.BUNDLE_KEY_MSGOBJ and its own Messenger as replyTo. The
 * request goes, under its remote code (CommandUtils), to the handler of the MsgObj's storage
 * type; every handler answers to this service's handler with the response code and the MsgObj,
 * and the answer goes on to the client's replyTo.
 */
public class CloudStorageService extends Service {
    private static final String TAG = "CloudStorageService";
    public static final String PACKAGE_NAME = "com.teltario.service.cloudstorage";
    /**
     * onStartCommand compares against this exact string to tell the transfer manager that the
     * accounts changed.
     */
    public static final String ACTION_UPDATE_ACCOUNTS = "android.intent.action.UPADTE_ACCOUNTS";
    private static final String HELPER_PACKAGE = "com.teltario.service.AccountAuthenticator";
    private static final String TUNNEL_PACKAGE = "com.teltario.service.connecttunnel";
    private static final String TUNNEL_ACTION = "com.teltario.service.connecttunnel.TunnelConnectionService";

    /** Messenger of the tunnel connection app's service, while it is bound. */
    private static Messenger sTunnelConnectionServiceMessenger;
    /** This side's Messenger for the tunnel connection app's answers (TunnelConnectionHandler's). */
    private static Messenger sTunnelConnectionMessenger;

    /** Runs the data provider requests (10001..) of the clients. */
    public static DataProviderManager mDataProviderManager;

    /**
     * Receives client requests and also the answers that cloud handlers send back.
     */
    private Handler mHandler;
    private Messenger mMessenger;
    /**
     * The looper for every CloudHandler, so cloud work stays off the main thread; it is quit in
     * onDestroy.
     */
    private HandlerThread mCloudThread;
    /**
     * Both flags make onDestroy unbind only connections that bindService actually accepted.
     */
    private boolean mHelperBound;
    private boolean mTunnelBound;

    public static Messenger getTunnelConnectionServiceMessenger() {
        return sTunnelConnectionServiceMessenger;
    }

    public static Messenger getTunnelConnectionMessenger() {
        return sTunnelConnectionMessenger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper is used, so every routing decision in handleMessage runs on the main
        // thread.
        mHandler = new ServiceHandler(Looper.getMainLooper());
        mMessenger = new Messenger(mHandler);
        mCloudThread = new HandlerThread("CloudHandlers");
        // The thread has to be started here so that getLooper in getCloudHandler returns a running
        // looper.
        mCloudThread.start();
        // The static manager is replaced on every onCreate and holds this service's Messenger for
        // its answers.
        mDataProviderManager = new DataProviderManager(this, mMessenger);
        DownloadAndUploadManager.getInstance().init(this, mHandler);
        HomeCloudManager.getInstance().initAppContext(this);
        TunnelConnectionHandler.getInstance().setService(this);
        sTunnelConnectionMessenger = new Messenger(TunnelConnectionHandler.getInstance());
        doBindService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so the null check comes
        // before reading the action.
        if (intent != null && ACTION_UPDATE_ACCOUNTS.equals(intent.getAction())) {
            Log.d(TAG, "accounts changed");
            DownloadAndUploadManager.getInstance().onAccountsChanged();
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DownloadAndUploadManager.getInstance().onConfigurationChanged();
    }

    @Override
    public void onDestroy() {
        if (mHelperBound) {
            unbindService(mHelperConnection);
        }
        if (mTunnelBound) {
            unbindService(mTunnelConnection);
        }
        // Cleared because the static field outlives this instance; otherwise the next onCreate
        // would skip binding the tunnel.
        sTunnelConnectionServiceMessenger = null;
        HomeCloudManager.getInstance().onDestroy();
        DownloadAndUploadManager.getInstance().destroy();
        // Stops the cloud handlers' looper; requests still queued on it are not run.
        mCloudThread.quit();
        super.onDestroy();
    }

    /** Binds the accounts app's token helper and the tunnel connection app's service. */
    public void doBindService() {
        Intent helper = new Intent(AsusAccountHelper_ACTION).setPackage(HELPER_PACKAGE);
        // The helper is bound only when the static AsusAccountHelper.mService is not already set,
        // for example by an earlier instance.
        if (AsusAccountHelper.mService == null) {
            bindService(helper, mHelperConnection, Context.BIND_AUTO_CREATE);
            mHelperBound = true;
        }
        if (sTunnelConnectionServiceMessenger == null) {
            Intent tunnel = new Intent(TUNNEL_ACTION).setPackage(TUNNEL_PACKAGE);
            // If binding is refused with a SecurityException, the service keeps running without
            // the tunnel, and mTunnelBound stays false so onDestroy does not unbind it.
            try {
                bindService(tunnel, mTunnelConnection, Context.BIND_AUTO_CREATE);
                mTunnelBound = true;
            } catch (SecurityException e) {
                Log.e(TAG, "doBindService tunnel: " + e);
            }
        }
    }

    private static final String AsusAccountHelper_ACTION =
            "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";

    private final ServiceConnection mHelperConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AsusAccountHelper.mService = IAsusAccountHelper.Stub.asInterface(service);
            // Releases any thread waiting on this latch for the helper interface to become
            // available.
            AsusAccountHelper.mServiceCDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that the next doBindService binds again.
            AsusAccountHelper.mService = null;
        }
    };

    private final ServiceConnection mTunnelConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sTunnelConnectionServiceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sTunnelConnectionServiceMessenger = null;
        }
    };

    /** The handler of a storage type's requests, or null when that type has none. */
    private CloudHandler getCloudHandler(int storageType) {
        // Each storage type maps to its service's getInstance, which runs on the shared looper and
        // answers to mHandler; for example, type 5 gives AsusWebStorageService, while 1, 7 and any
        // unlisted value give null.
        Looper looper = mCloudThread.getLooper();
        switch (storageType) {
        case 2:
            return GoogleDriveService.getInstance(this, mHandler, looper);
        case 3:
            return DropBoxService.getInstance(this, mHandler, looper);
        case 4:
            return SkyDriveService.getInstance(this, mHandler, looper);
        case 5:
            return AsusWebStorageService.getInstance(mHandler, looper);
        case 6:
            return HomeCloudService.getInstance(mHandler, looper);
        case 8:
            return AuCloudService.getInstance(mHandler, looper);
        case 9:
            return YandexDiskService.getInstance(this, mHandler, looper);
        default:
            return null;
        }
    }

    /** Sends obj to the client under what, in the Bundle key that clients read. */
    private static void reply(Messenger replyTo, int what, MsgObj obj) {
        // Without a replyTo the answer is dropped silently.
        if (replyTo == null) {
            return;
        }
        Message answer = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ, obj);
        answer.setData(data);
        try {
            replyTo.send(answer);
        } catch (RemoteException e) {
            Log.e(TAG, "reply " + what + ": " + e);
        }
    }

    /**
     * Request codes from 10001 up go to the data provider, and codes from 20001 up are its
     * answers; handleMessage tests the higher bound first.
     */
    private static final int DATA_PROVIDER_REQUESTS = 10001;
    private static final int DATA_PROVIDER_ANSWERS = 20001;

    private static void forward(Message msg) {
        if (msg.replyTo == null) {
            return;
        }
        // A new Message is obtained because the one being handled still belongs to the looper and
        // cannot be sent again.
        Message answer = Message.obtain(null, msg.what);
        answer.setData(msg.getData());
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException e) {
            Log.e(TAG, "forward " + msg.what + ": " + e);
        }
    }

    /** Answers a request that nothing here can serve, with the request's response code. */
    private static void replyError(Message request, MsgObj obj, int errMsg) {
        // The request code is mapped to the response code the client waits for; without a mapping
        // the client gets MSG_CLOUD_RESPONE_FUNCTION_NOT_AVAILABLE.
        Integer what = CommandUtils.sSparseArrayResponse.get(request.what);
        if (obj == null) {
            // A MsgObj with no storage object is created so that the client still receives a
            // MsgObj carrying the error.
            obj = new MsgObj((MsgObj.StorageObj) null);
        }
        obj.setResultCode(HandlerCommand.ResultCode.ERROR);
        obj.setErrMsg(errMsg);
        reply(request.replyTo, what != null ? what : CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FUNCTION_NOT_AVAILABLE, obj);
    }

    private class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Answers from cloud handlers carry the MsgObj in obj, while client requests carry it
            // in the Bundle, so this check must come first.
            if (msg.obj instanceof MsgObj) {
                // an answer of a cloud handler, on its way to the client
                reply(msg.replyTo, msg.what, (MsgObj) msg.obj);
                return;
            }
            // Checked before the 10001 bound, because every answer code is also at least 10001.
            if (msg.what >= DATA_PROVIDER_ANSWERS) {
                // an answer of the data provider, on its way to the client
                forward(msg);
                return;
            }
            if (msg.what >= DATA_PROVIDER_REQUESTS) {
                mDataProviderManager.handleMessage(msg);
                return;
            }
            Bundle data = msg.getData();
            // Without the app's class loader, a MsgObj parcelled by another process could not be
            // read from the Bundle.
            data.setClassLoader(MsgObj.class.getClassLoader());
            MsgObj obj = data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ);
            Log.d(TAG, "request " + CommandUtils.sSparseArrayCommandType.get(msg.what, String.valueOf(msg.what)));
            // Every request from here on needs a storage object, since the handler is chosen by
            // its storage type.
            if (obj == null || obj.getStorageObj() == null) {
                replyError(msg, obj, ErrMsg.MSGOBJ_IS_NULL);
                return;
            }
            // Transfer requests go to DownloadAndUploadManager before any remote-code lookup,
            // whatever their storage type.
            switch (msg.what) {
            case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_TO_REMOTE:
                DownloadAndUploadManager.getInstance().upload(msg);
                return;
            case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE:
                DownloadAndUploadManager.getInstance().download(msg);
                return;
            case CloudStorageServiceHandlerMsg.MSG_APP_COPY_FILE_CANCEL:
                DownloadAndUploadManager.getInstance().cancel(msg);
                return;
            case CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_QUERY_UNFINISH_TASK:
                DownloadAndUploadManager.getInstance().queryUnfinishTask(msg);
                return;
            default:
                break;
            }
            Integer remote = CommandUtils.sSparseArrayRemoteRequest.get(msg.what);
            CloudHandler handler = getCloudHandler(obj.getStorageObj().getStorageType());
            // An unsupported function is reported before an unsupported storage type, so a request
            // with both faults gets FUNCTION_NOT_SUPPORT.
            if (remote == null) {
                replyError(msg, obj, ErrMsg.FUNCTION_NOT_SUPPORT);
            } else if (handler == null) {
                replyError(msg, obj, ErrMsg.UNSUPPORT_CLOUD_TYPE);
            } else {
                // The MsgObj travels in obj and replyTo is kept, so the handler's answer to
                // mHandler can be routed back by the first branch of handleMessage.
                Message request = Message.obtain(handler, remote, obj);
                request.replyTo = msg.replyTo;
                request.sendToTarget();
            }
        }
    }
}
