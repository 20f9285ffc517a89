/*
 * Creates an SDAuthenticator in onCreate and returns its IBinder to every client that binds, which
 * gives the framework access to the authenticator.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SDAuthenticatorService extends Service {
    private SDAuthenticator authenticator;
  
    public void onCreate() {
        authenticator = new SDAuthenticator(this);
    }
  
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        ret = authenticator.getIBinder();
        return ret;
    }
}
