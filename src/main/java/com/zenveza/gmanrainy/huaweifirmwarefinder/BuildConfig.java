package com.zenveza.gmanrainy.huaweifirmwarefinder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenveza.gmanrainy.huaweifirmwarefinder.donate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "8.9";
}
