package com.pritenix.whitelabel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritenix.client.pEbAZzcM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nexus";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "1.0.0 (2015-08-27)";
}
