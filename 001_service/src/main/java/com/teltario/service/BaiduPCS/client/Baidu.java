/*
 * Builds the implicit-grant authorize URL from fixed parameters and opens it in a BaiduDialog.
 * When the dialog reports an answer, the values are stored through AccessTokenManager before the
 * caller's listener hears of it; the other three outcomes are passed straight through. The
 * constructor runs init, so the token manager exists before authorize is called. onDestroy
 * dismisses a dialog that is still showing.
 */
package com.teltario.service.BaiduPCS.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Baidu's OAuth client (implicit grant): authorize shows the sign-in page and keeps the token
 * that it answers. The server's address is the setting teltario.baidu.oauth.url.
 */
public class Baidu {
    public static final String REDIRECT_URI = "bdconnect://success";
    private static final String SCOPE = "basic netdisk";

    private final String mClientId;
    private AccessTokenManager mAccessTokenManager;
    private BaiduDialog mDialog;

    public Baidu(String clientId, Context context) {
        mClientId = clientId;
        init(context);
    }

    public static String oauthUrl() {
        // Read from the JVM's system properties, not from Android's SystemProperties. When the
        // property is unset, the built-in default endpoint is used.
        return System.getProperty("teltario.baidu.oauth.url", "https://openapi.baidu.com/oauth/2.0");
    }

    public void init(Context context) {
        mAccessTokenManager = new AccessTokenManager(context);
    }

    public AccessTokenManager getAccessTokenManager() {
        return mAccessTokenManager;
    }

    public void authorize(Activity activity, boolean isForceLogin, boolean isConfirmLogin,
            final BaiduDialog.BaiduDialogListener listener) {
        Bundle params = new Bundle();
        // response_type token asks for the token in the redirect URL, which BaiduDialog parses.
        params.putString("response_type", "token");
        params.putString("client_id", mClientId);
        params.putString("redirect_uri", REDIRECT_URI);
        params.putString("scope", SCOPE);
        params.putString("display", "mobile");
        // When a flag is false its parameter is left out entirely rather than sent as 0.
        if (isForceLogin) {
            params.putString("force_login", "1");
        }
        if (isConfirmLogin) {
            params.putString("confirm_login", "1");
        }
        // The encoded params follow /authorize? in whatever order the Bundle's key set gives.
        String url = oauthUrl() + "/authorize?" + Util.encodeUrl(params);
        mDialog = new BaiduDialog(activity, url, REDIRECT_URI, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The token is stored before the listener runs, so a listener that reads
                // getAccessTokenManager already sees the new token.
                mAccessTokenManager.storeToken(values);
                listener.onComplete(values);
            }

            @Override
            public void onBaiduException(BaiduException e) {
                listener.onBaiduException(e);
            }

            @Override
            public void onError(BaiduDialogError e) {
                listener.onError(e);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
        mDialog.show();
    }

    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is dropped whether or not a dialog was showing, so calling this twice, or
        // before authorize, does nothing harmful.
        mDialog = null;
    }
}
