package com.alrivel.fnmp4parser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrivel.fnmp4parser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "v1.0.3";
  public static final boolean AMBA = true;
  public static final boolean DOD = true;
  public static final boolean NOVATEK = true;
}
