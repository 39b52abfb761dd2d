package com.obtazo.rider;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obtazo.rider";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String API_BASE_URL = "https://api.example";
  public static final String VERSION_NAME = "1.6.0";
  public static final int VERSION_CODE = 7;
  public static final String FIREBASE_ANDROID_API_KEY = "";
  public static final String FIREBASE_ANDROID_APP_ID = "";
  public static final String FIREBASE_ANDROID_SENDER_ID = "";
  public static final String FIREBASE_ANDROID_PROJECT_ID = "";
}
