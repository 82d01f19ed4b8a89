package io.dcloud.uniplugin.frode;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "io.dcloud.uniplugin.frode";
  public static final String BUILD_TYPE = "debug";
}
