/*
 * Runs an authorization-code login inside a dialog that hosts a WebView. login shows the dialog
 * and then loads the page. The WebView client watches each navigation. When a URL starts with the
 * configured redirect URI, it takes the code parameter from it and posts it, along with the client
 * fields, to the token URL on an AsyncTask. The reply then goes to the AucAuthListener. Back
 * presses, and declining an SSL warning, report a cancel instead. The dialog is built once in the
 * constructor and reused by each call on this object.
 */
package com.teltario.service.AuCloud.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AuCloud.AucConstants;
import com.teltario.service.BaiduPCS.client.Util;

import java.io.IOException;

public class AucAuthUtil {

    /**
     * Built once in the constructor; login and AucAuthDialogDismiss both act on this same
     * instance.
     */
    private AucAuthDialog aucAuthDialog;
    /**
     * Set to true when the user accepts an SSL warning and reset to false in the constructor.
     */
    private boolean bSslErrDialogShowed = false;
    /**
     * The outer context is used by the inner dialog for clearing cookies and as the owner of the
     * SSL alert.
     */
    private Context mContext;
    private Uri loadUri;

    private class AucAuthDialog extends Dialog implements DialogInterface.OnDismissListener {

        private AucAuthListener mAucAuthListener;
        private WebView mWebView;
        private ProgressDialog mProgressDialog;
        private Uri mRequestUri;
        /**
         * Guards the token exchange so only the first redirect match after each loadUrl starts a
         * request; a later match falls through to normal loading.
         */
        private boolean mGotToken = false;
        private static final String TAG = "AuCloud";

        /**
         * The WebView is created here, before onCreate adds it to the layout, and the dialog
         * listens to its own dismissal.
         */
        public AucAuthDialog(Context context, Uri uri, AucAuthListener aucAuthListener) {
            super(context, 16973840);
            mWebView = new WebView(getContext());
            mRequestUri = uri;
            mAucAuthListener = aucAuthListener;
            setOnDismissListener(this);
        }

        /**
         * Resets the redirect guard and clears cache, history and cookies, so that stored state
         * from an earlier login is not carried into this load.
         */
        public void loadUrl(String url) {
            mGotToken = false;
            mWebView.clearCache(true);
            mWebView.clearHistory();
            Util.clearCookies(mContext);
            mWebView.loadUrl(url);
        }

        /**
         * Returns the URI given at construction, which is not always the URL passed to loadUrl.
         */
        public String getLoginUrl() {
            return mRequestUri.toString();
        }

        /**
         * Depends on onCreate, which show triggers, having created mProgressDialog; destroying the
         * WebView here means this dialog cannot load pages again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            mProgressDialog.dismiss();
            if (null != mWebView) {
                mWebView.destroy();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This spinner is shown at each page start and hidden when a page finishes or a
            // navigation is intercepted.
            mProgressDialog = new ProgressDialog(getContext());      
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getContext().getResources()
                    .getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);

            // The WebView fills a LinearLayout, which sits inside a FrameLayout added as the
            // dialog's full-size content.
            FrameLayout content = new FrameLayout(getContext());
            LinearLayout webViewContainer = new LinearLayout(getContext());

            mWebView.setWebViewClient(new AuthorizationWebViewClient());
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            mWebView.setVisibility(View.VISIBLE);

            webViewContainer.addView(mWebView);
            webViewContainer.setVisibility(View.VISIBLE);

            content.addView(webViewContainer);
            content.setVisibility(View.VISIBLE);
            content.forceLayout();
            webViewContainer.forceLayout();
            addContentView(content, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }

        /**
         * super closes the dialog first, then the listener hears a cancel; this triggers
         * onDismiss, which destroys the WebView.
         */
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            mAucAuthListener.AucAuthCancel();
        }

