package com.fyber.fairbid.ads;

/**
 * Why a request or a show brought no ad.
 */
public enum RequestFailure {
    /**
     * BannerAdView maps a thrown IllegalArgumentException to CONFIGURATION_ERROR and other misses
     * to NO_FILL.
     */
    SKIPPED,
    TIMEOUT,
    UNKNOWN,
    NO_FILL,
    CAPPED,
    CONFIGURATION_ERROR,
    INTERNAL,
    NETWORK_ERROR,
    REMOTE_ERROR,
    BAD_CREDENTIALS,
    UNAVAILABLE
}
