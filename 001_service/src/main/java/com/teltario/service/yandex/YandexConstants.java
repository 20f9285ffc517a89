/*
 * Shared string constants for the Yandex account flow: intent argument keys, the account type and
 * auth-token type the authenticator activity registers under, and the client settings used to
 * build an authorize URL.
 */
package com.teltario.service.yandex;

public interface YandexConstants {
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    
	/**
	 * Must equal the type checked in the activity's onCreate and the type hard-coded in its
	 * completion callback, or the one-account check and the stored account diverge.
	 */
	public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.ydcloud";
	public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.yd";
	
	public static final String CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_YANDEX_CLIENT_SECRET";
	public static final String ACCOUNT_TYPE = "com.yandex";
	public static final String AUTH_URL="https://oauth.yandex.ru/authorize?response_type=token&client_id="+CLIENT_ID;
	public static final String ACTION_ADD_ACCOUNT = "com.yandex.intent.ADD_ACCOUNT"; 
	public static final String KEY_CLIENT_SECRET = "clientSecret";
	public static final String accountName = "Yandex";
}
