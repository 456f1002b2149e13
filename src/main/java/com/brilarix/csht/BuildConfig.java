package com.brilarix.csht;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brilarix.csht.admin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app_admin";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.6";
  public static final String AUTHORITY = "com.brilarix.csht.admin.contentprovider";
  public static final String HOST = "https://server.example/cshtlbs/phone/";
  public static final String LOGTYPE = "csht_admin";
  public static final String GROLE = "ADMIN";
  public static final String MAIN_HOST = "http://server.example/cshtlbs/";
}
