package obrato.zenda3.masterfoods.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "obrato.zenda3.masterfoods.main";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 160001107;
  public static final String VERSION_NAME = "0.11.7";
}
