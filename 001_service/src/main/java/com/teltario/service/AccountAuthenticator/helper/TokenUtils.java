/*
 * Brokers auth-token requests from remote callers to the platform AccountManager, or to a private
 * CloudsProvider store when no authenticator for the type is installed, and returns each result as
 * a string map. A request carries the caller's IAsusAccountCallback, whose hashCode goes into
 * every bundle under KEY_CALLBACK_ID. When a token can be fetched directly, the AccountManager
 * callback builds the result. When a login or permission step is needed, startFakeActivity
 * launches a helper activity with the same extras, and the *ByFakeActivity methods finish the job
 * with a HelperActivityCallbackItem. Every path ends in feedBack, which finds the registered
 * callback by that hashCode, delivers the map and unregisters it. A callback must therefore be
 * registered before a request is made, or its result is dropped.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider.AuthTokenItem;
import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Single shared instance whose context, callback list and pending helper items are used by every
 * request in the process.
 */
public class TokenUtils {
    private static String TAG = "TokenUtils.java";

    /**
     * Created on the first getInstance call and reused after that; the constructor is private.
     */
    private static TokenUtils tokenUtilInstance;


    /**
     * Static and overwritten by every getInstance call, so all later requests use the context and
     * AccountManager of the most recent caller.
     */
    private static AccountManager mAccountManager = null;
    private static Context mContext = null;
    /**
     * Extra key whose int value is the callback's hashCode; feedBack reads it back to route a
     * result to its caller.
     */
    public static final String KEY_CALLBACK_ID = "key_callback_id";
    public static final String KEY_TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
    /**
     * Extra key that is set to TOKEN_ACTION_RESULT_CANCEL on every failure or cancel path;
     * successful results leave it unset.
     */
    public static final String KEY_TOKEN_ACTION_RESULT = "KEY_TOKEN_ACTION_RESULT";
    public static final String TOKEN_ACTION_GET = "token_action_get";
    public static final String TOKEN_ACTION_INVALIDATE = "token_action_invalidate";
    public static final String TOKEN_ACTION_LOGIN = "token_action_login";
    public static final String TOKEN_ACTION_ISLOGIN = "token_action_is_login";
    public static final String TOKEN_ACTION_REFRESH = "token_action_refresh";
    public static final String TOKEN_ACTION_DROPBOX = "token_action_dropbox";
    public static final String TOKEN_ACTION_RESULT_CANCEL = "token_action_result_cancel";
    /**
     * Account type handled apart from AccountManager: its token and account name live in the
     * "MyPrefsFile" shared preferences under the two keys below.
     */
    public static final String ASUS_DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";
    private static final String TOKEN_SETTING_PROVIDER_USER = "dropbox_account";
    private static final String TOKEN_SETTING_PROVIDER_KEY = "dropbox_token";
    public static final String ASUS_GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Re-runs initParams on every call, so the passed context replaces the stored one even when
     * the instance already exists.
     */
    public static TokenUtils getInstance(Context context){
        if(tokenUtilInstance == null){
            tokenUtilInstance = new TokenUtils();
        }
        tokenUtilInstance.initParams(context);
        return tokenUtilInstance;
    }
    private TokenUtils(){}
    /**
     * Keeps an existing callback list, so registrations survive repeated getInstance calls; a new
     * list is made only after cleanCallbacks has set it to null.
     */
    private void initParams(Context context){
        mContext = context;
        mAccountManager = AccountManager.get(context);

        if(mRemoteCallbackList == null){
            mRemoteCallbackList= new RemoteCallbackList<IAsusAccountCallback>();
        }
        mCloudsProvider = CloudsProvider.getInstance(mContext);
    }

    /**
     * The hashCode is stored as the registration cookie; recreating the list here lets
     * registration work again after cleanCallbacks.
     */
    public synchronized void registerCallBack(IAsusAccountCallback callback){
        if(mRemoteCallbackList == null){
            mRemoteCallbackList= new RemoteCallbackList<IAsusAccountCallback>();
        }
        mRemoteCallbackList.register(callback, callback.hashCode());
    }

    /**
     * feedBack calls this after a successful delivery, so each registration receives at most one
     * result.
     */
    public synchronized void unRegisterCallback(IAsusAccountCallback callback){
        mRemoteCallbackList.unregister(callback);
    }

