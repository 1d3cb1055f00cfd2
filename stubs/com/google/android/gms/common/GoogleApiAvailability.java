/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability: the services version constant that the
 * adapter reports as its marketing version.
 */
package com.google.android.gms.common;

public final class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 19020000;

    private GoogleApiAvailability() {
    }
}
