/*
 * Listens for broadcasts and, only when the set of login accounts changes, starts
 * CloudStorageService with an account-update action; every received action is logged first, since
 * DBG is true.
 */
package com.teltario.service.cloudstorage;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountsChangedReceiver extends BroadcastReceiver {

    private final static boolean DBG  = true;
    private final static String TAG  = "AccountsChangedReceiver.java";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DBG) {
            Log.d(TAG, "action = " + action);
        }
        // The constant is the receiver of equals, so an intent with a null action simply fails the
        // check instead of throwing.
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
            Intent updateAccount = new Intent("android.intent.action.UPADTE_ACCOUNTS");
            // Naming both the package and the class makes the intent explicit, so only that
            // service component receives it.
            updateAccount.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
            context.startService(updateAccount);
        }
    }

}
