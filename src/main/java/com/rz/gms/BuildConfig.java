package com.rz.gms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.rz.gms";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.rz.gms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmsjava";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.0";
  // 构建时间
  public static final String BUILD_TIME = "20210702164103";
  //git最后commitId
  public static final String GIT_COMMITID = "54282deb6cceaf7724e5203e989e7a8b7a6849e2";
  public static final Boolean showConfigureLog = false;

}
