/*
 * Runs the Baidu account-add flow for the Android account manager. onCreate stops early if such an
 * account already exists; otherwise it shows an info dialog. Confirming that dialog checks
 * connectivity and starts Baidu's authorize dialog. On success, a request to the logged-in-user
 * endpoint follows. If its reply parses as JSON, the token bundle is stored as a new account and
 * returned as the result. The failure paths shown call setResult(null, null), which only finishes;
 * request callbacks are posted through mHandler.
 */
package com.teltario.service.BaiduPCS;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.BaiduPCS.client.AccessTokenManager;
import com.teltario.service.BaiduPCS.client.AsyncBaiduRunner;
import com.teltario.service.BaiduPCS.client.Baidu;
import com.teltario.service.BaiduPCS.client.BaiduDialog;
import com.teltario.service.BaiduPCS.client.BaiduDialogError;
import com.teltario.service.BaiduPCS.client.BaiduException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAuthenticatorActivity extends AccountAuthenticatorActivity {

	public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.baidupcs";
	public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.bd";
	public static final String PARAM_USER_PASS = "USER_PASS";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	private final String TAG = this.getClass().getSimpleName();
	public static String mbOauth = null;
	/**
	 * Set when the no-network dialog is shown, so that onResume makes one more attempt when the
	 * user comes back, or gives up.
	 */
	private boolean hasAlertDialog = false;
	private Baidu baidu = null;
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * Keeps the authorize bundle so that the later request callback can read refresh_token and
	 * expires_in from it.
	 */
	Bundle mValues = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// When this returns true, onCreate stops here, so mHandler, the action bar changes and the
		// info dialog are never set up.
		if(TokenUtils.getInstance(mContext).checkAlreadyAccount(this, PARAM_ACCOUNT_TYPE, getResources().getString(R.string.baidupcs_account_only_one_alert)))
			return;

		mHandler = new Handler();
		TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
		getActionBar().hide();

		showBaiduDialog();
	}


	private void showBaiduDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaiduAuthenticatorActivity.this, R.style.ASUSAccount_AlertDailogStyle);
		builder.setTitle(R.string.baidu_alert_title);
		builder.setMessage(R.string.baidu_alert_info);
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
				repyLogin();
			}
		});


		// A first press of back closes the whole activity; returning false still lets the dialog
		// handle the key itself.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					finish();
				}
				return false;
			}

		});

		builder.create().show();
	}

	private void repyLogin() {
		// With no active network, a dialog is shown and onResume handles the retry.
		if (checkWiFiNetwork()) {
			invokeSkyDriveSDK();
		} else {
			TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
			hasAlertDialog = true;
		}
	}

	private void invokeSkyDriveSDK() {
		// A new client is made on each attempt, and onDestroy releases only the most recent one.
		baidu = new Baidu("YOUR_BAIDU_API_KEY", this);
		baidu.authorize(this, true, false, new BaiduDialog.BaiduDialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// A null bundle is treated as a stopped login: a toast is shown and the activity
				// finishes with no result.
				if (null != values) {
					baidu.init(BaiduAuthenticatorActivity.this);
					mValues = values;
					authorizeComplete(baidu);
				} else {
					showToast(getString(R.string.auth_stop));
					Log.e(TAG, "Login did not connect. Status is response is null.");
					setResult(null, null);
				}

			}

			@Override
			public void onError(BaiduDialogError e) {
				setResult(null, null);
			}

			@Override
			public void onBaiduException(BaiduException e) {
				setResult(null, null);
			}

			@Override
			public void onCancel() {
				setResult(null, null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only once after the no-network dialog. If there is still no network, the activity
		// finishes with no result.
		if (hasAlertDialog) {
			hasAlertDialog = false;
			if (checkWiFiNetwork()) {
				invokeSkyDriveSDK();
			} else {
				setResult(null, null);
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (baidu != null) {
			baidu.onDestroy();
		}

	}

	/**
	 * Returns true for any active network that is connected or connecting, whatever its type, and
	 * false when there is no active network.
	 */
	private boolean checkWiFiNetwork() {
		boolean ret = false;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		if (null != info) {
			if (info.isConnectedOrConnecting())
				ret = true;
		}
		info = null;
		CM = null;
		return ret;
	}

	/**
	 * The result is set only when both strings are non-empty; it goes both to the activity result
	 * intent and to the authenticator response. finish runs in every case, so setResult(null,
	 * null) just closes the activity.
	 */
	private void setResult(String accountName, String token) {

		if ( token != null && token.length() > 0 && accountName != null && accountName.length() > 0) {
			Intent intent = new Intent("com.teltario.accounts.addsd");
			Bundle mResult = new Bundle();
			mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
			mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, PARAM_ACCOUNT_TYPE);
			mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
			intent.putExtras(mResult);

			setResult(RESULT_OK, intent);
			setAccountAuthenticatorResult(mResult);
		}

		finish();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg,
				Toast.LENGTH_LONG);
		error.show();
	}

	private void authorizeComplete(Baidu baidu) {

		// The base URL can be overridden by a system property and otherwise defaults to the public
		// Baidu OpenAPI host.
		String url = System.getProperty("teltario.baidu.api.url", "https://openapi.baidu.com")
				+ "/rest/2.0/passport/users/getLoggedInUser";

		AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
		runner.request(url, null, "POST", new DefaultRequstListener());
	}

	/**
	 * Each callback posts its work to mHandler, so that setResult and finish run on the thread
	 * that created the handler in onCreate.
	 */
	public class DefaultRequstListener implements AsyncBaiduRunner.RequestListener {

		@Override
		public void onBaiduException(BaiduException arg0) {
			mHandler.post(new Runnable() {
				public void run() {
					setResult(null, null);
				}
			});
		}

		@Override
		public void onComplete(final String value) {

			mHandler.post(new Runnable() {
				public void run() {
					if (value != null) {

						try {
							// The reply is parsed only as a check: if parsing fails, the flow ends
							// with no result, and none of its fields are read.
							JSONObject jsonValue = new JSONObject(value);
							String accountName = "Baidu Cloud\\ASUS";

							AccessTokenManager atm = baidu.getAccessTokenManager();
							String accessToken = atm.getAccessToken();
							// The access token comes from the client's token manager, while the
							// refresh token and expiry come from the authorize bundle; the
							// empty-string concatenation turns a missing expiry into the text
							// null.
							BaiduResult br = new BaiduResult(accessToken,
									mValues.getString("refresh_token", null),
									""+mValues.getString("expires_in", null));

							String accountType = PARAM_ACCOUNT_TYPE;
							Account account = new Account(accountName, PARAM_ACCOUNT_TYPE);

							// The account's auth token is stored as BaiduResult's JSON text, and
							// the same text is returned as the result.
							TokenUtils.getInstance(mContext).addAccountExplicitly(account, PARAM_AUTHTOKEN_TYPE, br.toString());
							setResult(accountName, br.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							setResult(null, null);
						}

					}
				}
			});
		}

		@Override
		public void onIOException(IOException arg0) {
			mHandler.post(new Runnable() {
				public void run() {
					setResult(null, null);
				}
			});
		}
	}

}
