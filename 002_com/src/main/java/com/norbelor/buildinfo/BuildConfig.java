package com.norbelor.buildinfo;

/**
 * Compile-time constants for the release build of the gaid flavor.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norbelor.statistics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gaid";
  public static final int VERSION_CODE = 3018;
  public static final String VERSION_NAME = "3.1.1.8";
  public static final boolean GAID = true;
  public static final boolean IMEI = false;
}
