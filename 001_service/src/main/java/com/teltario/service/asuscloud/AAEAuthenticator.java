/*
 * Extends the stored-token base with a getAuthToken that, on a cache miss, decrypts the account's
 * password, signs in again and caches the new token. AAEAuthentication chains two static clients:
 * the service-area lookup, then the login against that area. It packs the login's results into one
 * token joined by @@. ASUSAccountLogin and AAERegiste each make one call to a static service with
 * a method name and the hashed password. Each client is started with fnStart and its results are
 * then read through static getters, so every read has to come after its matching fnStart.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.StoredTokenAuthenticator;
import com.teltario.service.asuscloud.client.AAEGetServiceArea;
import com.teltario.service.asuscloud.client.AAERegisteService;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.ASUSAccountLoginService;
import com.teltario.service.asuscloud.client.AWSLogin;
import com.teltario.service.asuscloud.client.LoginAAE;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authenticator of the Asus account type. addAccount opens ASUSAccountLoginActivity;
 * getAuthToken logs in again with the stored password when no token is kept. It also runs the AAE login, the account
 * login and the registration for the login screens.
 */
public class AAEAuthenticator extends StoredTokenAuthenticator implements ConstantValue {
    private static final String TAG = "AAEAuthenticator";
    private static final String SEPARATOR = "@@";

    private final Context mContext;

    public AAEAuthenticator(Context context) {
        super(context, ASUSAccountLoginActivity.class);
        mContext = context;
    }

