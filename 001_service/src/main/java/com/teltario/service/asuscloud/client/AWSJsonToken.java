/*
 * Saves a login session in the Android AccountManager and reads it back. storeToken packs five
 * fields of ApiConfig into a JSON string, creates or updates the account named by the user id with
 * a derived password, and stores the JSON as that account's auth token. getToken parses such a
 * JSON string into a map keyed by the public key names.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import net.yostore.aws.api.ApiConfig;
import net.yostore.utility.MD5;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AWSJsonToken {

    public static final String TAG = "AWSJsonToken";

    public static String TOKEN = "token";

    public static String INFORELAY = "infoRelay";

    public static String WEBRELAY = "webRelay";

    public static String PACKAGEDISPLAY = "packageDisplay";

    public static String EXPIREDATE = "expireDate";

    public static String PASSWORD = "password";

    public AWSJsonToken() {
    }

    public static String storeToken(Context context, ApiConfig apicfg) {
        AccountManager mAccountManager = AccountManager.get(context.getApplicationContext());
        JSONObject tokens = new JSONObject();
        try {
            tokens.put(TOKEN, apicfg.token);
            tokens.put(INFORELAY, apicfg.infoRelay);
            tokens.put(WEBRELAY, apicfg.webRelay);
            tokens.put(PACKAGEDISPLAY, apicfg.packageDisplay);
            tokens.put(EXPIREDATE, apicfg.expireDate);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
        //start adding the account into account manager
        String accountName = apicfg.userid;
        // The password is trimmed and lower-cased before MD5.encode, then passed through
        // AESEncryptor; the result is what the account stores.
        String password = MD5.encode(apicfg.password.trim().toLowerCase());
        String accountType = "com.teltario.account.asusservice";
        Account account = new Account(accountName, accountType);
        AESEncryptor mEncryptor = new AESEncryptor(context);
        password = mEncryptor.encryption(password);
        // addAccountExplicitly returns false when the account cannot be added, for example because
        // it already exists, and the password is then replaced on the existing account.
        if (!mAccountManager.addAccountExplicitly(account, password, null)) {
            Log.w("AWSJsonToken",
                    "===== already has this account, setPassword instead =====");
            mAccountManager.setPassword(account, password);
        }
        //adding account finish
        String authtoken = tokens.toString();
        String authtokenType = "com.teltario.asusservice.aws";
        mAccountManager.setAuthToken(account, authtokenType, authtoken);
        return authtoken;
    }

    /**
     * Keys are read in the order below, and the first missing key stops the reads. Entries already
     * put remain in the map, so a partial or empty map is returned instead of an error.
     */
    public static HashMap getToken(String jsonToken) {
        HashMap<String, String> tokens = new HashMap<String, String>();
        try {
            JSONTokener jsonParser = new JSONTokener(jsonToken);
            // The cast assumes the text is a JSON object; a string that parses to another kind of
            // value throws ClassCastException, which is not caught here.
            JSONObject content = (JSONObject) jsonParser.nextValue();
            tokens.put(TOKEN, content.getString(TOKEN));
            tokens.put(INFORELAY, content.getString(INFORELAY));
            tokens.put(WEBRELAY, content.getString(WEBRELAY));
            tokens.put(PACKAGEDISPLAY, content.getString(PACKAGEDISPLAY));
            tokens.put(EXPIREDATE, content.getString(EXPIREDATE));
            tokens.put(PASSWORD, content.getString(PASSWORD));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return tokens;
    }
}
