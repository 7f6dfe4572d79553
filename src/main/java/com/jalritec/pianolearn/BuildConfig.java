package com.jalritec.pianolearn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalritec.pianolearn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm7aBaidu";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "6.1";
  // Fields from product flavor: arm7aBaidu
  public static final String FLAVOR_abi = "arm7a";
  public static final String FLAVOR_version = "baidu";
}
