package ru.brilalin.audit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.brilalin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobileAgentProduction";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "1.3.10";
  // Fields from product flavor: mobileAgentProduction
  public static final String BUILD_TARGET = "MA";
  public static final boolean DEV_BUILD = false;
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String OK_APP_ID = "YOUR_OK_APP_ID";
  public static final String OK_APP_PUBLIC_KEY = "YOUR_OK_APP_PUBLIC_KEY";
  public static final String OK_APP_SECRET_KEY = "YOUR_OK_APP_SECRET_KEY";
  public static final String SERVER_API_URL = "http://api-server.example/api";
  public static final String SERVER_URL = "http://api-server.example";
  public static final String SYNC_ACCOUNT_AUTHORITY = "ru.brilalin.provider";
  public static final String SYNC_ACCOUNT_TYPE = "ru.brilalin.type";
  public static final String VK_APP_ID = "YOUR_VK_APP_ID";
  public static final String YANDEX_APP_METRICA_API_KEY = "YOUR_APP_METRICA_API_KEY";
}
