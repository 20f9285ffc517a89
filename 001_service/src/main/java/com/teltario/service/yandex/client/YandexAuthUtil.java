/*
 * Shows the Yandex login page in a full-window WebView dialog and pulls the access token out of
 * the page it finishes on. YandexAuthUtil owns one YandexAuthDialog; login shows it and loads the
 * URL, and AucAuthDialogDismiss closes it. The dialog's WebViewClient shows a spinner per page and
 * decodes the URL fragment of a finished Yandex page into JSON on a background task. It then
 * reports to the listener, while back press or declining an SSL warning reports cancel. The
 * SSL-prompt flag lives in the outer class and is shared across all pages.
 */
package com.teltario.service.yandex.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.teltario.service.BaiduPCS.client.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAuthUtil {
	private YandexAuthDialog mYandexAuthDialog ;
	private Context mContext;
	private Uri loadUri ;
	private boolean bSslErrDialogShowed = false;
	
    public YandexAuthUtil( Context context ,Uri url  , YandexAuthListener listener) {
		loadUri = url;
		mContext = context;
    	mYandexAuthDialog = new YandexAuthDialog(mContext ,loadUri, listener);
		bSslErrDialogShowed = false;
    	
    }
    /**
     * The url argument is what gets loaded; the Uri given to the constructor is only kept for
     * getLoginUrl.
     */
    public void login( String url ) {
    	mYandexAuthDialog.show();
    	mYandexAuthDialog.loadUrl(url);
    }
    public void AucAuthDialogDismiss() {
		mYandexAuthDialog.dismiss();
	}
    
    private class YandexAuthDialog extends Dialog implements DialogInterface.OnDismissListener{
        private static final String TAG="Yandex";

		private WebView mWebView;
		private ProgressDialog mProgressDialog;
		private YandexAuthListener mybAuthListener ;
		private boolean mGotToken = false;

		private Uri mRequestUri;


        public YandexAuthDialog(Context context ,Uri url , YandexAuthListener listener) {
			super(context, 16973840);
	        mWebView = new WebView(getContext()); 
	        mRequestUri = url ;
	        mybAuthListener = listener ;
	        setOnDismissListener(this);
        }
        
        public void loadUrl(String url){
			// Each load starts with cleared cache, history and cookies, so an earlier session
			// cannot sign the user in without the login page.
			mGotToken=false;
	        mWebView.clearCache(true);
	        mWebView.clearHistory();
			Util.clearCookies(mContext);
	        mWebView.loadUrl(url);
        }

        public String getLoginUrl() {
			  return mRequestUri.toString();
		}
	    
		/**
		 * mProgressDialog only exists after onCreate, so the dialog must have been shown before it
		 * is dismissed; the WebView is destroyed here and cannot be loaded again.
		 */
		public void onDismiss(DialogInterface dialog) {
			mProgressDialog.dismiss();
			if(mWebView != null)
				mWebView.destroy();
		}

		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);  		
	    	// Built here, on first show, which is why onPageStarted and onDismiss depend on show
	    	// having run first.
	    	mProgressDialog = new ProgressDialog(getContext());
	    	mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	mProgressDialog.setMessage(getContext().getResources().getString(R.string.loading));
	    	mProgressDialog.setCanceledOnTouchOutside(false);
	    	
	        FrameLayout contentFL = new FrameLayout(getContext());
	        LinearLayout contentLL = new LinearLayout(getContext());
	        mWebView.setWebViewClient(new AuthorizationWebViewClient()); 
	        WebSettings webSettings = mWebView.getSettings();
	        // The login page needs JavaScript; the client set just above is what watches for the
	        // token page.
	        webSettings.setJavaScriptEnabled(true);
	        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
	           	    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        mWebView.setVisibility(View.VISIBLE);

	        contentLL.addView(mWebView);
			contentLL.setVisibility(View.VISIBLE);
			
	        contentFL.addView(contentLL);
	        contentFL.setVisibility(View.VISIBLE);
	        contentFL.forceLayout();
	        contentLL.forceLayout();
	        addContentView(contentFL, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        
	    }

		@Override
		public void onBackPressed() {
			// Cancel is reported after the default back handling dismisses the dialog, which in
			// turn destroys the WebView through onDismiss.
			super.onBackPressed();
			mybAuthListener.AucAuthCancel();
		}

	    private class AuthorizationWebViewClient extends WebViewClient{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "onPageFinished=" + url);
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				// Only a finished page under this host is parsed: the text after '#' is decoded as
				// key=value pairs, e.g. access_token=abc&token_type=bearer&expires_in=3600 gives a
				// Bundle with those three keys; with no '#', indexOf gives -1 and the whole URL is
				// decoded.
				if (url.startsWith("https://oauth.yandex.com")) {
					String tmp = url.toString().substring(url.toString().indexOf('#') + 1);
					final Bundle result = Util.decodeUrl(tmp);
					AsyncTask<Void, Void, String> TokenTask = new AsyncTask<Void, Void, String>() {
						String tokenJason = null;

						@Override
						protected String doInBackground(Void... params) {
							JSONObject tokens = new JSONObject();
							try {
								String token = result.getString("access_token",
										null);
								// Missing keys come back null; a null token leaves tokenJason null
								// even when the other fields exist, which onPostExecute treats as
								// an error.
								tokens.put("token", token);
								tokens.put("token_type", result.getString(
										"token_type", null));
								tokens.put("expireDate", result.getString(
										"expires_in", null));

								if (token != null)
									tokenJason = tokens.toString();

							} catch (JSONException e) {
								e.printStackTrace();
							}
							return tokenJason;
						}

						@Override
						protected void onPostExecute(String result) {
							// Reads the field tokenJason, which holds the same value as the result
							// parameter; on error the listener receives null, on success the
							// dialog is dismissed after the listener runs.
							if (mybAuthListener != null){
								if( tokenJason == null){
									mybAuthListener.AucAuthError(tokenJason);
								}else{
									mybAuthListener.AucAuthComplete(tokenJason);
									dismiss();
								}
							}
						}
					};
					TokenTask.execute();
				} else
					super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler,
					final SslError error) {
				// The first SSL error asks the user: OK sets the flag and proceeds, while Cancel
				// aborts the load, forgets earlier SSL choices, closes the dialog and reports
				// cancel. Once OK was chosen, every later SSL error is cancelled without asking.
				if (bSslErrDialogShowed == false) {
					AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(
							mContext, R.style.ASUSAccount_AlertDailogStyle)
							.setCancelable(false)
							.setTitle(R.string.ssl_err_msg_title)
							.setMessage(R.string.ssl_err_msg_info)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											bSslErrDialogShowed = true;
											handler.proceed();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											handler.cancel();
											view.clearSslPreferences();
											dismiss();
											mybAuthListener.AucAuthCancel();
										}
									}).create();
					sslErrorHandlerDialog.show();
				} else {
					handler.cancel();
				}
			}
			
	        // Returns the value of the "code" parameter in the URL, or null
	        private String getTokenReqparams(String url) {  
	        	String code = null;
	            String[] kvs = url.split("[?&#]");  
	            for (String kv : kvs) {  
	                String[] x = kv.split("=");  
	                if (x.length == 2 && x[0].equals("code")) {  
	                	code = x[1] ;
	                	break;  
	                }  
	            }  
	            return code;
	        }  
		}
    }
}