        private class AuthorizationWebViewClient extends WebViewClient {
            public AuthorizationWebViewClient() {

            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                // The null check covers callbacks that come before onCreate has built the spinner.
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * Returning true stops the WebView from loading the URL itself; this is used both for
             * the redirect carrying the code and for the custom scheme.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // For example, a redirect such as redirect_uri?code=ab12 triggers one exchange
                // with code ab12, and mGotToken blocks any repeat until the next loadUrl.
                if (url.toString().startsWith(AucConstants.redirect_uri)
                        && (mGotToken == false)) {
                    mGotToken = true;
                    final String tokenCodeUrl = AucConstants.tokenReqUrl;
                    // Despite its name, this bundle holds the form fields for the token POST, not
                    // HTTP headers.
                    final Bundle heards = new Bundle();
                    heards.putString("grant_type", "authorization_code");
                    heards.putString("code", getTokenReqparams(url));
                    heards.putString("redirect_uri", AucConstants.redirect_uri);
                    heards.putString("client_id", AucConstants.client_id);
                    heards.putString("client_secret", AucConstants.client_secret);

                    // The network call runs off the main thread, and onPostExecute reports back on
                    // the main thread.
                    AsyncTask<Void, Void, String> TokenTask = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String tokenJason = null;
                            try {
                                tokenJason = Util.openUrl(tokenCodeUrl, "POST",
                                        heards);
                            } catch (IOException e) {
                                // An IOException is only logged, so the task's result stays null.
                                Log.e(TAG,
                                        "onPageFinished IOException\n"
                                                + e.toString());
                            }
                            return tokenJason;
                        }

                        @Override
                        protected void onPostExecute(String tokenJason) {
                            // A null reply is reported as an error and the dialog stays open; a
                            // non-null reply is passed on as the complete token text, and the
                            // dialog is closed.
                            if (mAucAuthListener != null) {
                                if (tokenJason == null) {
                                    mAucAuthListener.AucAuthError(tokenJason);
                                } else {
                                    mAucAuthListener
                                            .AucAuthComplete(tokenJason);
                                    dismiss();
                                }
                            }
                        }
                    };
                    TokenTask.execute();
                    return true;
                }

                // URLs with this custom scheme are handed to the system as an ACTION_VIEW intent
                // instead of being loaded in the WebView.
                if (url.startsWith("control-auoneidsetting://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start, redirects included, brings the spinner back up until the next
                // finish or interception.
                mProgressDialog.show();
            }

            /**
             * Notify the host application that an SSL error occurred
             * while loading a resource. The host application must call
             * either handler.cancel() or handler.proceed(). Note that
             * the decision may be retained for use in response to future
             * SSL errors. The default behavior is to cancel the load.
             *
             */
            @Override
            public void onReceivedSslError(final WebView view,
                                            final SslErrorHandler handler,
                                            final SslError error) {
                // The alert cannot be cancelled, so the user must choose. Yes proceeds with the
                // load. No cancels it, clears the WebView's remembered SSL choices, closes the
                // dialog and reports a cancel.
                AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(
                        mContext,
                        R.style.ASUSAccount_AlertDailogStyle).setCancelable(false)
                    .setTitle(R.string.ssl_err_msg_title)
                    .setMessage(R.string.ssl_err_msg_info)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            bSslErrDialogShowed = true;
                            handler.proceed();
                        }
                    })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            handler.cancel();
                            // Reseting Preferences after closing
                            view.clearSslPreferences();
                            dismiss();
                            mAucAuthListener.AucAuthCancel();
                        }
                    }).create();
                sslErrorHandlerDialog.show();
            }

            private String getTokenReqparams(String url) {
                String code = null;
                String[] kvs = url.split("[?&#]");
                for (String kv : kvs) {
                    String x[] = kv.split("=");
                    if (x.length == 2) {
                        if (x[0].equals("code")) {
                            code = x[1];
                            return code;
                        }
                    }
                }
                return code;
            }
        }
    }

    /**
     * Constructor of Au sdk class.
     *
     * @param context
     *            Android application context.
     * @param listener
     *            AuCloud AucAuthListener
     */
    public AucAuthUtil(Context context, Uri uri, AucAuthListener listener) {
        // The dialog is created right away with this URI. The URL actually loaded is the one later
        // passed to login.
        loadUri = uri;
        mContext = context;
        aucAuthDialog = new AucAuthDialog(mContext, loadUri, listener);
        bSslErrDialogShowed = false;
    }

    /**
     * Show the authorization dialog and load the login page.
     *
     * @param String url
     *            login url of Asus cloud server.
     */
    public void login(String url) {
        // show comes first so that onCreate has attached the WebView and built the spinner before
        // loading starts and onPageStarted shows it.
        aucAuthDialog.show();
        aucAuthDialog.loadUrl(url);
    }

    /**
     * close webview
     */
    public void AucAuthDialogDismiss() {
        // Dismissal destroys the WebView in onDismiss, so login should not be called again
        // afterwards.
        aucAuthDialog.dismiss();
    }

}
