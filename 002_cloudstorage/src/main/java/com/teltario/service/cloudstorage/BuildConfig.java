package com.teltario.service.cloudstorage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltario.service.cloudstorage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13371;
  public static final String VERSION_NAME = "1.4.0.141125";
}
