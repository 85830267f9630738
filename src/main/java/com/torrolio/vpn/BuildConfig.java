package com.torrolio.vpn;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torrolio.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.5.9";
    public static final int VERSION_CODE = 31;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
