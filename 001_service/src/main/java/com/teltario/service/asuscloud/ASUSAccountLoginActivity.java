/*
 * An account-authenticator activity that chooses a first page from its intent and swaps fragments
 * into the content view through turnToPage. The fragments reach it through the AsusLoginProxy
 * methods to share the typed user name, the password and the token type label. The label comes
 * from the authTokenLabelKey extra that loginIntent sets.
 */
package com.teltario.service.asuscloud;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.AsusLoginFragment;
import com.teltario.service.asuscloud.client.AsusLoginProxy;
import com.teltario.service.asuscloud.client.AsusRegisterFragment;

/**
 * The Asus account's login screen: shows AsusLoginFragment, or AsusRegisterFragment when the
 * intent's KEY_EVENT is "sign_up", and hands the result to AccountManager.
 */
public class ASUSAccountLoginActivity extends AccountAuthenticatorActivity implements AsusLoginProxy {

    private String mAuthTokenLable;
    private String mUserName;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whether the screen may rotate follows the ratatable boolean resource.
        TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
        mAuthTokenLable = getIntent().getStringExtra("authTokenLabelKey");
        // The first page is chosen only on a fresh start. After recreation the fragment manager
        // restores the current page, and adding a page here would replace it with the first one.
        if (savedInstanceState == null) {
            turnToPage("sign_up".equals(getIntent().getStringExtra("KEY_EVENT")) ? ID_REGISTER : ID_STARTUP);
        }
    }

    public String getmAuthTokenLable() {
        return mAuthTokenLable;
    }

    /** True when an Asus account is already there and this is not a login again to it. */
    public boolean isRelogin() {
        // True only when the intent carries no account name, as with the intent addAccount builds,
        // and an account of the Asus service type already exists on the device.
        return getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME) == null
                && TokenUtils.getInstance(this).hasAccount(ConstantValue.ASUS_SERVICE_ACCOUNT_TYPE);
    }

    @Override
    public void turnToPage(int pageId) {
        // A page change requested while the activity is finishing is ignored.
        if (isFinishing()) {
            return;
        }
        // Any id other than ID_REGISTER shows the login page.
        Fragment page = pageId == ID_REGISTER ? new AsusRegisterFragment() : new AsusLoginFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
    }

    @Override
    public void setUserInfo(String name, String passwd) {
        // The name and password are held only in this instance's fields, so they are lost if the
        // activity is recreated.
        mUserName = name;
        mPassword = passwd;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }
}
