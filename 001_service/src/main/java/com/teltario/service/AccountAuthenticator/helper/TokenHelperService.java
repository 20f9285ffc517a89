/*
 * Exposes TokenUtils to bound clients through an IAsusAccountHelper binder. The service obtains
 * the shared TokenUtils instance in onCreate, and the binder methods forward to it. Each method
 * that takes a callback registers that callback with TokenUtils before issuing the request, and
 * onDestroy clears the registered callbacks. getAvailableCloud instead reads a content provider
 * and returns the first column of each row.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class TokenHelperService extends Service {
    private String TAG = this.getClass().getSimpleName();
    TokenUtils mTokenUtils;
    IAsusAccountCallback mCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        mTokenUtils = TokenUtils.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clears the callbacks held by the shared TokenUtils when the service goes away.
        mTokenUtils.cleanCallbacks();
        super.onDestroy();
    }

    /**
     * The TokenUtils instance these methods use is set in onCreate, which the system runs before
     * onBind hands this stub out.
     */
    IAsusAccountHelper.Stub stub = new IAsusAccountHelper.Stub() {

        @Override
        public boolean isLogin(String accountType) throws RemoteException {
            return mTokenUtils.hasAccount(accountType);
        }

        @Override
        public void login(String accountType, String authTokenType, IAsusAccountCallback callback)
                throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.login(accountType, authTokenType, callback);
        }

        @Override
        public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback)
                throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.getAuthToken(accountType, authTokenType, callback);
        }

        @Override
        public void getAuthTokenByName(String accountName, String accountType, String authTokenType,
                IAsusAccountCallback callback) throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.getAuthTokenByName(accountName, accountType, authTokenType, callback);
        }

        @Override
        public void invalidateAuthToken(String accountType, String authTokenType) throws RemoteException {
            mTokenUtils.invalidateAuthToken(accountType, authTokenType);
        }

        @Override
        public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback)
                throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.refreshAuthToken(accountType, authTokenType, callback);
        }

        @Override
        public void refreshAuthTokenByName(String accountName, String accountType, String authTokenType,
                IAsusAccountCallback callback) throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.refreshAuthTokenByName(accountName, accountType, authTokenType, callback);
        }

        @Override
        public void removeCallback(IAsusAccountCallback callback) throws RemoteException {
            // no more use;
        }

        @Override
        public List<String> getAvailableCloud() throws RemoteException {
            Uri uri = Uri.parse("content://com.teltario.service.account.clouds/available");
            List<String> result = new ArrayList<String>();
            // The resolver returns null when no provider can be reached for the authority, which
            // triggers the direct fallback below.
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (null == c) {
                // Fall back to querying the provider directly.
                CloudsProvider provider = CloudsProvider.getInstance(getApplicationContext());
                c = provider.query(uri, null, null, null, null);
            }
            if (null != c) {
                // Only column 0 of each row is read; if both queries return null, the list comes
                // back empty rather than null.
                while (c.moveToNext())
                    result.add(c.getString(0));
                c.close();
            }
            return result;
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub instance.
        return stub;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

}
