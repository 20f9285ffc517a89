package com.teltario.service.BaiduPCS;

import android.content.Context;

import com.teltario.service.AccountAuthenticator.helper.StoredTokenAuthenticator;

/** The Baidu account's authenticator: BaiduAuthenticatorActivity signs in and stores the token. */
public class BaiduAuthenticator extends StoredTokenAuthenticator {
    public BaiduAuthenticator(Context context) {
        super(context, BaiduAuthenticatorActivity.class);
    }
}
