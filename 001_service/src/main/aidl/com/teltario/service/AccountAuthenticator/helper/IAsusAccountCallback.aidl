package com.teltario.service.AccountAuthenticator.helper;

interface IAsusAccountCallback {
    void onTokenResult(in Map values);
}
