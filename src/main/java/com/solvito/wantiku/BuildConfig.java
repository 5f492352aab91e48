package com.solvito.wantiku;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.WNKkuaijicy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WNK_z_kuaijicy";
  public static final int VERSION_CODE = 1030;
  public static final String VERSION_NAME = "1.0.3.0";
}
