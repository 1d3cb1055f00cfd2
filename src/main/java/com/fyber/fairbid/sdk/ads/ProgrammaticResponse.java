package com.fyber.fairbid.sdk.ads;

import androidx.annotation.NonNull;

/**
 * The programmatic (PMN) part of an auction reply: the winning network, its markup and price.
 */
public final class ProgrammaticResponse extends PmnAdData {
    public String pmnId;
    public double pricingValue;
    public String requestId;
    public int returnedAdType;
    public String token;

    @NonNull
    @Override
    public String toString() {
        // Markup, token and impression id stay out of the string; only ids, price and the returned
        // type are shown.
        return "ProgrammaticResponse{pmnId=" + pmnId + ", placementId=" + placementId + ", requestId=" + requestId
                + ", pricingValue=" + pricingValue + ", returnedAdType=" + returnedAdType + "}";
    }
}
