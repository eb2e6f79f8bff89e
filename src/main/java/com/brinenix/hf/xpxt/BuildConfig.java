package com.brinenix.hf.xpxt;

/**
 * Auto-generated file. Do not modify.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galmevex.xpxt";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "43.2.6";
  public static final int VERSION_CODE = 69;
}
