/*
 * Holds the three JSON keys that SDResult uses to write and read the access token, refresh token
 * and expiry.
 */
package com.teltario.service.OneDriveAuthenticator;

public class SDConstants
{
  public static final String TOKEN_VALUE = "ASUS_SKYDRIVER_TOKEN";
  public static final String REFRESH_TOKEN_VALUE = "ASUS_SKYDRIVER_REFRESH_TOKEN";
  public static final String TOKEN_EXPIRES_IN = "ASUS_SKYDRIVER_EXPIRES_IN";
}
