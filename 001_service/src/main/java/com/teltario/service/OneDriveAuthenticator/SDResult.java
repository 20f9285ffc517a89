/*
 * Carries an access token, a refresh token and an expiry string, and converts them to and from a
 * flat JSON object keyed by SDConstants. The activity uses toString to build the stored auth
 * token, and the String and JSONObject constructors read that form back.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class SDResult
{ 
  private String sd_token;
  private String sd_refresh_token;
  private String sd_expires;

  public SDResult(String token, String refreshToken, String expires)
  { 
    sd_token = token;
    sd_refresh_token = refreshToken;
    sd_expires = expires;
  }
  
  /**
   * Keys are read in the order expiry, refresh, token. If a key is missing, the exception is
   * printed and the fields not yet read stay null; for example, a missing refresh key leaves only
   * the expiry set.
   */
  public SDResult(String jsonStr) {
    try {
        JSONObject jso = new JSONObject(jsonStr);
        sd_expires = jso.getString(SDConstants.TOKEN_EXPIRES_IN);
        sd_refresh_token = jso.getString(SDConstants.REFRESH_TOKEN_VALUE);
        sd_token = jso.getString(SDConstants.TOKEN_VALUE);   
    } catch (JSONException e) {
        e.printStackTrace();
    }
  }
  
  /**
   * Same read order and failure behaviour as the String constructor.
   */
  public SDResult(JSONObject json) {
    try {
      sd_expires = json.getString(SDConstants.TOKEN_EXPIRES_IN);
      sd_refresh_token = json.getString(SDConstants.REFRESH_TOKEN_VALUE);
      sd_token = json.getString(SDConstants.TOKEN_VALUE);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getToken(){
    return sd_token;
  }
  
  public String getRefreshToken(){
    return sd_refresh_token;
  }
    
  public String getExpires(){
    return sd_expires;    
  }
  
  /**
   * A null field is written as the quoted text "null", so it reads back as that string and not as
   * null. Returns null if the built text fails to parse.
   */
  public JSONObject getJson(){
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    sb.append("\"").append(SDConstants.TOKEN_VALUE).append("\":"); 
    sb.append("\"").append(sd_token).append("\",");
    sb.append("\"").append(SDConstants.REFRESH_TOKEN_VALUE).append("\":");
    sb.append("\"").append(sd_refresh_token).append("\",");
    sb.append("\"").append(SDConstants.TOKEN_EXPIRES_IN).append("\":");
    sb.append("\"").append(sd_expires).append("\"");
    sb.append("}");
    
    try {
        return new JSONObject(sb.toString());
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return null;
  }

  /**
   * Produces the same text as getJson without parsing it; this string is the stored auth token.
   */
  public  String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    sb.append("\"").append(SDConstants.TOKEN_VALUE).append("\":"); 
    sb.append("\"").append(sd_token).append("\",");
    sb.append("\"").append(SDConstants.REFRESH_TOKEN_VALUE).append("\":");
    sb.append("\"").append(sd_refresh_token).append("\",");
    sb.append("\"").append(SDConstants.TOKEN_EXPIRES_IN).append("\":");
    sb.append("\"").append(sd_expires).append("\"");
    sb.append("}");
    return sb.toString();
  }
}
