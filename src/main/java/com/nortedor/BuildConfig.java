package com.nortedor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nortedor.ln";
  public static final String BUILD_TYPE = "release";
  public static final String APP_TYPE = "BLN";
  public static final String FLAVOR = "ln";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.6.8";
}
