package com.syvora.game;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.originmobile.game";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mono";
    public static final int VERSION_CODE = 612021153;
    public static final String VERSION_NAME = "2026.12.02.1153";
}
