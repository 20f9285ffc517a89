/*
 * A dialog holding a WebView that loads the sign-in URL and watches each navigation. A navigation
 * to the redirect URI is decoded into a Bundle and reported as onComplete or onBaiduException. A
 * load error is reported as onError. A cancel before either of these is reported as onCancel. The
 * mAnswered flag only stops onCancel from following an earlier answer or error.
 */
package com.teltario.service.BaiduPCS.client;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Baidu's sign-in page in a WebView. When the page sends the browser to the redirect URI,
 * the values after '#' (or '?') are the answer: the token, or an error.
 */
public class BaiduDialog extends Dialog implements DialogInterface.OnCancelListener {

    public interface BaiduDialogListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }

    private final String mUrl;
    private final String mRedirectUri;
    private final BaiduDialogListener mListener;
    private WebView mWebView;
    private boolean mAnswered = false;

    public BaiduDialog(Context context, String url, String redirectUri, BaiduDialogListener listener) {
        super(context);
        mUrl = url;
        mRedirectUri = redirectUri;
        mListener = listener;
        setOnCancelListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the redirect URI itself; every
                // other URL loads normally.
                return handleUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marking the dialog answered first means a later cancel does not add an onCancel
                // call after the error.
                answered();
                mListener.onError(new BaiduDialogError(description, errorCode, failingUrl));
                dismiss();
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(mUrl);
    }

    private boolean handleUrl(String url) {
        // This is a prefix match, so any URL that starts with the redirect URI counts, including
        // ones with more path or a query.
        if (!url.startsWith(mRedirectUri)) {
            return false;
        }
        // The fragment wins over the query. For redirect#access_token=abc&expires_in=3600, start
        // points at '#', and decodeUrl receives access_token=abc&expires_in=3600. With neither '#'
        // nor '?', the empty string decodes to an empty Bundle, which has no error key and so goes
        // to onComplete.
        int start = url.indexOf('#');
        if (start < 0) {
            start = url.indexOf('?');
        }
        Bundle values = Util.decodeUrl(start < 0 ? "" : url.substring(start + 1));
        answered();
        String error = values.getString("error");
        // An error key means the server refused. If error_description is absent, the exception's
        // message is null.
        if (error != null) {
            mListener.onBaiduException(new BaiduException(error, values.getString("error_description")));
        } else {
            mListener.onComplete(values);
        }
        dismiss();
        return true;
    }

    private void answered() {
        mAnswered = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the first outcome counts, so a cancel after the page has already answered or failed
        // is ignored.
        if (!mAnswered) {
            answered();
            mListener.onCancel();
        }
    }
}
