/*
 * Holds a Baidu token, refresh token and expiry as strings, and converts them to and from a flat
 * JSON object keyed by BaiduConstants. toString's output is what gets stored as the account token,
 * and the String constructor reads it back.
 */
package com.teltario.service.BaiduPCS;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduResult {
	private String baidu_token;
	private String baidu_refresh_token;
	private String baidu_expires;

	public BaiduResult(String token,String refresh,String expires){
		baidu_token = token;
		baidu_refresh_token = refresh;
		baidu_expires = expires;
	}

	/**
	 * Keys are read in the order expiry, refresh token, token; a missing key stops the parse
	 * there, leaving later fields null, and the exception is only printed.
	 */
	public BaiduResult(String jsonStr){
		try {
			JSONObject jso = new JSONObject(jsonStr);
			
			baidu_expires = jso.getString(BaiduConstants.TOKEN_EXPIRES_IN);
			baidu_refresh_token = jso.getString(BaiduConstants.REFRESH_TOKEN_VALUE);
			baidu_token = jso.getString(BaiduConstants.TOKEN_VALUE);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public BaiduResult(JSONObject ob) {
		try {

			baidu_expires = ob.getString(BaiduConstants.TOKEN_EXPIRES_IN);
			baidu_refresh_token = ob.getString(BaiduConstants.REFRESH_TOKEN_VALUE);
			baidu_token = ob.getString(BaiduConstants.TOKEN_VALUE);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getToken(){
		return baidu_token;
	}
	public String getRefreshToken(){
		return baidu_refresh_token;
	}
	public String getExpires(){
		return baidu_expires;
	}

	/**
	 * Builds the same text as toString and parses it; a null field appears as the text null in
	 * quotes, and the result is null if parsing fails.
	 */
	public JSONObject getJson() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"").append(BaiduConstants.TOKEN_VALUE).append("\":\"").append(baidu_token).append("\",");
		sb.append("\"").append(BaiduConstants.REFRESH_TOKEN_VALUE).append("\":\"").append(baidu_refresh_token).append("\",");
		sb.append("\"").append(BaiduConstants.TOKEN_EXPIRES_IN).append("\":\"").append(baidu_expires).append("\"");
		sb.append("}");
		JSONObject jso = null;
		try {
			jso = new JSONObject(sb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso;
		
	}
	
	@Override
	public String toString() {
		
		// For example, ("t","r","3600") gives
		// {"ASUS_BAIDUPCS_TOKEN":"t","ASUS_BAIDUPCS_REFRESH_TOKEN":"r","ASUS_BAIDUPCS_EXPIRES_IN":"3600"}.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"").append(BaiduConstants.TOKEN_VALUE).append("\":\"").append(baidu_token).append("\",");
		sb.append("\"").append(BaiduConstants.REFRESH_TOKEN_VALUE).append("\":\"").append(baidu_refresh_token).append("\",");
		sb.append("\"").append(BaiduConstants.TOKEN_EXPIRES_IN).append("\":\"").append(baidu_expires).append("\"");
		sb.append("}");
		
		return sb.toString();
	}
	
}
