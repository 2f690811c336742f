package com.brisalio.acoustiguidemobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brisalio.acoustiguidemobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "iap_none";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
