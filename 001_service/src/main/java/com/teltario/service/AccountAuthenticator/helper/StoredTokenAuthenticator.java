/*
 * A base account authenticator that hands sign-in to a given activity class and serves tokens from
 * AccountManager's cache. addAccount always answers with loginIntent. getAuthToken answers with
 * tokenResult when peekAuthToken finds a cached token, and with loginIntent when it does not. A
 * subclass only passes its activity class to the constructor. Nothing here writes a token, so
 * getAuthToken finds one only after something else has set it for that account and type.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * An authenticator whose login activity stores the token: addAccount opens that activity, and
 * getAuthToken returns the stored token, or opens the activity when there is none.
 */
public class StoredTokenAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;
    private final Class<?> mLoginActivity;

    public StoredTokenAuthenticator(Context context, Class<?> loginActivity) {
        super(context);
        mContext = context;
        mLoginActivity = loginActivity;
    }

    /** The login activity's intent, as an answer of the authenticator. */
    protected Bundle loginIntent(AccountAuthenticatorResponse response, String authTokenType, Account account) {
        Intent intent = new Intent(mContext, mLoginActivity);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // The token type travels under the extra authTokenLabelKey, which ASUSAccountLoginActivity
        // reads back as its label.
        intent.putExtra("authTokenLabelKey", authTokenType);
        // addAccount passes null here, so only a sign-in started from getAuthToken carries the
        // account name to the activity.
        if (account != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        }
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /** The token, as an answer of the authenticator. */
    protected static Bundle tokenResult(Account account, String token) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response, authTokenType, null);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // peekAuthToken only reads the cache and does not call back into an authenticator. A null
        // result, meaning no token is cached, sends the user to the login activity with the
        // account name filled in.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        return token == null ? loginIntent(response, authTokenType, account) : tokenResult(account, token);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The type string itself is used as its label.
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
