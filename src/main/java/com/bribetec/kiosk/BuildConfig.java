package com.bribetec.kiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bribetec.kiosk";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASE_CHANNEL = "CANARY";
  public static final String SOURCE_COMMIT = "7285d84d39fbacfcad15d5019c4952e2362965de";
  public static final String PLATFORM_API_ORIGIN = "https://api.kiosk-platform.example";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.25";
}
