package com.norbedor.beachhead;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norbedor.beachhead";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 2665;
  public static final String VERSION_NAME = "1.5.368";
}
