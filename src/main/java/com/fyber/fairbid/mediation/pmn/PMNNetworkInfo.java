package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Constants;

/**
 * What a programmatic network tells the exchange about an instance: its network, app identifier, placement and
 * bid token (also sent as the session).
 */
public final class PMNNetworkInfo {
    public final String networkName;
    public final Constants.AdType adType;
    public final String identifier;
    public final String placementId;
    public final String token;
    public final String session;

    public PMNNetworkInfo(String networkName, Constants.AdType adType, String identifier, String placementId, String token) {
        this.networkName = networkName;
        this.adType = adType;
        this.identifier = identifier;
        this.placementId = placementId;
        this.token = token;
        // The session is always the token; no separate session value can be passed in.
        this.session = token;
    }

    @Override
    public String toString() {
        // Identifier and token stay out of the string.
        return "PMNNetworkInfo{" + networkName + ", " + adType + ", placement " + placementId + "}";
    }
}
