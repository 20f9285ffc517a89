package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for Google's sign-in on the device (Play services, a sign-in service that is not
 * rebuilt): the token of a Google account for a scope is the one that the AccountManager keeps for
 * that account under the scope (spaces left out), as the host's "account com.google NAME SCOPE TOKEN" puts it.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope.replace(" ", ""));
    }
}
