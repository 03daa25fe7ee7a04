package com.pellenex.trax;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pellenex.trax";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "traxApplicationFlavour";
  public static final int VERSION_CODE = 530;
  public static final String VERSION_NAME = "2.0.2.530";
  public static final String BACKEND_DOMAIN_NAME = "api-backend.example";
  public static final String BACKEND_ENVIRONMENT = "release";
}
