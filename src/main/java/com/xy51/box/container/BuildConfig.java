package com.xy51.box.container;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jiaowan.kdjx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kdjx";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.1";
}
