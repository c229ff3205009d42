package com.g5e.KD;

public final class BuildConfig {
  public static final String BUILD_DATE = "Jul 29 2026 17:33:51";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.KD";
}
