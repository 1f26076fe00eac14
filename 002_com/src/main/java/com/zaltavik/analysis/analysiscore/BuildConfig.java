package com.zaltavik.analysis.analysiscore;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zaltavik.analysis.analysiscore";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "gaid";
  public static final int VERSION_CODE = 3018;
  public static final String VERSION_NAME = "3.1.1.8";
  public static final boolean ANDROIDID = false;
  public static final boolean GAID = true;
  public static final boolean IMEI = false;
}
