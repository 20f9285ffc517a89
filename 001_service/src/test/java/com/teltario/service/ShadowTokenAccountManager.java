/*
 * Answers a token request by account type without the system's account service.
 * getAuthTokenByFeatures hands the request to getAuthToken when an account exists. Otherwise it
 * binds the app's own authenticator, asks it to add an account and returns an Answer at once. Only
 * the response built for that call completes the Answer, either right away or later when a started
 * login screen reports back. The Answer then posts the caller's callback on its handler, and the
 * permission grant has to come before addAccount.
 */
package com.teltario.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the system's part of AccountManager.getAuthTokenByFeatures, which Robolectric's
 * AccountManager leaves out. An account of the type there: its token, as getAuthToken answers it.
 * None there: the type's authenticator (the app's service for android.accounts.AccountAuthenticator
 * whose metadata names the type) is asked to add one, the login screen that it answers is started
 * from the given activity, and the account that the screen answers is asked for its token; a screen
 * closed without an account answers OperationCanceledException. Set for the start host and the tests in robolectric.properties.
 */
@Implements(AccountManager.class)
public class ShadowTokenAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(final String accountType,
            final String authTokenType, String[] features, final Activity activity, Bundle addAccountOptions,
            final Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account[] accounts = am.getAccountsByType(accountType);
        if (accounts.length > 0) {
            // With several accounts of the type only the first is asked. Robolectric's own
            // getAuthToken gets the caller's callback and handler unchanged.
            return am.getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        // Made before the response so that the response can complete it; the caller gets this
        // object back before any answer is there.
        final Answer answer = new Answer(callback, handler);
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // The addAccount result is read in order. An intent means a login screen is
                // needed, an account name means one was added, and neither is a failure.
                Intent login = result.getParcelable(AccountManager.KEY_INTENT, Intent.class);
                String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (login != null) {
                    // Nothing completes the Answer here. It stays pending until the started screen
                    // calls this same response again with an account name or an error.
                    activity.startActivity(login);
                } else if (name == null) {
                    answer.fail(new AuthenticatorException("no account answered"));
                } else {
                    try {
                        answer.set(am.getAuthToken(new Account(name, accountType), authTokenType,
                                getAuthTokenOptions, activity, null, null).getResult());
                    } catch (Exception e) {
                        answer.fail(e);
                    }
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // A cancel code becomes OperationCanceledException, which getResult rethrows as it
                // is. Any other code becomes an AuthenticatorException with the message.
                answer.fail(code == AccountManager.ERROR_CODE_CANCELED
                        ? new OperationCanceledException(message) : new AuthenticatorException(message));
            }
        };
        try {
            // the system's account service, which holds this permission, is the authenticator's caller
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            // The authenticator is a local stub, so the response may already have completed the
            // Answer before this call returns.
            authenticator(accountType).addAccount(response, accountType, authTokenType, features, addAccountOptions);
        } catch (Exception e) {
            // This also catches the exception from authenticator when no service matches, and
            // wraps it once more.
            answer.fail(new AuthenticatorException(e));
        }
        return answer;
    }

    /** Binds the app's authenticator service whose metadata names the account type. */
    @SuppressWarnings("unchecked")
    private static IAccountAuthenticator authenticator(String accountType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The package limits the search to this app's own authenticator services; the same intent
        // is then used to bind the one found.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            // A service without that metadata gives null and is skipped. Otherwise the parser
            // moves to the first start tag, whose accountType attribute is compared.
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            while (xml != null && xml.next() != XmlResourceParser.START_TAG) {
            }
            if (xml != null && accountType.equals(xml.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "accountType"))) {
                // The first matching service is loaded by its manifest name and started by
                // Robolectric with onCreate run, and its binder is wrapped as the authenticator
                // interface.
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(service).onBind(bind));
            }
        }
        throw new AuthenticatorException("no authenticator for " + accountType);
    }

    /** The future that the callback is handed once the authenticator's answer is there. */
    private static class Answer implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        /**
         * set stores a result and fail an error. getResult checks the error first, so a stored
         * error wins.
         */
        private Bundle mResult;
        private Exception mError;
        private boolean mDone;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            mCallback = callback;
            // With no handler given the callback goes to the main looper. It runs when that looper
            // next processes messages, not inside set or fail.
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void set(Bundle result) {
            mResult = result;
            done();
        }

        void fail(Exception error) {
            mError = error;
            done();
        }

        /**
         * Each call of set or fail marks the Answer done and posts the callback again.
         */
        private void done() {
            mDone = true;
            if (mCallback != null) {
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Cancellation keeps its own type; any other error reaches the caller as
            // AuthenticatorException.
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            }
            if (mError != null) {
                throw mError instanceof AuthenticatorException ? (AuthenticatorException) mError
                        : new AuthenticatorException(mError);
            }
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is not used and nothing waits. Asked while a login screen is still open,
            // this returns null.
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: it returns false and leaves the Answer as it is.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone;
        }
    }
}
