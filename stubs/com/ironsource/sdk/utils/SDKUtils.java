/*
 * Stand-in for com.ironsource.sdk.utils.SDKUtils: reports the SDK version.
 */
package com.ironsource.sdk.utils;

public final class SDKUtils {
    private static final String VERSION = "6.8.4";

    private SDKUtils() {
    }

    public static String getSDKVersion() {
        return VERSION;
    }
}
