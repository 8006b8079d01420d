package com.obmenia.elisi.elisiwrapper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmenia.elisi.elisiwrapper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chnCn";
  public static final int VERSION_CODE = 8590000;
  public static final String VERSION_NAME = "8.59.0112";
  public static final String GIT_VERSION = "6a2e76c";
  public static final String BUILD_TIME = "01141005";
  public static final String CHANNEL = "cn";
  public static final boolean CHECK_PRIVACY = false;
  public static final String FORCE_ENV = "";
  public static final boolean FOR_TEST = false;
  public static final boolean NO_BUGLY = false;
}
