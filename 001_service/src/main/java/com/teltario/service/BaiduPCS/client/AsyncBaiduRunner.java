/*
 * Runs each REST call on its own new thread. It copies the caller's params, adds the stored access
 * token, sends them through Util.openUrl, and reports one of success, server error or I/O failure
 * to the listener. The listener is called on that worker thread, not on the caller's thread.
 */
package com.teltario.service.BaiduPCS.client;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Runs one request of Baidu's REST API, with the user's access token, off the main thread. */
public class AsyncBaiduRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onBaiduException(BaiduException e);
    }

    private final Baidu mBaidu;

    public AsyncBaiduRunner(Baidu baidu) {
        mBaidu = baidu;
    }

    public void request(final String url, Bundle params, final String method,
            final RequestListener listener) {
        // The params are copied so that adding access_token leaves the caller's Bundle unchanged.
        // A null token is skipped later by encodeUrl.
        final Bundle query = params == null ? new Bundle() : new Bundle(params);
        query.putString("access_token", mBaidu.getAccessTokenManager().getAccessToken());
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = Util.openUrl(url, method, query);
                    JSONObject json = new JSONObject(response);
                    // A JSON body containing error_code counts as a server error even when the
                    // HTTP status was a success. A body that is not a JSON object becomes the
                    // invalid_response error instead.
                    if (json.has("error_code")) {
                        listener.onBaiduException(new BaiduException(json.optString("error_code"),
                                json.optString("error_msg")));
                    } else {
                        listener.onComplete(response);
                    }
                } catch (JSONException e) {
                    listener.onBaiduException(new BaiduException("invalid_response", e.getMessage()));
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }
}
