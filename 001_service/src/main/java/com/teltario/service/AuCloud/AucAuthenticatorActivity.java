/*
 * Adds a single account by running an authorization page and storing the token it yields. onCreate
 * stops when an account of this type already exists. Otherwise it builds an authorization URI from
 * AucConstants and starts login through AucAuthUtil when a network is up. The listener receives
 * the outcome: on success it creates the account with its token through TokenUtils, and on error
 * or cancel it reports no account. Every outcome ends in setResult(String, String), which sets the
 * activity result and finishes.
 */
package com.teltario.service.AuCloud;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.AuCloud.client.AucAuthListener;
import com.teltario.service.AuCloud.client.AucAuthUtil;

public class AucAuthenticatorActivity extends AccountAuthenticatorActivity {
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		final String accountType = AucConstants.PARAM_ACCOUNT_TYPE;
		
		// only one au Cloud account is allowed
		if (TokenUtils.getInstance(mContext).checkAlreadyAccount(AucAuthenticatorActivity.this, accountType,
				getResources().getString(R.string.aucloud_account_only_one_alert))){
		    	return;
		}

		TokenUtils.setRotatable(AucAuthenticatorActivity.this, getResources().getBoolean(
			R.bool.ratatable));
		// The base endpoint already holds a query, so these parameters are appended after it. uri
		// is static, so each onCreate overwrites the value shared by all instances.
		uri = Uri.parse(AucConstants.authz_req_ep).buildUpon()
				.appendQueryParameter("redirect_uri", AucConstants.redirect_uri)
				.appendQueryParameter("client_id", AucConstants.client_id)
				.appendQueryParameter("scope", AucConstants.scope)
				.appendQueryParameter("state", AucConstants.state)
				.appendQueryParameter("response_type", AucConstants.response_type)
				.build();

		aucAuthUtil = new AucAuthUtil(AucAuthenticatorActivity.this, uri,
				mAucAuthListener);
		getActionBar().hide();
		repyLogin();
	}

	private void repyLogin() {
		if (checkWiFiNetwork()) {
			aucAuthUtil.login(uri.toString());
		} else {
			TokenUtils.alertWiFiDialog(AucAuthenticatorActivity.this,
					getString(R.string.no_network));
			// Makes the next onResume skip its network check once, so the alert is not immediately
			// followed by a cancelled result.
			hasAlertDialog = true;
		}
	}

	/**
	 * Despite its name, it reports any active network that is connected or connecting, not only
	 * Wi-Fi.
	 */
	private boolean checkWiFiNetwork() {
		boolean ret = false;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		if (null != info) {
			if (info.isConnectedOrConnecting()) {
				ret = true;
			}
		}
		info = null;
		CM = null;
		return ret;
	}

	private AucAuthListener mAucAuthListener = new AucAuthListener() {

		@Override
		public void AucAuthComplete(String authtoken) {
			String accountName = AucConstants.accountName;
			String accountType = AucConstants.PARAM_ACCOUNT_TYPE;
			String authTokenType = AucConstants.PARAM_AUTHTOKEN_TYPE;
			Account account = new Account(accountName, accountType);
			TokenUtils.getInstance(mContext).addAccountExplicitly(account,
					authTokenType, authtoken);

			setResult(accountName, authtoken);
		}

		@Override
		public void AucAuthError(String erroInfo) {
			setResult(null, null);
		}

		@Override
		public void AucAuthCancel() {
			setResult(null, null);
		}

	};

	private static Uri uri;
	private boolean hasAlertDialog = false;
	private AucAuthUtil aucAuthUtil;

	@Override
	protected void onResume() {
		super.onResume();
		if (hasAlertDialog) {
			hasAlertDialog = false;
			return;
		}
		// With no network present on resume, the activity finishes with a cancelled result.
		if (!checkWiFiNetwork()) {
			setResult(null, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (aucAuthUtil != null) {
			aucAuthUtil.AucAuthDialogDismiss();
			aucAuthUtil = null;
		}
	}

	/**
	 * The int calls inside resolve to Activity.setResult, not to this overload. A null accountName
	 * means failure: RESULT_CANCELED is set and no authenticator result is stored, so on finish
	 * any waiting account-manager response receives a cancellation. Otherwise the bundle is also
	 * passed to setAccountAuthenticatorResult.
	 */
	private void setResult(String accountName, String authtoken) {
		Intent intent = new Intent("com.teltario.accounts.addau");
		Bundle mResult = new Bundle();
		mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
		mResult.putString(AccountManager.KEY_ACCOUNT_TYPE,
				AucConstants.PARAM_ACCOUNT_TYPE);
		mResult.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
		intent.putExtras(mResult);
		if (accountName == null) {
			setResult(Activity.RESULT_CANCELED, intent);
		} else {
			setResult(Activity.RESULT_OK, intent);
			setAccountAuthenticatorResult(mResult);
		}
		finish();
	}
}
