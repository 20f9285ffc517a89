/*
 * Hosts the Baidu authenticator for the account manager: it is created with the application
 * context on start, and its binder is returned on bind.
 */
package com.teltario.service.BaiduPCS;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaiduAuthenticatorService extends Service {
	private BaiduAuthenticator authenticator;
    @Override
    public void onCreate() {
    	authenticator = new BaiduAuthenticator(this.getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) { 
        return authenticator.getIBinder();
    }
}
