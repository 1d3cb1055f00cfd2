package com.fyber.fairbid.sdk.placements;

/**
 * A placement's auction settings, from its "auction" object in the configuration.
 */
public final class PlacementConfig {
    private final long auctionTimeoutMillis;

    public PlacementConfig(long auctionTimeoutMillis) {
        // Stored as given, in milliseconds, and read only through the getter.
        this.auctionTimeoutMillis = auctionTimeoutMillis;
    }

    /**
     * How long the whole auction may take, from the request to the winner's fetch.
     */
    public long getAuctionTimeoutMillis() {
        return auctionTimeoutMillis;
    }
}
