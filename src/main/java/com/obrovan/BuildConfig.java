package com.obrovan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmenia.elisi.elisiwrapper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chnGoogle";
  public static final int VERSION_CODE = 8420000;
  public static final String VERSION_NAME = "8.42.0622";
  public static final String GIT_VERSION = "6d3e861";
  public static final String BUILD_TIME = "06242303";
  public static final String CHANNEL = "google";
  public static final String FORCE_ENV = "";
  public static final boolean FOR_TEST = false;
  public static final boolean CHECK_PRIVACY = false;
  public static final boolean NO_BUGLY = false;
}
