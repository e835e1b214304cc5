package com.minenix.balado;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minenix.balado";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.65b9";
  public static final int VERSION_CODE = 207;
}
