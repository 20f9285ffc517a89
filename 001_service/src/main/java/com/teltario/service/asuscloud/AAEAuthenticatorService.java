/*
 * A bound service that builds one AAEAuthenticator in onCreate and returns its binder to every
 * bind; that binder is how AccountManager reaches the authenticator.
 */
package com.teltario.service.asuscloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the system the Asus account's authenticator. */
public class AAEAuthenticatorService extends Service {
    private AAEAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new AAEAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
