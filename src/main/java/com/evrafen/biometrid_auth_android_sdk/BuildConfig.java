package com.evrafen.biometrid_auth_android_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.evrafen.biometrid_auth_android_sdk";
  public static final String BUILD_TYPE = "debug";
}
