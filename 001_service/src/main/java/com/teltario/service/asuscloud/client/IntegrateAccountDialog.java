/*
 * Opens a dialog whose only content is a WebView. The WebView has JavaScript enabled and loads
 * requestUri. The registered listener gets true when a page finishes at a fixed end address, and
 * false when that address fails to load or the dialog is cancelled; every outcome also closes the
 * dialog. URIs are compared by scheme, authority and path only, so query strings and fragments do
 * not affect the match. SSL errors open a prompt, and declining it cancels the dialog, which
 * reaches onCancel. setDialogListener has to be called before the page starts loading, because
 * each outcome calls the listener directly.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class IntegrateAccountDialog extends Dialog implements DialogInterface.OnCancelListener {
	private final Activity activity;
    private final Uri requestUri;

    private Context mContext;

    private boolean bSslErrDialogShowed = false;
    IntegrateDialogListener resultListener = null;

    public IntegrateAccountDialog(Activity activity, Uri requestUri) {
        super(activity, 16973840);
        setOwnerActivity(activity);

        assert activity != null;
        assert requestUri != null;
        this.activity = activity;
        this.requestUri = requestUri;

        bSslErrDialogShowed = false;
    }

    /**
     * Runs on the back key and on cancel(), including a declined SSL prompt, because onCreate
     * registers this dialog as its own cancel listener. It reports failure and then dismisses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    	resultListener.intergrateResult(false);
        dismiss();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();

        setOnCancelListener(this);

        final FrameLayout content = new FrameLayout(getContext());
        LinearLayout webViewContainer = new LinearLayout(getContext());
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new AuthorizationWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(requestUri.toString());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = null;
                builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message).setNeutralButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
        });
        webViewContainer.addView(webView);
        webViewContainer.setVisibility(View.VISIBLE);
        content.addView(webViewContainer);
        content.setVisibility(View.VISIBLE);
        content.forceLayout();
        webViewContainer.forceLayout();
        addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    private enum UriComparator implements Comparator<Uri> {
        INSTANCE;

        @Override
        public int compare(Uri lhs, Uri rhs) {
            final String[] lhsParts = {lhs.getScheme(), lhs.getAuthority(), lhs.getPath()};
            final String[] rhsParts = {rhs.getScheme(), rhs.getAuthority(), rhs.getPath()};

            assert lhsParts.length == rhsParts.length;

            for (int i = 0; i < lhsParts.length; i++) {
                final int compare = lhsParts[i].compareTo(rhsParts[i]);
                if (0 != compare) {
                    return compare;
                }
            }

            return 0;
        }
    }

    private class AuthorizationWebViewClient extends WebViewClient {

        private final CookieSyncManager cookieSyncManager;
        private final CookieManager cookieManager;
        private final Set<String> cookieKeys;
        /**
         * Set once the end address fails to load, so a later finish event for that address does
         * not also report success after failure was already reported.
         */
        private boolean endUriFailed = false;

        public AuthorizationWebViewClient() {
            cookieSyncManager = CookieSyncManager.createInstance(getContext());
            cookieManager = CookieManager.getInstance();
            cookieKeys = new HashSet<String>();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            final Uri uri = Uri.parse(url);

            final Uri endUri = Uri.parse("https://account.teltario.com/loginform.aspx");

        	final boolean isEndUri = 0 == UriComparator.INSTANCE.compare(uri, endUri);

            if (!isEndUri || endUriFailed) {
                return;
            }

            resultListener.intergrateResult(true);

            dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

            final Uri endUri = Uri.parse("https://account.teltario.com/loginform.aspx");

            final boolean isEndUri = 0 == UriComparator.INSTANCE.compare(Uri.parse(failingUrl), endUri);

            if (!isEndUri) {
                return;
            }

            endUriFailed = true;
            resultListener.intergrateResult(false);

            dismiss();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            if (null == activity || activity.isFinishing() ) {
                handler.cancel();
                return;
            }
            else
            {
                {
                    final AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(mContext, R.style.ASUSAccount_AlertDailogStyle)
                            .setCancelable(false)
                            .setTitle(R.string.ssl_err_msg_title)
                            .setMessage(R.string.ssl_err_msg_info)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    bSslErrDialogShowed = true;
                                    handler.proceed();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    handler.cancel();
                                    view.clearSslPreferences();
                                    IntegrateAccountDialog.this.cancel();
                                }
                            })
                            .create();
                    sslErrorHandlerDialog.show();
                }
            }
        }

        private void saveCookiesInMemory(final String cookie) {
            if (TextUtils.isEmpty(cookie)) {
                return;
            }
        }

        private void saveCookiesToPreferences(final String cookie) {

            cookieKeys.clear();
        }
    }


    /**
     * Must be set before the dialog is shown, because the cancel, finish and error paths all call
     * the listener without a null check.
     */
    public void setDialogListener(IntegrateDialogListener listener){
        this.resultListener = listener;
    }
}
