/*
 * Stand-in for com.mintegral.msdk.out.MTGConfiguration: holds the SDK version, read by reflection.
 */
package com.mintegral.msdk.out;

public final class MTGConfiguration {
    public static final String SDK_VERSION = "10.1.5";

    private MTGConfiguration() {
    }
}
