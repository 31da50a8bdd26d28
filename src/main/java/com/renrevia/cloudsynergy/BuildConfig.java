package com.renrevia.cloudsynergy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renrevia.jiangong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zsjg";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.200518001";
  public static final String IP = "http://pub.app-server.example/pub/sys/company/getIp.do";
}