    /**
     * Gets the service area, then logs in there. The bundle holds errorCode (0 on success, else
     * the server's status), and on success the AAE token and the ssoflag.
     */
    public Bundle AAEAuthentication(String userName, String password, int mode) {
        Bundle result = new Bundle();
        // The password is trimmed and lower-cased before hashing, so " Secret" and "secret" give
        // the same hex MD5. Login and registration use the same rule.
        String passwd = AESEncryptor.convertToMD5(password.trim().toLowerCase());
        AAEGetServiceArea.fnStart(userName, passwd);
        int status = AAEGetServiceArea.fnIsSuccess();
        String serviceArea = AAEGetServiceArea.fneGetServerAreaURL();
        // A zero status with no area URL still fails, and is reported as -1, so errorCode is
        // nonzero on every failure.
        if (status != 0 || serviceArea == null) {
            Log.e(TAG, "AAEAuthentication(" + mode + "): " + FAILED_TO_GET_SERVICEAREA + " " + status);
            result.putInt("errorCode", status != 0 ? status : -1);
            return result;
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The device is identified by the hex MD5 of ANDROID_ID. String.valueOf turns a null id
        // into the four-letter text null before hashing.
        LoginAAE.fnStart(serviceArea, AESEncryptor.convertToMD5(String.valueOf(androidId)), userName, passwd);
        status = LoginAAE.fnIsSuccess();
        if (status != 0) {
            Log.e(TAG, "AAEAuthentication(" + mode + "): " + FAILED_TO_LOGIN + " " + status);
            result.putInt("errorCode", status);
            return result;
        }
        // serverArea@@cusid@@deviceid@@deviceticket@@userticket@@counts@@servers@@password@@ssoflag,
        // the layout that the cloud storage service's AppToken.parse reads.
        StringBuilder token = new StringBuilder();
        // Example: with 1 SIP, 2 STUN and 0 TURN servers, the user ticket is followed by 1@@2@@0.
        // Then come the one SIP server, the two STUN servers, no TURN servers, the hashed password
        // and, if present, the ssoflag, all joined by @@.
        token.append(serviceArea).append(SEPARATOR).append(LoginAAE.fnGetCUSID())
                .append(SEPARATOR).append(LoginAAE.fnGetDeviceID())
                .append(SEPARATOR).append(LoginAAE.fnGetDeviceTicket())
                .append(SEPARATOR).append(LoginAAE.fnGetUserTicket())
                .append(SEPARATOR).append(LoginAAE.fnGetSIPCount())
                .append(SEPARATOR).append(LoginAAE.fnGetSTUNCount())
                .append(SEPARATOR).append(LoginAAE.fnGetTURNCount());
        // Each list is cut to its count. A server array shorter than its count throws
        // ArrayIndexOutOfBoundsException.
        appendServers(token, LoginAAE.fnGetSIPServer(), LoginAAE.fnGetSIPCount());
        appendServers(token, LoginAAE.fnGetSTUNServer(), LoginAAE.fnGetSTUNCount());
        appendServers(token, LoginAAE.fnGetTURNServer(), LoginAAE.fnGetTURNCount());
        token.append(SEPARATOR).append(passwd);
        String ssoflag = LoginAAE.fnGetSSOFlag();
        // Without an ssoflag the token ends at the password, and AAE_SSO_FLAG is left out of the
        // result.
        if (ssoflag != null) {
            token.append(SEPARATOR).append(ssoflag);
            result.putString(AAE_SSO_FLAG, ssoflag);
        }
        // The token is stored under the TOKEN_TYPE_AAE key, so getAuthToken finds it when that is
        // the asked type, because it looks up the answer by authTokenType.
        result.putString(TOKEN_TYPE_AAE, token.toString());
        result.putInt("errorCode", 0);
        return result;
    }

    private static void appendServers(StringBuilder token, String[] servers, int count) {
        for (int i = 0; i < count; i++) {
            token.append(SEPARATOR).append(servers[i]);
        }
    }

    /** Tells the account server of the login; returns its status (0 on success). */
    public int ASUSAccountLogin(String userName, String password) {
        // LinkedHashMap keeps the parameters in insertion order, with method first.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("method", "Login");
        params.put("userid", userName);
        params.put("passwd", AESEncryptor.convertToMD5(password.trim().toLowerCase()));
        ASUSAccountLoginService.fnStart(params);
        return ASUSAccountLoginService.fnIsSuccess();
    }

    /**
     * Registers an account. RegistResult is 1 on success, 2 with the server's reason in
     * RegistReturn, and 0 when no answer came.
     */
    public Bundle AAERegiste(String userName, String password, String country) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("method", "Register");
        params.put("userid", userName);
        params.put("passwd", AESEncryptor.convertToMD5(password.trim().toLowerCase()));
        params.put("country", country);
        AAERegisteService.fnStart(params);
        Bundle result = new Bundle();
        String desc = AAERegisteService.fneGetRegistStatusDesc();
        // Success is decided by fnIsSuccess alone. On failure, whether a status description came
        // back decides between 2 and 0. RegistReturn is put in every case and is null when no
        // description came.
        if (AAERegisteService.fnIsSuccess() == 0) {
            result.putInt("RegistResult", 1);
        } else if (desc != null) {
            result.putInt("RegistResult", 2);
        } else {
            result.putInt("RegistResult", 0);
        }
        result.putString("RegistReturn", desc);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AccountManager am = AccountManager.get(mContext);
        String token = am.peekAuthToken(account, authTokenType);
        // Only a cache miss reaches the network. The AccountManager password is stored encrypted,
        // and a password that is missing or cannot be decrypted skips straight to the login
        // screen.
        if (token == null) {
            String password = new AESEncryptor(mContext).decryption(am.getPassword(account));
            if (password != null) {
                // AWSLogin answers the TOKEN_TYPE_AWS type; every other type runs
                // AAEAuthentication in GET_TOKEN mode. Either way the token is then read under the
                // asked type's key.
                Bundle login = TOKEN_TYPE_AWS.equals(authTokenType)
                        ? new AWSLogin(mContext).authenticate(account.name, password)
                        : AAEAuthentication(account.name, password, GET_TOKEN);
                // A missing errorCode counts as success. The token must also be present under the
                // asked type, or token stays null and the login screen is shown.
                if (login.getInt("errorCode", 0) == 0) {
                    token = login.getString(authTokenType);
                }
                if (token != null) {
                    // Caching the token lets the next call return straight from peekAuthToken
                    // without signing in again.
                    am.setAuthToken(account, authTokenType, token);
                }
            }
        }
        return token == null ? loginIntent(response, authTokenType, account) : tokenResult(account, token);
    }
}
