package com.teltario.service.AuCloud;

import android.content.Context;

import com.teltario.service.AccountAuthenticator.helper.StoredTokenAuthenticator;

/** The AuCloud account's authenticator: AucAuthenticatorActivity signs in and stores the token. */
public class AucAuthenticator extends StoredTokenAuthenticator {
    public AucAuthenticator(Context context) {
        super(context, AucAuthenticatorActivity.class);
    }
}
