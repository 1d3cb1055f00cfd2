package com.fyber.fairbid.ads;

/**
 * What the app learns about an impression: who served it, for how much and where.
 */
public interface ImpressionData {

    enum PriceAccuracy {
        UNDISCLOSED, PREDICTED, PROGRAMMATIC
    }

    String getAdvertiserDomain();

    String getCampaignId();

    String getCountryCode();

    String getCreativeId();

    String getCurrency();

    String getDemandSource();

    int getImpressionDepth();

    String getImpressionId();

    /**
     * An amount in getCurrency; getPriceAccuracy classifies it.
     */
    double getNetPayout();

    String getNetworkInstanceId();

    PlacementType getPlacementType();

    PriceAccuracy getPriceAccuracy();

    String getRenderingSdk();

    String getRenderingSdkVersion();
}
