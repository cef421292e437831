package net.zalnorio.mobilocker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.cloudveil.locker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloudveil";
  public static final int VERSION_CODE = 417;
  public static final String VERSION_NAME = "417";
  // Field from build type: release
  public static final String BASE_URL = "https://api.locker.example/applocker/";
}
