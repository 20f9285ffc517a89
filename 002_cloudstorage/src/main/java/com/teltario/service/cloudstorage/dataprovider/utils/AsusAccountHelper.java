/*
 * Forwards account and auth-token requests to a remote account service held in a static field that
 * every instance shares, and maps each outcome to an int code. Most requests pass a new callback
 * and return at once; the token result comes later to the private callback stub, which copies it
 * into a Bundle of strings and hands it to HandleTokenRequest. That hook is empty here, so a
 * subclass must override it to use the results. Some other code has to assign mService before any
 * call succeeds.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

// Result codes: 1 = request sent / logged in, 0 = not logged in, 2 = service not bound, 3 = remote failure
public class AsusAccountHelper {
	private String TAG = "AsusAccountHelper";
	/**
	 * Static, so one binding serves every instance; each method's null check is the only guard and
	 * returns 2 until it is set.
	 */
	public static IAsusAccountHelper mService = null;
	/**
	 * One-count latch shared across instances; none of this class's methods await it or count it
	 * down.
	 */
	public static CountDownLatch mServiceCDownLatch = new CountDownLatch(1);
	protected Context mContext;
	
	public AsusAccountHelper(Context ctx)
	{
		mContext = ctx;
	}
	
	/**
	 * Returns 1 as soon as the request is sent, not when login finishes; the outcome arrives later
	 * through HandleTokenRequest.
	 */
	public int login(String type, String authTokenTType)
	{
		try {
			
			if(mService == null)
			{
				Log.d(TAG,"login:mService is null...");
				return 2;
			}
			
			mService.login(type, authTokenTType, new AsusAccountCallback());
			
		} catch (RemoteException e) {
			e.printStackTrace();
			return 3;
		}
		return 1;
	}

	/**
	 * Unlike the callback methods, this is a synchronous remote query whose boolean becomes 1 or
	 * 0.
	 */
	public int isLogin(String authTokenTType)
	{
		try {
			
			if(mService == null)
			{
				Log.d(TAG,"isLogin:mService is null...");
				return 2;
			}
			
			boolean tag = mService.isLogin(authTokenTType);
			if(tag)
			{
				return 1;
			}else{
				return 0;
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
	}
	
	/**
	 * The token is never returned here; 1 only means the request went out, and the token map
	 * reaches HandleTokenRequest later.
	 */
	public int getAuthToken(String type, String authTokenTType)
	{
		try {
			
			if(mService == null)
			{
				Log.d(TAG,"getAuthToken:mService is null...");
				return 2;
			}
			
			mService.getAuthToken(type, authTokenTType, new AsusAccountCallback());
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
		return 1;
	}

	/**
	 * Same flow as getAuthToken, but the request names a specific account.
	 */
	public int getAuthTokenByName(String accountName, String type, String authTokenTType)
	{
		try {
			
			if(mService == null)
			{
				Log.d(TAG,"getAuthTokenByName:mService is null...");
				return 2;
			}
			
			mService.getAuthTokenByName(accountName, type, authTokenTType, new AsusAccountCallback());
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
		return 1;
	}
	
	/**
	 * No callback is passed, so nothing reaches HandleTokenRequest; 1 means the remote call
	 * returned without a RemoteException.
	 */
	public int invalidateAuthToken(String type, String authTokenTType)
	{
		try {

			if(mService == null)
			{
				Log.d(TAG,"invalidateAuthToken:mService is null...");
				return 2;
			}
			
			mService.invalidateAuthToken(type, authTokenTType);
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
		
		return 1;
	}

	/**
	 * Like getAuthToken, the refreshed token arrives only through the callback.
	 */
	public int refreshAuthToken(String type, String authTokenTType)
	{
		try {

			if(mService == null)
			{
				Log.d(TAG,"refreshAuthToken:mService is null...");
				return 2;
			}
			
			mService.refreshAuthToken(type, authTokenTType, new AsusAccountCallback());
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
		
		return 1;
	}

	public int refreshAuthTokenByName(String accountName, String type, String authTokenTType)
	{
		try {

			if(mService == null)
			{
				Log.d(TAG,"refreshAuthTokenByNamemService is null...");
				return 2;
			}
			
			mService.refreshAuthTokenByName(accountName,type, authTokenTType, new AsusAccountCallback());
			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"RemoteException:"+e.getMessage());
			return 3;
		}
		
		return 1;
	}
	

	/**
	 * Each request gets its own instance, but all of them feed the same outer HandleTokenRequest.
	 * For a cross-process call this runs on a binder thread, not the main thread.
	 */
	private class AsusAccountCallback extends IAsusAccountCallback.Stub
    {

		@Override
		public void onTokenResult(Map values) throws RemoteException {
			
			Bundle bundle = new Bundle();
			
			// Keys and values are flattened with toString, so every bundle entry is a String; a
			// null value would throw NullPointerException here.
			for(Object k : values.keySet())
			{
				bundle.putString(k.toString(), values.get(k).toString());
			}
			
			HandleTokenRequest(bundle);
			
		}
    	
    }
	/**
	 * Default no-op hook that receives each token result bundle; override it to act on tokens.
	 */
	protected void HandleTokenRequest(Bundle bundle)
	{
		
	}
	
}
