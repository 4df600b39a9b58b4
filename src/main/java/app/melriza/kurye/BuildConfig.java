package app.melriza.kurye;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.melriza.kurye";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10010;
  public static final String VERSION_NAME = "1.0.10";
}
