package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Live SDK's REST client (outside code that no registry serves), written from
 * its callers. It answers from the session itself; "me" is the signed-in user.
 */
public class LiveConnectClient {
    private final LiveConnectSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    public LiveOperation get(String path) throws LiveOperationException {
        if ("me".equals(path)) {
            try {
                JSONObject me = new JSONObject();
                me.put("id", session.getUserId());
                me.put("name", session.getUserId());
                return new LiveOperation("GET", path, me);
            } catch (JSONException e) {
                throw new LiveOperationException(e.getMessage(), e);
            }
        }
        throw new LiveOperationException("unknown path: " + path);
    }

    public void getAsync(final String path, final LiveOperationListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final LiveOperation op = get(path);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onComplete(op);
                        }
                    });
                } catch (final LiveOperationException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onError(e, new LiveOperation("GET", path, null));
                        }
                    });
                }
            }
        }.start();
    }
}
