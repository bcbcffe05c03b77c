package net.zalrolix.videoeditor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.zalrolix.videoeditor.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.17-pro";
  public static final boolean PRO_BUILD = true;
}
