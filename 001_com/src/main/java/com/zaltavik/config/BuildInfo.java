package com.zaltavik.config;

/**
 * Compile-time constants that callers inline, so rebuild dependents after any edit.
 */
public final class BuildInfo {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavik.statistics.string";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4008;
  public static final String VERSION_NAME = "4.0.0.8";

}
