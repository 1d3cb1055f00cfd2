package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.banner.placement.BannerLayout;
import com.fyber.fairbid.ads.cache.AdResponse;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.ads.MarketplaceRequest;
import com.fyber.fairbid.sdk.ads.PmnAd;
import com.fyber.fairbid.sdk.ads.ProgrammaticResponse;

/**
 * What to fetch: the network, the ad type, the network's own id of the instance (getCustomPlacementId) and, for an
 * auction fill, what the auction returned.
 */
public final class FetchOptions {

    private final String networkName;
    private final Constants.AdType adType;
    private final String networkInstanceId;
    private final boolean isAuctionFill;
    private final String placementId;
    @Nullable
    private final ProgrammaticResponse programmaticResponse;
    @Nullable
    private final BannerLayout bannerLayout;
    @Nullable
    private final AdResponse adResponse;
    @Nullable
    private final MarketplaceRequest marketplaceRequest;

    /**
     * Copies the builder's field values as they are now. Later changes to the builder do not
     * affect this instance.
     */
    private FetchOptions(Builder builder) {
        this.networkName = builder.networkName;
        this.adType = builder.adType;
        this.networkInstanceId = builder.networkInstanceId;
        this.isAuctionFill = builder.isAuctionFill;
        this.placementId = builder.placementId;
        this.programmaticResponse = builder.programmaticResponse;
        this.bannerLayout = builder.bannerLayout;
        this.adResponse = builder.adResponse;
        this.marketplaceRequest = builder.marketplaceRequest;
    }

    @NonNull
    public static Builder builder(@NonNull String networkName, @NonNull Constants.AdType adType) {
        return new Builder(networkName, adType);
    }

    public String getNetworkName() {
        return networkName;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    /**
     * The network's id of the instance (zone, ad unit, location or placement id); may be null or empty.
     */
    public String getCustomPlacementId() {
        return networkInstanceId;
    }

    /**
     * The programmatic ad to load, or null unless this is a programmatic fill.
     */
    @Nullable
    public PmnAd getPMNAd() {
        if (programmaticResponse == null) {
            return null;
        }
        // A new PmnAd on each call, so a caller changing it does not affect other callers.
        PmnAd pmnAd = new PmnAd();
        pmnAd.placementId = programmaticResponse.placementId;
        // The response's requestId serves as the impression id, and pmnId as the ad network.
        pmnAd.impressionId = programmaticResponse.requestId;
        pmnAd.adNetwork = programmaticResponse.pmnId;
        pmnAd.markup = programmaticResponse.markup;
        pmnAd.creativeType = programmaticResponse.returnedAdType;
        // The instance id comes from these options, not from the programmatic response.
        pmnAd.instanceId = networkInstanceId;
        return pmnAd;
    }

    /**
     * The banner's layout (its sizes per network), null for other ad types.
     */
    @Nullable
    public BannerLayout getBannerLayout() {
        return bannerLayout;
    }

    /**
     * The marketplace ad the auction returned, or null unless this is a marketplace fill.
     */
    @Nullable
    public AdResponse getVampAuctionResponse() {
        return adResponse;
    }

    /**
     * The request a marketplace fill is for, or null unless this is a marketplace fill.
     */
    @Nullable
    public MarketplaceRequest getMarketplaceRequest() {
        return marketplaceRequest;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists only which kinds of fill are present, not the markup or the responses themselves.
        return "FetchOptions{network=" + networkName + ", adType=" + adType + ", instance=" + networkInstanceId
                + ", placement=" + placementId + (isAuctionFill ? ", auction fill" : "")
                + (programmaticResponse != null ? ", programmatic" : "") + (adResponse != null ? ", marketplace" : "") + "}";
    }

    /**
     * networkName and adType are fixed by builder(). The other fields are set directly and stay
     * null or false when left unset. The constructor is package-private, so outside this package
     * builder() is the only way in.
     */
    public static final class Builder {
        private final String networkName;
        private final Constants.AdType adType;
        public String networkInstanceId;
        public boolean isAuctionFill;
        public String placementId;
        public ProgrammaticResponse programmaticResponse;
        public BannerLayout bannerLayout;
        public AdResponse adResponse;
        public MarketplaceRequest marketplaceRequest;

        Builder(String networkName, Constants.AdType adType) {
            this.networkName = networkName;
            this.adType = adType;
        }

        @NonNull
        public FetchOptions build() {
            return new FetchOptions(this);
        }
    }
}
