package com.selmetix.galleryvideovault;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selmetix.galleryvideovaultnew";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "galleryvideovault";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "2.1";
}
