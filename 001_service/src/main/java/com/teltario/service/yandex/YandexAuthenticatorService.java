/*
 * A bound service that creates one YandexAuthenticator in onCreate and hands its binder to every
 * client that binds.
 */
package com.teltario.service.yandex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YandexAuthenticatorService extends Service{

	private YandexAuthenticator mAuthenticator;
	
    @Override
    public void onCreate() {
        mAuthenticator = new YandexAuthenticator(this);
    }
    @Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
		
	}

}
