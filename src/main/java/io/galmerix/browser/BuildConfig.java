package io.galmerix.browser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.galmerix.browser.next";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "0.1.0-beta.41";
    public static final String RELEASE_SIGNER_SHA256 =
            "04bc4840a319dbb15ba0d515e389c76314a5d2b30efbee830d81889bc1a19818";
}
