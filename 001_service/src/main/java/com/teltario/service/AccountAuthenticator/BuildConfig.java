package com.teltario.service.AccountAuthenticator;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.teltario.service.AccountAuthenticator";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1628140719;
    public static final String VERSION_NAME = "1.6.0.140923";
}
