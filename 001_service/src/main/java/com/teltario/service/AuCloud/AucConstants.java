/*
 * Holds the fixed account identifiers and authorization request settings used by the authenticator
 * activity.
 */
package com.teltario.service.AuCloud;

public class AucConstants {

	public static final String accountName = "au Cloud";

	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

	public static final String PARAM_USER_PASS = "USER_PASS";

	/**
	 * These two values match the account_type and authtoken_type of the clouds row with id 7
	 * seeded by DatabaseHelper.
	 */
	public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.aucloud";
	public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.auc";

	/**
	 * The base URL can be overridden through a system property. tokenReqUrl and authz_req_ep are
	 * built from it once at class initialization, so later changes to auCloudReqUrl do not reach
	 * them.
	 */
	public static String auCloudReqUrl = System.getProperty("teltario.aucloud.oauth.url", "https://oa.connect.auone.jp/net/opi/hny_oauth_rt_net/cca");
	public static String tokenReqUrl = auCloudReqUrl + "?ID=OpenAPITokenCodeReq";
	public static String authz_req_ep = auCloudReqUrl + "?ID=OpenAPIAcpt";

	public static String client_id = "YOUR_CLIENT_ID";
	public static String client_secret = "YOUR_CLIENT_SECRET";
	public static String state = "123";
	public static String response_type = "code";
	public static String scope = "user_data_photo_reference user_data_photo_update " +
			"user_data_photo_upload";
	public static String redirect_uri = "asusoahapps://test/";
}
