/*
 * Builds one AucAuthenticator on creation and returns its binder from every bind.
 */
package com.teltario.service.AuCloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AucAuthenticatorService extends Service {

	private AucAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new AucAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mAuthenticator.getIBinder();
	}
}
