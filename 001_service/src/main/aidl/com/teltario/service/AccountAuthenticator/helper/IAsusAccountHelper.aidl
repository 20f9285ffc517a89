package com.teltario.service.AccountAuthenticator.helper;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;

interface IAsusAccountHelper {
    boolean isLogin(String accountType);
    void login(String accountType, String authTokenType, IAsusAccountCallback callback);
    void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback);
    void getAuthTokenByName(String accountName, String accountType, String authTokenType, IAsusAccountCallback callback);
    void invalidateAuthToken(String accountType, String authTokenType);
    void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback);
    void refreshAuthTokenByName(String accountName, String accountType, String authTokenType, IAsusAccountCallback callback);
    void removeCallback(IAsusAccountCallback callback);
    List<String> getAvailableCloud();
}
