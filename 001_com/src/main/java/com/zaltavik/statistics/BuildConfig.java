package com.zaltavik.statistics;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavik.statistics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "foreign";
  public static final int VERSION_CODE = 4008;
  public static final String VERSION_NAME = "4.0.0.8";
  // GAID 开启标识
  public static final boolean GAID = true;
  // 是否使用 imei ,false 表示不使用 imei, true 表示使用
  public static final boolean IMEI = false;
}
