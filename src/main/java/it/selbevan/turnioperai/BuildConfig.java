package it.selbevan.turnioperai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "it.selbevan.turnioperai";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.3.13";
  // Whether this build is distributed directly rather than through a store.
  public static final boolean DIRECT_DISTRIBUTION = true;
}
