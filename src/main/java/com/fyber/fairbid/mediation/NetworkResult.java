/*
 * Bundles the winning fill, that is its display attempt and fetch result plus optional price,
 * tracking and creative details, into an object with final fields, built through the nested
 * Builder. The adapter, network model and display options are not stored separately but read from
 * the display attempt on each call.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.DisplayAttempt;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * The network instance that filled a request, with its fetch result, price and tracking URLs.
 */
public final class NetworkResult {

    /**
     * Feeds getNetworkAdapter, getNetwork and getDisplayOptions, which read its fields at call
     * time.
     */
    private final DisplayAttempt displayAttempt;
    private final FetchResult fetchResult;
    private final TrackingUrls trackingUrls;
    /**
     * Stays 0.0 when setPricingValue was never called on the builder.
     */
    private final double pricingValue;
    /**
     * This and the other string fields stay null unless their setter was called.
     */
    private final String demandSource;
    private final String impressionId;
    private final String advertiserDomain;
    private final String creativeId;
    private final String campaignId;

    /**
     * Copies the builder's values once, so setter calls after build do not change this result and
     * one builder can build several results.
     */
    private NetworkResult(Builder builder) {
        displayAttempt = builder.displayAttempt;
        fetchResult = builder.fetchResult;
        trackingUrls = builder.trackingUrls;
        pricingValue = builder.pricingValue;
        demandSource = builder.demandSource;
        impressionId = builder.impressionId;
        advertiserDomain = builder.advertiserDomain;
        creativeId = builder.creativeId;
        campaignId = builder.campaignId;
    }

    public NetworkAdapter getNetworkAdapter() {
        return displayAttempt.adapter;
    }

    /**
     * Returns null when the attempt's display options carry no network model.
     */
    public NetworkModel getNetwork() {
        return displayAttempt.displayOptions.networkModel;
    }

    public FetchResult getFetchResult() {
        return fetchResult;
    }

    public DisplayOptions getDisplayOptions() {
        return displayAttempt.displayOptions;
    }

    /**
     * Non-null because the builder starts from TrackingUrls.EMPTY and its setter is marked
     * NonNull.
     */
    @NonNull
    public TrackingUrls getTrackingUrls() {
        return trackingUrls;
    }

    public double getPricingValue() {
        return pricingValue;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public static final class Builder {
        private final DisplayAttempt displayAttempt;
        private final FetchResult fetchResult;
        /**
         * Defaults to EMPTY so a fill without tracking still yields empty strings rather than a
         * null object.
         */
        private TrackingUrls trackingUrls = TrackingUrls.EMPTY;
        private double pricingValue;
        private String demandSource;
        private String impressionId;
        private String advertiserDomain;
        private String creativeId;
        private String campaignId;

        /**
         * The only required values, set once here; everything else has a setter and a default.
         */
        public Builder(@NonNull DisplayAttempt displayAttempt, @NonNull FetchResult fetchResult) {
            this.displayAttempt = displayAttempt;
            this.fetchResult = fetchResult;
        }

        public Builder setTrackingUrls(@NonNull TrackingUrls trackingUrls) {
            this.trackingUrls = trackingUrls;
            return this;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * Checks nothing, so missing optional values simply keep their defaults.
         */
        @NonNull
        public NetworkResult build() {
            return new NetworkResult(this);
        }
    }
}
