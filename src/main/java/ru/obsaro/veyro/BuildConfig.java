package ru.obsaro.veyro;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.obsaro.veyro";
  public static final String SERVER_URL = "https://hub.example";
  public static final String AUTH_REDIRECT_URI = "https://hub.example/auth/callback";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2002011;
  public static final String VERSION_NAME = "2.2.11";
}
