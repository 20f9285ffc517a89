/*
 * Runs one token request on behalf of TokenUtils while showing a modal spinner. The intent extras
 * select an action. The activity cancels any earlier request, registers a callback item carrying
 * the request details with TokenUtils, and then either hands the item to a login routine or starts
 * the intent carried in the extras. For a token request, the result comes back through
 * onActivityResult and is matched to the item by request code before TokenUtils continues.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.teltario.service.AccountAuthenticator.R;

public class TokenHelperActivity extends Activity {
    private TokenUtils mTokenUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTokenUtils = TokenUtils.getInstance(getApplicationContext());

        // The spinner is created before any early return, so onDestroy can always dismiss it.
        mSpinner = new HelperProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getResources().getString(R.string.loading));
        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.show();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String action = bundle.getString("TOKEN_ACTION_COMMAND");
        String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
        // The token type is read under the KEY_AUTHENTICATOR_TYPES key.
        String authTokenType = bundle.getString(AccountManager.KEY_AUTHENTICATOR_TYPES);
        int callbackId = bundle.getInt("key_callback_id");
        mTokenUtils.cancelPreviousToken();
        TokenUtils.HelperActivityCallbackItem item = new TokenUtils.HelperActivityCallbackItem(this, accountType,
                authTokenType, callbackId, action);
        mTokenUtils.addHelperActivityRefCount(item);
        Intent intent = null;
        if (action.equals("token_action_login")) {
            mTokenUtils.addNewAccountByFakeActivity(item);
        } else if (action.equals("token_action_login_mutil")) {
            mTokenUtils.addMutilAccountByFakeActivity(item);
        } else if (action.equals("token_action_get")) {
            item.accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            item.isRefresh = bundle.getBoolean("REFRESH");
            intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent.getPackage() == null || !intent.getPackage().startsWith("com.google.android.gms")) {
                // Give each non-GMS request a unique action
                intent.setAction(String.valueOf(System.currentTimeMillis()));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ActivityInfo target = intent.resolveActivityInfo(getPackageManager(), 0);
            // Finishes when nothing resolves the intent, or when it would open an activity of this
            // package that is not exported, so the supplied intent cannot reach this package's
            // private activities.
            if (target == null || (getPackageName().equals(target.packageName) && !target.exported)) {
                finish();
                return;
            }
            item.requestId = item.callbackId;
            // requestId starts at callbackId and is pre-incremented, so the request code is
            // callbackId + 1. For example, a callbackId of 5 sends request code 6, and the item's
            // requestId then holds 6.
            startActivityForResult(intent, ++item.requestId, bundle);
        }
    }

    private class HelperProgressDialog extends ProgressDialog {

        public HelperProgressDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            if (mTokenUtils != null) {
                mTokenUtils.cancelPreviousToken();
            }
            finish();
        }
    }

    private HelperProgressDialog mSpinner;

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSpinner.dismiss();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code that matches no stored item is ignored. Otherwise the returned data,
        // which can be null, is attached to the item before TokenUtils resumes the request.
        TokenUtils.HelperActivityCallbackItem item = mTokenUtils.findHelperCallbackItemById(requestCode);
        if (item != null) {
            item.data = data;
            mTokenUtils.getAuthTokenByFakeActivity(item);
        }

    }

}
