/*
 * Adds one account through an interactive Live SDK sign-in and hands the result to AccountManager.
 * onCreate returns early when checkAlreadyAccount reports true; otherwise it hides the action bar
 * and checks connectivity. onResume starts the login unless the no-network alert was just shown,
 * and the hasAlertDialog flag links those two steps. A connected session goes to requestMe, which
 * fetches the "me" profile, stores the account through TokenUtils and calls setResult. Most
 * failures end in setResult(null, null), which finishes without a result.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;

import org.json.JSONObject;

public class SDAuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Per-instance log tag taken from the runtime class name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Account type used both for the stored Account and for KEY_ACCOUNT_TYPE in the result bundle,
     * so the two always agree.
     */
    public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.skydriver";
    public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.sd";
    public static final String PARAM_USER_PASS = "USER_PASS";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    private Context mContext;
    /**
     * Static so that logout() can reuse the client made by the last sign-in; each call to
     * invokeSkyDriveSDK replaces it.
     */
    private static LiveAuthClient mAuthClient;
    private ProgressDialog loadingDialog = null;
    /**
     * Set when the no-network alert is shown so that the next onResume skips the login once;
     * onResume clears it.
     */
    private boolean hasAlertDialog = false; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        TokenUtils.setRotatable( this, getResources().getBoolean(R.bool.ratatable) );
        // A true result makes onCreate return before the action bar is hidden and before the
        // network check.
        if(TokenUtils.getInstance(mContext).checkAlreadyAccount(this, PARAM_ACCOUNT_TYPE, getResources().getString(R.string.onedrive_account_only_one_alert))){
            return;
        }
        getActionBar().hide();
        repyLogin();
    }

    /**
     * When the device is offline this shows the alert and sets the flag; when it is online it does
     * nothing and leaves the login to onResume.
     */
    private void repyLogin(){
        if (!checkWiFiNetwork()){
            TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
            hasAlertDialog = true;
        }
    }
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle)
                .setTitle(R.string.asus_account_prefc)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // The positive button runs the connectivity check again, so if the device is
                    // still offline the alert appears again.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        repyLogin();
                    }
                })
                .create();
    }

    private void invokeSkyDriveSDK() {
        mAuthClient = new LiveAuthClient(getApplicationContext(), "YOUR_LIVE_CLIENT_ID");
        mAuthClient.login(this, Arrays.asList(Config.SCOPES), new LiveAuthListener() {

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // Only CONNECTED moves on to the profile request; any other status shows a
                    // toast and finishes with no result.
                    if (status == LiveStatus.CONNECTED) {
                        requestMe(session);
                    } else {
                        showToast(getString(R.string.signin_failed));
                        Log.e(TAG, "Login did not connect. Status is " + status + ".");
                        setResult(null, null);
                    }
                }
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    // With a null exception or a null message nothing happens, and the activity
                    // stays open.
                    if(exception!=null && exception.getMessage()!=null){
                        String uri = exception.getErrorUri();
                        // An error URI containing "desktop.srf" opens the network-invalid dialog
                        // and keeps the activity open; any other error finishes it.
                        if(uri!=null && uri.length()>0&&uri.contains("desktop.srf")) {
                            TokenUtils.alertNetworkInvalidDialog(SDAuthenticatorActivity.this, getString(R.string.network_invalid));
                        } else {
                            setResult(null, null);
                        }
                    }
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: offline in onCreate sets the flag to true; the first onResume resets it to
        // false and returns, and a later onResume checks the network again.
        if (hasAlertDialog) {
            hasAlertDialog = false;
            return;
        }
        if (checkWiFiNetwork()) {
            invokeSkyDriveSDK();
        } else {
            // Still offline on a normal resume, so the activity finishes without a result.
            setResult(null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for any active network that is connected or connecting, whatever its type.
     */
    private boolean checkWiFiNetwork() {
        boolean ret = false;
        ConnectivityManager CM=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=CM.getActiveNetworkInfo();
        if(null != info && info.isConnectedOrConnecting()) {
            ret = true;
        }
        info = null;
        CM = null;
        return ret;
    }

    private void requestMe(final LiveConnectSession session) {
        final LiveConnectClient connectClient = new LiveConnectClient(session);
        // The auth token is built before the profile is fetched. The expiry is the session's
        // expiry Date as epoch milliseconds written in decimal.
        SDResult sdr = new SDResult(session.getAccessToken(),session.getRefreshToken(),""+session.getExpiresIn().getTime());
        final String authtoken = sdr.toString();
        connectClient.getAsync("me", new LiveOperationListener() {
                @Override
                public void onError(LiveOperationException exception, LiveOperation operation) {
                    showToast(getString(R.string.signin_failed));
                    // A toast is always shown, but the activity only finishes when both the
                    // exception and its message are non-null.
                    if(exception!=null && exception.getMessage()!=null){
                        setResult(null, null);
                    }
                }
                @Override
                public void onComplete(LiveOperation operation) {                        
                        JSONObject result = operation.getResult();
                        // A response body with an "error" key counts as a failed sign-in even
                        // though the call completed.
                        if (result.has("error")) {
                            JSONObject error = result.optJSONObject("error");
                            error.optString("code");
                            error.optString("message");
                            showToast(getString(R.string.signin_failed));
                            setResult(null, null);
                        } else {
                            try {
                                  User user = new User(result);
                                  user.getId();
                                  String mail = user.getName();

                                  // An empty or null profile name falls back to the sd_label
                                  // string resource, so the account name is never empty.
                                  if(null == mail || mail.isEmpty()){
                                        mail = getResources().getString(R.string.sd_label);
                                  }
                                  String accountType = PARAM_ACCOUNT_TYPE;
                                  Account account = new Account(mail, accountType);

                                  // The account is added before the result is returned, so it
                                  // already exists when the caller receives the result.
                                  TokenUtils.getInstance(mContext).addAccountExplicitly(account, PARAM_AUTHTOKEN_TYPE, authtoken);

                                  setResult(mail,authtoken);
                            } catch (IllegalArgumentException i) {
                                  i.printStackTrace();
                                  showToast(getString(R.string.signin_failed));
                                  setResult(null, null);
                            }           
                        }
                }
            }); 
    }
  
    public void setResult(String accountName, String token) {
        // Both values must be non-empty. Otherwise no result is set and the activity only
        // finishes, which AccountAuthenticatorActivity reports to the caller as canceled.
        if (token != null && token.length()>0 && accountName != null && accountName.length()>0 ) {
            final Intent intent = new Intent("com.teltario.accounts.addsd");
            Bundle mResult = new Bundle();
            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, PARAM_ACCOUNT_TYPE);
            mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
            intent.putExtras(mResult);
            // The same bundle goes into the activity result intent and into the authenticator
            // response.
            setResult(RESULT_OK, intent);
            setAccountAuthenticatorResult(mResult);
        }
        // Runs on every path, and AccountAuthenticatorActivity delivers the authenticator response
        // when finish is called.
        finish();
    }
  
    private void showToast(final String msg) {
        final Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }
    
    /**
     * Reuses the static client from the last sign-in if there is one, or else makes one with the
     * given context; the listener ignores both outcomes.
     */
    public static void logout(Context context) {
        if (mAuthClient == null) {
            mAuthClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
        }
        mAuthClient.logout(new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {}
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {}
        });
    }
}
