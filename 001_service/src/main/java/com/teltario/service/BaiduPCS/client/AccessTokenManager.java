/*
 * Keeps the three values of a sign-in answer in a private preferences file and reads the access
 * token back. A session counts as valid whenever an access token is stored; expires_in is never
 * checked.
 */
package com.teltario.service.BaiduPCS.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/** Keeps the signed-in user's access token in the app's preferences. */
public class AccessTokenManager {
    private static final String PREFS = "baidu_access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    private final SharedPreferences mPrefs;

    public AccessTokenManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps access_token, refresh_token and expires_in of a sign-in answer. */
    public void storeToken(Bundle values) {
        // Each value is copied from the answer Bundle under the same key name. A key missing from
        // the answer stores null, which removes that preference, and commit writes synchronously.
        mPrefs.edit().putString(KEY_ACCESS_TOKEN, values.getString(KEY_ACCESS_TOKEN))
                .putString(KEY_REFRESH_TOKEN, values.getString(KEY_REFRESH_TOKEN))
                .putString(KEY_EXPIRES_IN, values.getString(KEY_EXPIRES_IN)).commit();
    }

    public String getAccessToken() {
        return mPrefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public boolean isSessionVaild() {
        return getAccessToken() != null;
    }

    public void clearToken() {
        // Clears every key in this preferences file, not only the three token keys.
        mPrefs.edit().clear().commit();
    }
}
