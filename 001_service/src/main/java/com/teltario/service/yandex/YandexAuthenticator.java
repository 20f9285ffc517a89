package com.teltario.service.yandex;

import android.content.Context;

import com.teltario.service.AccountAuthenticator.helper.StoredTokenAuthenticator;

/** The Yandex account's authenticator: YandexAuthenticatorActivity signs in and stores the token. */
public class YandexAuthenticator extends StoredTokenAuthenticator {
    public YandexAuthenticator(Context context) {
        super(context, YandexAuthenticatorActivity.class);
    }
}
