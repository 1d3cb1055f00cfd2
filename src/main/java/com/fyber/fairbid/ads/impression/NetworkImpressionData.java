/*
 * Builds an immutable record of one ad impression from a network result: payout, how the price was
 * obtained, demand source, the rendering adapter's marketing name and version, placement type,
 * device country, identifiers and impression depth. create uses the result's pricing value, while
 * createUndisclosed forces a zero payout. Both go through build, which derives the accuracy,
 * instance id and country code and reads the depth for the ad type from the provider. The getters
 * return the stored values, and the currency is always USD.
 */
package com.fyber.fairbid.ads.impression;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.mediation.ImpressionDepthProvider;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;

public final class NetworkImpressionData implements ImpressionData {

    @NonNull
    private final PlacementType placementType;
    /**
     * Zero for undisclosed impressions; otherwise the network result's pricing value as given.
     */
    private final double netPayout;
    @NonNull
    private final PriceAccuracy priceAccuracy;
    @NonNull
    private final String currency = "USD";
    @Nullable
    private final String renderingSdk;
    @Nullable
    private final String renderingSdkVersion;
    @Nullable
    private final String countryCode;
    @Nullable
    private final String impressionId;
    @Nullable
    private final String campaignId;
    @NonNull
    private final String demandSource;
    @Nullable
    private final String networkInstanceId;
    @Nullable
    private final String creativeId;
    @Nullable
    private final String advertiserDomain;
    private final int impressionDepth;

    private NetworkImpressionData(double netPayout, @NonNull PriceAccuracy priceAccuracy,
                                  @NonNull String demandSource, @NonNull String renderingSdk,
                                  @NonNull String renderingSdkVersion, @Nullable String networkInstanceId,
                                  @NonNull PlacementType placementType,
                                  @Nullable String countryCode, @Nullable String impressionId,
                                  @Nullable String advertiserDomain, @Nullable String creativeId,
                                  @Nullable String campaignId, int impressionDepth) {
        this.netPayout = netPayout;
        this.priceAccuracy = priceAccuracy;
        this.demandSource = demandSource;
        this.renderingSdk = renderingSdk;
        this.renderingSdkVersion = renderingSdkVersion;
        this.networkInstanceId = networkInstanceId;
        this.placementType = placementType;
        this.countryCode = countryCode;
        this.impressionId = impressionId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.impressionDepth = impressionDepth;
    }

    @NonNull
    private static ImpressionData build(@NonNull NetworkResult networkResult, double netPayout,
                                        @NonNull ImpressionDepthProvider impressionDepthProvider) {
        // networkModel comes from the display options and is dereferenced with no null check, so
        // the result must carry one.
        NetworkModel networkModel = networkResult.getDisplayOptions().networkModel;
        //noinspection ConstantConditions
        PriceAccuracy priceAccuracy;
        // A payout of exactly 0 is UNDISCLOSED whatever the mediation type. Otherwise traditional
        // mediation gives PREDICTED and every other type PROGRAMMATIC. For example, a payout of
        // 1.25 under programmatic mediation yields PROGRAMMATIC, and createUndisclosed always
        // yields UNDISCLOSED.
        if (netPayout == 0) {
            priceAccuracy = PriceAccuracy.UNDISCLOSED;
        } else if (networkModel.mediationType == NetworkModel.MediationType.TRADITIONAL_MEDIATION) {
            priceAccuracy = PriceAccuracy.PREDICTED;
        } else {
            priceAccuracy = PriceAccuracy.PROGRAMMATIC;
        }
        String demandSource = networkResult.getDemandSource();
        String renderingSdk = networkResult.getNetworkAdapter().getMarketingName();

        String networkInstanceId;
        // Only traditional and programmatic mediation expose an instance id; any other type leaves
        // it null.
        switch (networkModel.mediationType) {
            case TRADITIONAL_MEDIATION:
            case PROGRAMMATIC_MEDIATION:
                //noinspection ConstantConditions
                networkInstanceId = networkModel.instanceId;
                break;
            default:
                networkInstanceId = null;
                break;
        }

        String renderingSdkVersion = networkResult.getNetworkAdapter().getMarketingVersion();
        Constants.AdType adType = networkResult.getDisplayOptions().getAdType();
        PlacementType placementType = adType.getPlacementType();
        // The country code comes from the app context held by the mediation manager. A null or
        // empty value becomes null, and anything else is upper-cased with the US locale, so "de"
        // becomes "DE" whatever the device locale is.
        String countryCode = DeviceUtils.getCountryCode(MediationManager.getInstance().contextRef.getApp());
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = null;
        } else {
            countryCode = countryCode.toUpperCase(Locale.US);
        }

        String impressionId = networkResult.getImpressionId();

        String advertiserDomain = networkResult.getAdvertiserDomain();
        String creativeId = networkResult.getCreativeId();
        String campaignId = networkResult.getCampaignId();

        // Depth is looked up by ad type when this record is built, so it holds the provider's
        // value at that moment.
        int impressionDepth = impressionDepthProvider.getImpressionDepth(adType);
        return new NetworkImpressionData(netPayout, priceAccuracy, demandSource, renderingSdk,
                renderingSdkVersion, networkInstanceId, placementType, countryCode, impressionId,
                advertiserDomain, creativeId, campaignId, impressionDepth);
    }

    @NonNull
    public static ImpressionData create(@NonNull NetworkResult networkResult,
                                        @NonNull ImpressionDepthProvider impressionDepthProvider) {
        // Uses the result's own pricing value; if that value is 0, the record is still marked
        // UNDISCLOSED.
        return build(networkResult, networkResult.getPricingValue(), impressionDepthProvider);
    }

    @NonNull
    public static ImpressionData createUndisclosed(@NonNull NetworkResult networkResult,
                                                   @NonNull ImpressionDepthProvider impressionDepthProvider) {
        // Same fields as create, but with a fixed 0.0 payout.
        return build(networkResult, 0.0, impressionDepthProvider);
    }

    @Nullable
    @Override
    public final String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    @Override
    public final String getCampaignId() {
        return campaignId;
    }

    @Nullable
    @Override
    public final String getCountryCode() {
        return countryCode;
    }

    @Nullable
    @Override
    public final String getCreativeId() {
        return creativeId;
    }

    @NonNull
    @Override
    public final String getCurrency() {
        // Always USD; no currency is read from the network result.
        return currency;
    }

    @Nullable
    @Override
    public final String getDemandSource() {
        return demandSource;
    }

    @NonNull
    @Override
    public final int getImpressionDepth() {
        return impressionDepth;
    }

    @Nullable
    @Override
    public final String getImpressionId() {
        return impressionId;
    }

    @Override
    public final double getNetPayout() {
        return netPayout;
    }

    @Nullable
    @Override
    public final String getNetworkInstanceId() {
        return networkInstanceId;
    }

    @NonNull
    @Override
    public final PlacementType getPlacementType() {
        return placementType;
    }

    @NonNull
    @Override
    public final PriceAccuracy getPriceAccuracy() {
        return priceAccuracy;
    }

    @Nullable
    @Override
    public final String getRenderingSdk() {
        return renderingSdk;
    }

    /**
     * Marketing version of the adapter that rendered the ad, as captured at build time.
     */
    @Override
    public final String getRenderingSdkVersion() {
        return renderingSdkVersion;
    }
}
