package org.landara.lite;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.landara.lite";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "fdroid";
    public static final int VERSION_CODE = 2000;
    public static final String VERSION_NAME = "1.1.0-fdroid";
    public static final boolean FDROID_BUILD = true;
    public static final long BUILD_TIMESTAMP = 0L;
}
