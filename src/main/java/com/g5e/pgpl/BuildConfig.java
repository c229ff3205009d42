package com.g5e.pgpl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.pgpl";
  public static final boolean DEBUG = false;
  public static final String BUILD_DATE = "Jul 28 2026 16:34:22";
  public static final String BUILD_TYPE = "release";
}
