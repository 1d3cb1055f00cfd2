/*
 * Stand-in for com.vungle.warren.BuildConfig: the build version fields that the adapter reads by reflection
 * (VERSION_NAME as the marketing version, VERSION_CODE for its minimum-version check).
 */
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.4.11";
    public static final int VERSION_CODE = 60411;

    private BuildConfig() {
    }
}
