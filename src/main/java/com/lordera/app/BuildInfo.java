/*
 * Holds fixed build constants: application id, build type, flavor, version code and name, debug
 * flag, the API and map access tokens, and the version label that StartActivity shows.
 */
package com.lordera.app;

public final class BuildInfo {
    public static final String APPLICATION_ID = "com.lordera.airhud.dji.m2";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 72;
    public static final String VERSION_NAME = "1.1";
    public static final boolean DEBUG = false;

    public static final String apiToken = "YOUR_API_TOKEN";
    public static final String mapAccessToken = "YOUR_MAPBOX_ACCESS_TOKEN";
    public static final String versionLabel = "v1.1.72";
}
