/*
 * A fixed lookup from an account-type string to the fully qualified class name of that type's
 * login activity, filled once by the static initializer when the class loads.
 */
package com.teltario.service.AccountAuthenticator.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The login activity of each account type, started when AccountManager has no authenticator to
 * add the account.
 */
public class AsusAccountHelper {

    /**
     * Values are class names held as strings, not Class objects, so a caller has to resolve them
     * itself. The map is public and mutable, and get returns null for a type that has no entry.
     */
    public static final Map<String, String> sAccountTypeAuthenticator = new HashMap<String, String>();

    static {
        sAccountTypeAuthenticator.put("com.teltario.account.asusservice",
                "com.teltario.service.asuscloud.ASUSAccountLoginActivity");
        sAccountTypeAuthenticator.put("com.teltario.account.aucloud",
                "com.teltario.service.AuCloud.AucAuthenticatorActivity");
        sAccountTypeAuthenticator.put("com.teltario.account.baidupcs",
                "com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity");
        sAccountTypeAuthenticator.put("com.teltario.account.skydriver",
                "com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity");
        sAccountTypeAuthenticator.put("com.teltario.account.ydcloud",
                "com.teltario.service.yandex.YandexAuthenticatorActivity");
        sAccountTypeAuthenticator.put("com.dropbox.android.account",
                "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
    }
}