    // helper activity struct
    //**********************************************************//
    private List<HelperActivityCallbackItem> mHelperActivityCallbackItems = new ArrayList<HelperActivityCallbackItem>();
    /**
     * Fallback token store for account types with no installed authenticator; refreshed from the
     * current context in initParams.
     */
    private CloudsProvider mCloudsProvider;
    /**
     * Links a helper activity to the request it serves. requestId is set only when an
     * authenticator activity is started for a result, and data holds the result Intent that
     * getAuthTokenByFakeActivity reads when AccountManager fails.
     */
    public static class HelperActivityCallbackItem{
        public Activity activity;
        public String authToken;
        public String accountName;
        public String accountType;
        public String authTokenType;
        int requestId;
        int callbackId;
        Boolean isRefresh;
        public Intent data;
        public String command;
        public HelperActivityCallbackItem(Activity _activity, String _accountType, String _authTokenType, int _callbackId, String _command) {
            activity = _activity;
            accountType = _accountType;
            authTokenType = _authTokenType;
            callbackId = _callbackId;
            command = _command;
        }
    }

    /**
     * Created eagerly here as well as in initParams, so the list exists before the first
     * registration.
     */
    private RemoteCallbackList<IAsusAccountCallback> mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();

    /**
     * Items stay listed until releaseHelperActivity removes one or cancelPreviousToken clears them
     * all.
     */
    public synchronized void addHelperActivityRefCount(HelperActivityCallbackItem item){
        mHelperActivityCallbackItems.add(item);
    }

