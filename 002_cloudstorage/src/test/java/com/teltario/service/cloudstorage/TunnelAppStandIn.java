package com.teltario.service.cloudstorage;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;
import com.teltario.stubs.HomeDeviceServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the tunnel connection app (a separate app that this program binds, not
 * rebuilt): its service answers the requests that TunnelConnectionManager sends (1 init, 2 deinit,
 * 3 make call, 4 hang up) with their answers (101, 102, 108 and 103, 104). A call to a device
 * puts a HomeDeviceServer for it on the call's two local ports, as the tunnel would reach the
 * device there; hanging up stops it.
 */
public class TunnelAppStandIn extends Handler {
    private static final String TAG = "TunnelAppStandIn";
    private static final int INST_ID = 1;

    private static final Map<Integer, HomeDeviceServer> calls = new HashMap<Integer, HomeDeviceServer>();
    private int nextCallId = 1;
    /** The hang-ups that the app was asked for. */
    public static int hangUps;

    /** The tunnel breaks: each call's device goes away without a hang-up. */
    public static void breakCalls() {
        for (HomeDeviceServer device : calls.values()) {
            device.stop();
        }
        calls.clear();
    }

    /** The app's service; the devices are those of the sign-in stand-in's folder (CloudStorageStart.awsDir). */
    public static IBinder binder() {
        return new Messenger(new TunnelAppStandIn()).getBinder();
    }

    private TunnelAppStandIn() {
        super(Looper.getMainLooper());
    }

    private static void answer(Message request, int what, TunnelConnectionMsgObj obj) {
        Message answer = Message.obtain(null, what);
        Bundle data = new Bundle();
        obj.setInstId(INST_ID);
        data.putParcelable("bundle_key_msgobj", obj);
        answer.setData(data);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            Log.e(TAG, "answer " + what + ": " + e);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
        TunnelConnectionMsgObj in = data.getParcelable("bundle_key_msgobj");
        TunnelConnectionMsgObj out = new TunnelConnectionMsgObj();
        out.setbSuccess(true);
        switch (msg.what) {
        case 1:
            out.setbSupportedUdp(true);
            answer(msg, 101, out);
            break;
        case 2:
            answer(msg, 102, out);
            break;
        case 3: {
            out.setDeviceId(in.getToDeviceId());
            int callId = nextCallId++;
            try {
                calls.put(callId, new HomeDeviceServer(CloudStorageStart.awsDir, in.getToDeviceId(), CloudStorageStart.tls,
                        Integer.parseInt(in.getHttpLocalPort()), Integer.parseInt(in.getHttpsLocalPort())));
                out.setCallId(callId);
                answer(msg, 108, out);
            } catch (Exception e) {
                Log.e(TAG, "make call to " + in.getToDeviceId() + ": " + e);
                out.setbSuccess(false);
            }
            answer(msg, 103, out);
            break;
        }
        case 4: {
            hangUps++;
            System.out.println("tunnel app: hang up call " + in.getCallId());
            HomeDeviceServer device = calls.remove(in.getCallId());
            if (device != null) {
                device.stop();
            }
            out.setCallId(in.getCallId());
            out.setbSuccess(device != null);
            answer(msg, 104, out);
            break;
        }
        default:
            break;
        }
    }
}
