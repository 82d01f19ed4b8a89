package uni.dcloud.io.uniplugin_part_uploader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uni.dcloud.io.uniplugin_part_uploader";
  public static final String BUILD_TYPE = "debug";
}
