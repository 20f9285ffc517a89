/*
 * Runs a Yandex token login in a web dialog and turns its outcome into the result of an
 * add-account request. onCreate builds the authorize URI and a YandexAuthUtil bound to the
 * listener below. onResume starts the login once a network is available. Every listener callback
 * ends in setResult, which fills the account bundle, sets the activity result and finishes.
 * onDestroy closes the dialog so it does not outlive the activity.
 */
package com.teltario.service.yandex;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.yandex.client.YandexAuthListener;
import com.teltario.service.yandex.client.YandexAuthUtil;

public class YandexAuthenticatorActivity extends AccountAuthenticatorActivity{
	
	private YandexAuthUtil mYdAuthUtil;
	private Context mContext;
	private static Uri uri ;
	/**
	 * Keeps onResume from opening the login dialog again each time the activity returns to the
	 * foreground.
	 */
	private boolean mLoginStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		mContext = this;
		TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
		// A system property can override the OAuth base, else the Yandex host is used;
		// response_type=token makes the token come back in the redirect URL's fragment.
		uri = Uri.parse(System.getProperty("teltario.yandex.oauth.url", "https://oauth.yandex.ru") + "/authorize?response_type=token&client_id="+YandexConstants.CLIENT_ID);
		mYdAuthUtil = new YandexAuthUtil(this, uri ,mYandexAuthListener);
		TokenUtils.getInstance(mContext).checkAlreadyAccount(this, YandexConstants.PARAM_ACCOUNT_TYPE, getResources().getString(R.string.yandex_account_only_one_alert));
		getActionBar().hide();
    }
    
    /**
     * The sense is inverted: this returns false when a network is connected or connecting, and
     * true, after the no-network alert, when there is none.
     */
    private boolean checkWiFiNetwork() {
		ConnectivityManager CM;
		NetworkInfo info;
		
		CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = CM.getActiveNetworkInfo();
		
		if (null != info && info.isConnectedOrConnecting())
			return false;

		info = null;
		CM = null;

		TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));

		return true;
	}
    
    private YandexAuthListener mYandexAuthListener=new YandexAuthListener() {

		@Override
		public void AucAuthComplete(String token) {
			// Same value as YandexConstants.PARAM_ACCOUNT_TYPE; the token passed in is the JSON
			// text built by YandexAuthUtil, stored whole as the auth token.
			String accountType = "com.teltario.account.ydcloud";
			Account account = new Account("Yandex", accountType);
			
			// Account existence is already checked in onCreate.
	    	TokenUtils.getInstance(mContext).addAccountExplicitly(account, YandexConstants.PARAM_AUTHTOKEN_TYPE, token);
	    	setResult("Yandex", token);
		}
		
		@Override
		public void AucAuthError(String result) {
        	setResult(null, null);
			
		}

		@Override
		public void AucAuthCancel() {
			setResult(null,null);
			
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if(!mLoginStarted && !checkWiFiNetwork()) {  // Checks for network connectivity
			mYdAuthUtil.login(uri.toString())  ;
			mLoginStarted = true;
		}
	}
	
	 @Override
	    protected void onDestroy() {
	    	super.onDestroy();
			if(mYdAuthUtil != null ){
				mYdAuthUtil.AucAuthDialogDismiss();
				mYdAuthUtil = null ;
			}
	    }
	 /**
	  * A null authtoken marks error or cancel: the activity returns RESULT_CANCELED and the
	  * authenticator result stays unset, but the intent still carries the bundle with null name
	  * and token.
	  */
	 private void setResult(String authAccount ,String authtoken){
    	Intent intent = new Intent("com.teltario.accounts.addyd");
		Bundle mResult = new Bundle();
		
		mResult.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
		mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, YandexConstants.PARAM_ACCOUNT_TYPE);
		mResult.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
		
		intent.putExtras(mResult);
		setResult(authtoken != null ? RESULT_OK : RESULT_CANCELED, intent);
		if (authtoken != null)
			setAccountAuthenticatorResult(mResult);
		finish();
    }
}