    /**
     * Matches by Object.equals, which is identity here because the item class does not override
     * it. On API 17 and later a live activity is one that is not destroyed; before that,
     * isFinishing is used. The break after remove ends the loop at once, so the iterator is never
     * advanced over the changed list.
     */
    public synchronized void releaseHelperActivity(HelperActivityCallbackItem item){
        for (HelperActivityCallbackItem callbackItem : mHelperActivityCallbackItems) {
            if(callbackItem.equals(item)){
                boolean isDestroyed = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    isDestroyed = callbackItem.activity.isDestroyed();
                }
                else{
                    isDestroyed = callbackItem.activity.isFinishing();
                }
                if(callbackItem.activity != null && isDestroyed == false){
                    callbackItem.activity.finish();
                }
                mHelperActivityCallbackItems.remove(callbackItem);
                break;
            }
        }
    }

    /**
     * Linear search on requestId. Items whose requestId was never assigned hold 0, so a lookup for
     * 0 returns the first such item.
     */
    public synchronized HelperActivityCallbackItem findHelperCallbackItemById(int requestId){
        HelperActivityCallbackItem result = null;
        for (HelperActivityCallbackItem item : mHelperActivityCallbackItems) {
            if(item.requestId == requestId){
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * kill unregisters every callback. Until registerCallBack or initParams makes a new list,
     * getCallbackByHashCode returns null and feedBack drops every result.
     */
    public synchronized void cleanCallbacks(){
        mRemoteCallbackList.kill();
        mRemoteCallbackList = null;
    }
    //******************************************************//

    public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) {
        getAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * A null callback ends the request at once because nothing could receive the result. With no
     * matching account the login activity is launched; otherwise the token is fetched for that
     * account.
     */
    public void getAuthTokenByName(String accountName, String accountType, String authTokenType, IAsusAccountCallback callback){
        if(null == callback) {
            return;
        }
        Account account = getAvailableAccount(accountName, accountType, authTokenType);
        if(null == account) {
            addNewAccount(accountType, authTokenType, callback);
        } else {
            getExistingAccountAuthToken(account, authTokenType, new Bundle(), callback);
        }
    }

    /**
     * Nothing happens when no account is found. No callback is passed, so only the invalidation
     * takes effect; the follow-up fetch stops at the null-callback check in
     * getExistingAccountAuthToken.
     */
    public void invalidateAuthToken(String accountType, String authtoken_type) {
        Account account = getAvailableAccount(null, accountType, authtoken_type);

        if(account != null)
            invalidateAuthToken(account, authtoken_type, null);
    }


    /**
     * REFRESH in the options marks the follow-up fetch as a refresh. For the preferences-backed
     * type no cached token is invalidated; the refresh flag alone sends it back through login.
     */
    private void invalidateAuthToken(final Account account, final String authTokenType, final IAsusAccountCallback callback) {
        final Bundle options = new Bundle();
        options.putBoolean("REFRESH", true);
        if(account.type.equals(ASUS_DROPBOX_ACCOUNT_TYPE)) {

            getExistingAccountAuthToken(account, authTokenType, options, callback);
        } else {
            // No activity and no handler are passed, so the future must be read with a blocking
            // getResult. That happens on a new thread rather than the caller's.
            final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account,
                    authTokenType, null, null, null, null);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current token is fetched first because
                        // AccountManager.invalidateAuthToken needs the token string. The token is
                        // then fetched again with REFRESH set.
                        Bundle bnd = future.getResult();
                        String authtoken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                        mAccountManager.invalidateAuthToken(account.type, authtoken);
                        getExistingAccountAuthToken(account,authTokenType,options,callback);
                    } catch (Exception e) {
                        if(e != null)
                            e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the extras that the launched activity reads back: type, token type, command and
     * callback id. ASUS_GOOGLE_ACCOUNT_TYPE gets the "token_action_login_mutil" command instead of
     * TOKEN_ACTION_LOGIN. The preferences-backed type opens its own login activity, and every
     * other type opens TokenHelperActivity.
     */
    private void addNewAccount(String accountType, String authTokenType, IAsusAccountCallback callback) {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        options.putString("authenticator_types", authTokenType);
        String command = TOKEN_ACTION_LOGIN;
        if(accountType.equals(ASUS_GOOGLE_ACCOUNT_TYPE)) {
            command = "token_action_login_mutil";
        }
        options.putString(KEY_TOKEN_ACTION_COMMAND, command);
        options.putInt(KEY_CALLBACK_ID, callback.hashCode());
        Intent intent = new Intent();
        String pkgName = mContext.getPackageName();

        if(accountType.equals(ASUS_DROPBOX_ACCOUNT_TYPE)){
            intent.setClassName(pkgName, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        }else{
            intent.setClassName(pkgName,
                    "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }
        intent.putExtras(options);
        startFakeActivity(intent,accountType);
    }

    /**
     * Resolves a token for a known account and always reports through feedBack, except when a
     * helper activity takes over. For other types AccountManager is asked with notifyAuthFailure
     * false. A KEY_INTENT in the reply means user interaction is needed. An AuthenticatorException
     * falls back to the CloudsProvider copy, and any other failure reports cancel.
     */
    private void getExistingAccountAuthToken(final Account account, final String authTokenType, final Bundle options, final IAsusAccountCallback callback) {
        if(null == callback)
            return ;
        // Defaults to false when the options carry no REFRESH entry, as with the empty Bundle from
        // getAuthTokenByName.
        final Boolean refresh = options.getBoolean("REFRESH", false);
        if(account.type.equals(ASUS_DROPBOX_ACCOUNT_TYPE)) {
            // A refresh of the preferences-backed type always goes through login again, because
            // the stored token cannot be renewed here.
            if(refresh){
                addNewAccount(ASUS_DROPBOX_ACCOUNT_TYPE, null, callback);
            }
            else{
                SharedPreferences mSharePrefence = mContext.getSharedPreferences("MyPrefsFile", 0);
                String accountName = mSharePrefence.getString(TOKEN_SETTING_PROVIDER_USER, "");
                String authtoken = mSharePrefence.getString(TOKEN_SETTING_PROVIDER_KEY, "");
                // The stored token is reused only for the same account. If "userA" is stored and
                // account.name is "userB", or the token is empty, the login activity is launched
                // instead.
                if(authtoken != null && authtoken.length() > 0 && accountName != null && accountName.equals(account.name)) { // check account name
                    Bundle bnd = new Bundle();
                    bnd.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    bnd.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    bnd.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                    bnd.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
                    bnd.putString("authenticator_types", authTokenType);
                    bnd.putInt(KEY_CALLBACK_ID, callback.hashCode());
                    feedBack(bnd);
                } else {
                    addNewAccount(ASUS_DROPBOX_ACCOUNT_TYPE, null, callback);
                }
            }
            return;
        }
        // An IllegalArgumentException thrown by the request itself is handled like an
        // AuthenticatorException in the callback: the CloudsProvider copy is used if one exists.
        try {
            mAccountManager.getAuthToken(account,
                    authTokenType, options, false,
                    new AccountManagerCallback<Bundle>() {
                        public void run(AccountManagerFuture<Bundle> future) {
                            // Every reply carries the command, token type and callback id, so
                            // feedBack can route it and the caller can match it to its request.
                            Bundle result = new Bundle();
                            result.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
                            result.putString("authenticator_types", authTokenType);
                            result.putInt(KEY_CALLBACK_ID, callback.hashCode());
                            boolean needpermission =  false;

                            try {
                                Bundle bnd = future.getResult();
                                final Intent intent = (Intent) bnd
                                        .getParcelable(AccountManager.KEY_INTENT);

                                if (intent == null) {
                                    // AccountManager's reply already holds the token, account name
                                    // and type under the standard keys, so it is copied whole.
                                    result.putAll(bnd);
                                } else {
                                    // The helper activity is now responsible for the reply, so
                                    // feedBack is skipped below to avoid a second, premature
                                    // result.
                                    needpermission = true;
                                    handleUserIntervention(intent, account, authTokenType, refresh, callback);
                                }
                            }catch(AuthenticatorException e){
                                // The CloudsProvider token is used when the authenticator fails; a
                                // null token becomes a cancel result.
                                AuthTokenItem item = mCloudsProvider.getPrivateToken(account.name, account.type, authTokenType);
                                if(item.authtoken == null)
                                {
                                    result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                                }else{
                                    result.putString(AccountManager.KEY_AUTHTOKEN, authTokenType);
                                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                                    result.putString(AccountManager.KEY_AUTHTOKEN, item.authtoken);
                                }
                            } catch (Exception e) {
                                result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                                if(e != null)
                                    Log.e(TAG, e.toString());
                            }
                            // Reports unless the request was handed to the helper activity above.
                            if(needpermission == false){
                                feedBack(result);
                            }
                        }
                    }
                    , null);
        }
        catch (IllegalArgumentException e)
        {
            // Builds the same reply as the AuthenticatorException branch in the callback, but
            // synchronously on the caller's thread.
            Bundle result = new Bundle();
            result.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
            result.putString("authenticator_types", authTokenType);
            result.putInt(KEY_CALLBACK_ID, callback.hashCode());
            boolean needpermission =  false;
            AuthTokenItem item = mCloudsProvider.getPrivateToken(account.name, account.type, authTokenType);
            if(item.authtoken == null)
            {
                result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
            }else{
                result.putString(AccountManager.KEY_AUTHTOKEN, authTokenType);
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, item.authtoken);
            }
            if(needpermission == false){
                feedBack(result);
            }
        }
    }

    /**
     * Packs the authenticator's interaction Intent with the account details, REFRESH flag and
     * callback id. TokenHelperActivity can then run the interaction and report under the same id.
     */
    private void handleUserIntervention(final Intent interactIntent, final Account account, final String authTokenType,
                                        final Boolean refresh, final IAsusAccountCallback callback) {
        Bundle options = new Bundle();
        options.putParcelable(AccountManager.KEY_INTENT, interactIntent);
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        options.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        options.putString("authenticator_types", authTokenType);
        options.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
        options.putBoolean("REFRESH", refresh);
        options.putInt(KEY_CALLBACK_ID, callback.hashCode());
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(),
                "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        intent.putExtras(options);
        startFakeActivity(intent,account.type);
    }

    /**
     * With no account of the type, the login activity is started. ASUS_GOOGLE_ACCOUNT_TYPE always
     * opens TokenHelperActivity with the "token_action_login_mutil" command even when accounts
     * exist. Every other type just fetches a token for its first account.
     */
    public void login(String accountType, String authTokenType, IAsusAccountCallback callback){
        if(!hasAccount(accountType)){
            addNewAccount(accountType, authTokenType, callback);
        }else{
            Bundle options = new Bundle();
                options.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            options.putString("authenticator_types", authTokenType);
            options.putInt(KEY_CALLBACK_ID, callback.hashCode());
            if(accountType.equals(ASUS_GOOGLE_ACCOUNT_TYPE)){
                options.putString(KEY_TOKEN_ACTION_COMMAND, "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(),
                        "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(options);
                startFakeActivity(intent,accountType);
            }else {
                getAuthToken(accountType, authTokenType, callback);
            }
        }
    }

    /**
     * Clears only the CloudsProvider record; accounts held by AccountManager are left in place.
     */
    public void logout(String accountType, String authTokenType){
        mCloudsProvider.logout(accountType,authTokenType);
    }

    public Boolean isLogin(String accountType){
        return  hasAccount(accountType);
    }

    /**
     * A null name makes getAvailableAccount use the first account of the type.
     */
    public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) {
        refreshAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * For the "com.teltario.account.asusservice" type with a known account, this logs in again with
     * the stored password before fetching the token. All other cases are the same as
     * getAuthTokenByName.
     */
    public void refreshAuthTokenByName(String accountName, final String accountType, final String authTokenType, final IAsusAccountCallback callback) {
        final String userName = accountName;
        final Account account = getAvailableAccount(accountName, accountType, authTokenType);

        if(account != null && accountType.equals("com.teltario.account.asusservice")) {
            // Runs in the background because peekAuthToken, password decryption and both logins
            // are blocking work that would otherwise run on the caller's thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String jasonToken = null;
                    Bundle bundle = null;
                    // The JSON token saved under "com.teltario.asusservice.aws" holds the encrypted
                    // password. It is read from AccountManager when the authenticator is
                    // installed, and from CloudsProvider otherwise.
                    if(hasAuthenticator("com.teltario.account.asusservice"))
                    {
                        AccountManager am = AccountManager.get(mContext);
                        jasonToken = am.peekAuthToken(account, "com.teltario.asusservice.aws");
                    }
                    else
                    {
                        AuthTokenItem item = mCloudsProvider.getPrivateToken(userName, accountType, "com.teltario.asusservice.aws");
                        jasonToken = item.authtoken;
                    }
                    AESEncryptor encryptor = new AESEncryptor(mContext);
                    // The stored JSON token is parsed into a map, and its PASSWORD entry is
                    // decrypted to get the plain password for the two logins below.
                    HashMap tokens = AWSJsonToken.getToken(jasonToken);
                    String password = encryptor.decryption(tokens.get(AWSJsonToken.PASSWORD).toString());
                    AAEAuthenticator authenticatorAAE = new AAEAuthenticator(mContext);
                    Bundle bundleAAE = authenticatorAAE.AAEAuthentication(account.name, password, 1);
                    AWSLogin awsLogin = new AWSLogin(mContext);
                    Bundle bundleAWS = awsLogin.authenticate(account.name, password);
                    // Both logins always run. The AWS bundle is used only when authTokenType is
                    // "com.teltario.asusservice.aws", and the AAE bundle otherwise. That bundle, with
                    // REFRESH set, becomes the options of the token request.
                    bundle = bundleAAE;
                    if(authTokenType.equals("com.teltario.asusservice.aws")) {
                        bundle = bundleAWS;
                    }

                    // For types other than the preferences-backed one, REFRESH only travels on
                    // into handleUserIntervention if the authenticator asks for interaction.
                    bundle.putBoolean("REFRESH", true);
                    getExistingAccountAuthToken(account, authTokenType, bundle, callback);
                    return null;
                }
            }.execute();
        } else {
            getAuthTokenByName(accountName, accountType, authTokenType, callback);
        }
    }

    /**
     * With an installed authenticator, any account of the type counts. Otherwise CloudsProvider is
     * asked with null name and token type, and a non-null token counts as logged in.
     */
    public boolean hasAccount(String accountType){
        if(hasAuthenticator(accountType)){
            Account[] accounts = mAccountManager.getAccountsByType(accountType);
            if(accounts.length == 0)
                return false;
            else
                return true;
        }else{
            AuthTokenItem item = mCloudsProvider.getPrivateToken(null,accountType,null);
            if(item.authtoken == null)
                return false;
            else
                return true;
        }

    }

    /**
     * Linear scan of the installed authenticator types. Most lookups call this to choose between
     * AccountManager and CloudsProvider, so it is queried on every request.
     */
    public boolean hasAuthenticator(String accountType){
        AuthenticatorDescription[] descriptions = mAccountManager.getAuthenticatorTypes();
        for(AuthenticatorDescription desc : descriptions){
            if(desc.type.equals(accountType)){
                return true;
            }
        }
        return false;
    }


    /**
     * Flattens the bundle into strings with toString and skips null values. For example,
     * KEY_CALLBACK_ID 12345 becomes "12345" and key_fresh_token true becomes "true". An unknown id
     * drops the result. A RemoteException is only logged and leaves the callback registered.
     */
    public synchronized void feedBack(Bundle bnd){
        int callerId = bnd.getInt(KEY_CALLBACK_ID);
        IAsusAccountCallback callback = getCallbackByHashCode(callerId);
        if(callback  != null){
            HashMap<String,String> data = new HashMap<String,String>();
            for(String key:bnd.keySet()){
                if(null != bnd.get(key)){
                    data.put(key, bnd.get(key).toString());
                }
            }
            try {
                callback.onTokenResult(data);
                unRegisterCallback(callback);
            } catch (RemoteException e) {
                if(e != null)
                    Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * beginBroadcast returns the registered count and must be paired with finishBroadcast, which
     * runs on every path here. On API 17 and later the start index comes from
     * getRegisteredCallbackCount instead. The scan runs from the highest index down, so if two
     * callbacks share a hashCode, the one at the higher index is returned.
     */
    private synchronized IAsusAccountCallback getCallbackByHashCode(int callerId){
        IAsusAccountCallback result = null;
        if(mRemoteCallbackList != null){
            int i = mRemoteCallbackList
                    .beginBroadcast()-1;
            if(Build.VERSION.SDK_INT >= 17) {
                i = mRemoteCallbackList.getRegisteredCallbackCount() -1;
            }
            for(;i >= 0;i--){
                IAsusAccountCallback callback = (IAsusAccountCallback)mRemoteCallbackList.getBroadcastItem(i);
                if(callback.hashCode() == callerId){
                    result = callback;
                    break;
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
        return result;
    }

    /**
     * With an installed authenticator, a given name must match exactly or null is returned, and a
     * null name takes the first account. Without one, the account is rebuilt from the name and
     * type stored with the CloudsProvider token. authTokenType is used only in that fallback path.
     */
    private Account getAvailableAccount(String accountName, String accountType, String authTokenType) {
        Account[] availableAccounts;
        Account result = null;

        if(hasAuthenticator(accountType)){
            availableAccounts = mAccountManager.getAccountsByType(accountType);
            if(availableAccounts.length > 0){
                if(accountName != null) {
                    for(int i = 0; i < availableAccounts.length; i++) {
                        Account temp = availableAccounts[i];
                        if(temp.name.equals(accountName)) {
                            result = temp;
                            break;
                        }
                    }
                } else {
                    result = availableAccounts[0];
                }
            }
        }
        else{

            AuthTokenItem item = CloudsProvider.getInstance(mContext).getPrivateToken(accountName,accountType,authTokenType);
            if(item.authtoken != null){
                result = new Account(item.account_name,item.account_type);
            }
        }
        return result;
    }

    /**
     * Sends a cancel result to every pending helper item's caller, finishes each activity still
     * alive, then clears the list in one step. Items are not removed one by one because that would
     * change the list during the loop.
     */
    public synchronized void cancelPreviousToken(){
        for (HelperActivityCallbackItem item : mHelperActivityCallbackItems) {
            Bundle result = new Bundle();
            result.putString(KEY_TOKEN_ACTION_COMMAND, item.command);
            result.putString("authenticator_types", item.authTokenType);
            result.putInt(TokenUtils.KEY_CALLBACK_ID, item.callbackId);
            result.putString(TokenUtils.KEY_TOKEN_ACTION_RESULT, TokenUtils.TOKEN_ACTION_RESULT_CANCEL);
            feedBack(result);
            boolean isDestroyed = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDestroyed = item.activity.isDestroyed();
            }
            else{
                isDestroyed = item.activity.isFinishing();
            }
            if(item.activity != null && isDestroyed == false) {
                item.activity.finish();
            }
        }
        mHelperActivityCallbackItems.clear();
    }

    /**
     * getAuthTokenByFeatures with the helper activity lets AccountManager show its own account
     * selection or add-account screens. On success the reply is marked with key_fresh_token. On
     * AuthenticatorException the authenticator class mapped to the type is started for a result,
     * and the method returns without replying or releasing the item.
     */
    public void addNewAccountByFakeActivity(final HelperActivityCallbackItem item){
        mAccountManager.getAuthTokenByFeatures(item.accountType, item.authTokenType, null, item.activity, null, null, new AccountManagerCallback<Bundle>(){

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = new Bundle();
                result.putString(TokenUtils.KEY_TOKEN_ACTION_COMMAND, TokenUtils.TOKEN_ACTION_GET);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                result.putString("authenticator_types", item.authTokenType);
                result.putInt(KEY_CALLBACK_ID, item.callbackId);

                try {
                    Bundle bnd = future.getResult();
                    bnd.putBoolean("key_fresh_token", true);
                    result.putAll(bnd);

                } catch(AuthenticatorException e){
                    String pkgName = item.activity.getPackageName();
                    String className = AsusAccountHelper.sAccountTypeAuthenticator.get(item.accountType);

                    Intent intent = new Intent().setClassName(pkgName, className);

                    intent.putExtra("authTokenLabelKey",
                            item.authTokenType);

                    // Reusing callbackId as the request code lets onActivityResult find this item
                    // again through findHelperCallbackItemById.
                    item.requestId = item.callbackId;
                    item.activity.startActivityForResult(intent, item.requestId);
                    return;
                } catch (Exception e) {
                    result.putString(TokenUtils.KEY_TOKEN_ACTION_RESULT, TokenUtils.TOKEN_ACTION_RESULT_CANCEL);
                    if(e != null)
                        Log.e(TAG, e.toString());
                }

                feedBack(result);
                releaseHelperActivity(item);

            }               }, null);
    }

    /**
     * Adds an account through AccountManager using the helper activity. A reply that already holds
     * a token is delivered. One with only an account name restarts through getAuthTokenByName,
     * which reports on its own. Anything else is a cancel. The helper item is released in all
     * three cases.
     */
    public void addMutilAccountByFakeActivity(final HelperActivityCallbackItem item){
        mAccountManager.addAccount(item.accountType, item.authTokenType, null, null, item.activity, new AccountManagerCallback<Bundle>(){

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = new Bundle();
                result.putString(TokenUtils.KEY_TOKEN_ACTION_COMMAND, TokenUtils.TOKEN_ACTION_GET);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                result.putString("authenticator_types", item.authTokenType);
                result.putInt(KEY_CALLBACK_ID, item.callbackId);
                boolean sign = false;
                try {
                    Bundle bnd = future.getResult();
                    if(bnd.getString(AccountManager.KEY_AUTHTOKEN) != null && bnd.getString(AccountManager.KEY_AUTHTOKEN).length() > 0) {
                        result.putAll(bnd);
                        sign =  true;
                    } else {
                        String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                        if(accountName != null && accountName.length() > 0) {
                            // getAuthTokenByName returns at once if this lookup finds no
                            // registered callback, so no result is sent in that case.
                            IAsusAccountCallback callback = getCallbackByHashCode(item.callbackId);
                            getAuthTokenByName(accountName, item.accountType, item.authTokenType, callback);
                        } else {
                            sign = true;
                            result.putString(TokenUtils.KEY_TOKEN_ACTION_RESULT, TokenUtils.TOKEN_ACTION_RESULT_CANCEL);
                        }
                    }
                } catch (Exception e) {
                    sign = true;
                    result.putString(TokenUtils.KEY_TOKEN_ACTION_RESULT, TokenUtils.TOKEN_ACTION_RESULT_CANCEL);
                    if(e != null)
                        Log.e(TAG, e.toString());
                }

                if(sign) {
                    feedBack(result);
                }
                releaseHelperActivity(item);

            }               }, null);
    }

    /**
     * Second attempt, made after the helper activity has finished its interaction. A missing
     * account reports cancel at once. AuthenticatorException and IllegalArgumentException fall
     * back to the extras of the Intent returned to the activity, or cancel when there is none.
     * Every path replies and releases the helper item.
     */
    public void getAuthTokenByFakeActivity(final HelperActivityCallbackItem item){
        Account account = getAvailableAccount(item.accountName, item.accountType, item.authTokenType);
        Bundle options = new Bundle();
        final Bundle result = new Bundle();
        result.putString(KEY_TOKEN_ACTION_COMMAND, TOKEN_ACTION_GET);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
        result.putString("authenticator_types", item.authTokenType);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, item.accountName);
        result.putInt(KEY_CALLBACK_ID, item.callbackId);
        if(account == null){
            result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
            feedBack(result);
            releaseHelperActivity(item);
        } else {
            Boolean needPermission =  false;

            try {
                mAccountManager.getAuthToken(account,
                        item.authTokenType, options, false,
                        new AccountManagerCallback<Bundle>() {
                            public void run(AccountManagerFuture<Bundle> future) {
                                final Boolean needPermission = false;
                                try {

                                    Bundle bnd = future.getResult();
                                    final Intent intent = (Intent) bnd
                                            .getParcelable(AccountManager.KEY_INTENT);
                                    if (intent == null) {
                                        result.putAll(bnd);
                                    } else {
                                        // The interaction was already shown once and is still needed.
                                        result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                                    }

                                } catch(AuthenticatorException e){
                                    if(item.data == null)
                                    {
                                        result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                                    }else{
                                        Bundle data = item.data.getExtras();
                                        result.putAll(data);
                                    }
                                } catch (Exception e) {
                                    result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                                    if(e != null)
                                        Log.e(TAG, e.toString());
                                }
                                if(needPermission == false){
                                    feedBack(result);
                                    releaseHelperActivity(item);
                                }
                            }
                        }
                        , null);
            }
            catch (IllegalArgumentException e)
            {
                if(item.data == null)
                {
                    result.putString(KEY_TOKEN_ACTION_RESULT, TOKEN_ACTION_RESULT_CANCEL);
                }else{
                    Bundle data = item.data.getExtras();
                    result.putAll(data);
                }
                if(needPermission == false){
                    feedBack(result);
                    releaseHelperActivity(item);
                }
            }
        }
    }

    /**
     * Unspecified orientation lets the system rotate freely; false locks the activity to portrait.
     */
    public static void setRotatable(Activity activity, boolean ratatable) {
        if(ratatable) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Shown only while the activity is alive. Settings opens the platform Wi-Fi settings, and
     * Cancel closes the dialog and finishes the activity. The first Back press also finishes the
     * activity; the listener returns false, so the dialog still handles the key itself.
     */
    public static void alertWiFiDialog(final Activity activity , String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.no_network_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.settings),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialoginterface, int i) {
                if(activity != null && !activity.isFinishing()){
                    dialoginterface.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        })
                .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                })
                .create();
        builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                return false;
            }
        });

        if(activity != null && !activity.isFinishing()){
            builder.show();
        }
    }

    /**
     * Confirm has an effect only while the activity is alive: it finishes one of the two
     * authenticator activity types checked and passes null to the other's setResult. The first
     * Back press finishes any activity.
     */
    public static void alertNetworkInvalidDialog(final Activity activity , String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.network_invalid_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialoginterface, int i) {
                if(activity != null && !activity.isFinishing()){
                    dialoginterface.dismiss();

                    if(activity instanceof BaiduAuthenticatorActivity) {
                        activity.finish();
                    }
                    if(activity instanceof SDAuthenticatorActivity) {
                        ((SDAuthenticatorActivity) activity).setResult(null, null);
                    }
                }

            }
        })
                .create();
        builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                return false;
            }
        });

        if(activity != null && !activity.isFinishing()){
            builder.show();
        }

    }

    /**
     * Compares only the language code of the default locale, so any country variant such as ja_JP
     * counts.
     */
    public static boolean isJapanese() {
        Locale local = Locale.getDefault();
        return local.getLanguage().equals("ja");
    }

    /**
     * With an installed authenticator the account is added with no password or user data and its
     * token is stored. Otherwise the token goes to CloudsProvider.
     */
    public void addAccountExplicitly(Account account,String authtokenType,String authtoken){
        if(hasAuthenticator(account.type)){
            mAccountManager.addAccountExplicitly(account, null, null);
            mAccountManager.setAuthToken(account,authtokenType,authtoken);
        }else{
            CloudsProvider.getInstance(mContext).insertToken(account,authtokenType,authtoken);
        }
    }

    /**
     * Returns true after finishing the activity and showing the info toast when an account already
     * exists. A true REFRESH extra in the activity's Intent skips this check so a re-login can
     * proceed.
     */
    public Boolean checkAlreadyAccount(Activity activity, String accountType, String info) {
        final Account account = getAvailableAccount(null, accountType, null);
        Intent intent = activity.getIntent();
        boolean refresh = intent.getBooleanExtra("REFRESH", false);
        if(account != null && !refresh) {
            activity.finish();
            Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity. CLEAR_TASK is
     * added only when running inside one of the two named packages, so the launched activity
     * starts in a cleared task.
     */
    public void startFakeActivity(Intent intent,String acoountType){
        String pkgName = mContext.getPackageName();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        final String AZS_PACKAGE = "com.teltario.server.azs";
        final String ASUSAccount_PACKAGENAME = "com.teltario.service.AccountAuthenticator";
        if( pkgName.equals(AZS_PACKAGE)||
                pkgName.equals(ASUSAccount_PACKAGENAME))
        {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        intent.setFlags(flags);
        mContext.startActivity(intent);
    }

    /**
     * Returns null rather than an empty array when no account exists; the CloudsProvider fallback
     * yields at most one name.
     */
    public String[] getAccountNamesByType(String accountType){
        String result[] = null;
        if(hasAuthenticator(accountType)){
            Account[] availableAccounts = mAccountManager.getAccountsByType(accountType);
            int len = availableAccounts.length;
            if(len > 0){
                result = new String[len];
                for(int i=0;i<len;i++) {
                   result[i] = availableAccounts[i].name;
                }
            }
        }
        else{
            AuthTokenItem item = CloudsProvider.getInstance(mContext).getPrivateToken(null,accountType, null);
            if(item.authtoken != null){
                result = new String[1];
                result[0] = item.account_name;
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread. The preferences-backed type returns "" when no token is stored.
     * Any AccountManager exception is swallowed and leaves null. notifyAuthFailure false means a
     * needed interaction yields no token and posts no notification.
     */
    public String blockingGetAuthToken(String accountType, String authTokenType) {
        String authToken = null;
        if(accountType.equals(TokenUtils.ASUS_DROPBOX_ACCOUNT_TYPE)) {
            SharedPreferences mSharePrefence = mContext.getSharedPreferences("MyPrefsFile", 0);
            authToken = mSharePrefence.getString(TOKEN_SETTING_PROVIDER_KEY, "");
        } else if(hasAuthenticator(accountType)){
            try
            {
                AccountManager am = AccountManager.get(mContext);
                Account account = getAvailableAccount(null, accountType, authTokenType);
                authToken = am.blockingGetAuthToken(account, authTokenType, false);
            }catch (Exception e){
            }



        }else {

            AuthTokenItem item = mCloudsProvider.getPrivateToken(null, accountType, authTokenType);
            authToken = item.authtoken;
        }
        return authToken;
    }
}
