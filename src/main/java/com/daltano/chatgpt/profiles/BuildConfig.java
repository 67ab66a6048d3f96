package com.daltano.chatgpt.profiles;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.daltano.chatgpt.profiles";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3000019;
    public static final String VERSION_NAME = "3.0.0-alpha.19";
}
