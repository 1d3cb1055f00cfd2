package com.fyber.fairbid.sdk.placements;

/**
 * The app's settings for the exchange auction: its id and the exchange URL of the configuration (null when the
 * configuration names none).
 */
public final class AppConfig {
    public final String appId;
    public final String exchangeUrl;

    /**
     * Kept as given; exchangeUrl may be null, so readers have to check it.
     */
    public AppConfig(String appId, String exchangeUrl) {
        this.appId = appId;
        this.exchangeUrl = exchangeUrl;
    }
}
