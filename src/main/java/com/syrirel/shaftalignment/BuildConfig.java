package com.syrirel.shaftalignment;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.syrirel.shaftalignment";
  
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final String VERSION_NAME = "3.0.18570";
  
  public static final int VERSION_CODE = 18570;
}
