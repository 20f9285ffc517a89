package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Plain stand-in for Google's sign-in on the device (Play services, a sign-in service that is not
 * rebuilt): the token of a Google account for a scope is the one that the AccountManager keeps for
 * that account under the scope (spaces left out), as the host's "account com.google NAME SCOPE TOKEN" puts it.
 * A Google account of the device that has no token for the scope has not granted it yet: the
 * sign-in answers that the user must, with the intent of a plain consent screen.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** The scope that the consent screen asks for. */
    public static final String EXTRA_SCOPE = "scope";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
        AccountManager accounts = AccountManager.get(context);
        Account account = new Account(accountName, "com.google");
        String token = accounts.peekAuthToken(account, scope.replace(" ", ""));
        if (token == null && Arrays.asList(accounts.getAccountsByType("com.google")).contains(account)) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(context, ConsentScreen.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra(EXTRA_SCOPE, scope));
        }
        return token;
    }

    /** Plain stand-in of Google's consent screen: the start host answers it yes or no. */
    public static class ConsentScreen extends Activity {
    }
}
