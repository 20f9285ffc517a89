package com.teltario.service.OneDriveAuthenticator;

import android.content.Context;

import com.teltario.service.AccountAuthenticator.helper.StoredTokenAuthenticator;

/** The OneDrive account's authenticator: SDAuthenticatorActivity signs in and stores the token. */
public class SDAuthenticator extends StoredTokenAuthenticator {
    public SDAuthenticator(Context context) {
        super(context, SDAuthenticatorActivity.class);
    }
}
