package com.lordera.rtp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lordera.rtp";
  public static final String BUILD_TYPE = "release";
}
