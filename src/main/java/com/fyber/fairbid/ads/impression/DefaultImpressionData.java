/*
 * Supplies impression data from a JSON object of configured defaults rather than from a network
 * result. Every getter reads one key on each call, so later changes to the object show up in later
 * reads. String fields go through value(), and numbers go through org.json's opt methods with
 * fallbacks. The placement type comes from the constructor.
 */
package com.fyber.fairbid.ads.impression;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;

import org.json.JSONObject;

/**
 * Impression data when no network result is known: the configuration's default values for the ad type (keys as
 * the getters' names in snake case, e.g. "net_payout", "demand_source"); payout 0 and currency "USD" when absent.
 * The price is always UNDISCLOSED.
 */
public final class DefaultImpressionData implements ImpressionData {

    private final PlacementType placementType;
    private final JSONObject defaults;

    public DefaultImpressionData(@NonNull PlacementType placementType, @NonNull JSONObject defaults) {
        this.placementType = placementType;
        this.defaults = defaults;
    }

    /**
     * JSONObject.isNull is true both for a missing key and for JSON null, so either case yields
     * null here rather than a string from optString.
     */
    private String value(String key) {
        return defaults.isNull(key) ? null : defaults.optString(key);
    }

    @Override
    public String getAdvertiserDomain() {
        return value("advertiser_domain");
    }

    @Override
    public String getCampaignId() {
        return value("campaign_id");
    }

    @Override
    public String getCountryCode() {
        return value("country_code");
    }

    @Override
    public String getCreativeId() {
        return value("creative_id");
    }

    @Override
    public String getCurrency() {
        // Only an absent key falls back to "USD". With defaults {}, this returns "USD",
        // getNetPayout returns 0.0, getImpressionDepth returns 0, and getCampaignId returns null.
        return defaults.optString("currency", "USD");
    }

    @Override
    public String getDemandSource() {
        return value("demand_source");
    }

    @Override
    public int getImpressionDepth() {
        // optInt gives 0 when the key is absent or its value is not numeric.
        return defaults.optInt("impression_depth");
    }

    @Override
    public String getImpressionId() {
        return value("impression_id");
    }

    @Override
    public double getNetPayout() {
        // The fallback of 0 also covers a value that cannot be read as a double.
        return defaults.optDouble("net_payout", 0);
    }

    @Override
    public String getNetworkInstanceId() {
        return value("network_instance_id");
    }

    @NonNull
    @Override
    public PlacementType getPlacementType() {
        return placementType;
    }

    @NonNull
    @Override
    public PriceAccuracy getPriceAccuracy() {
        return PriceAccuracy.UNDISCLOSED;
    }

    @Override
    public String getRenderingSdk() {
        return value("rendering_sdk");
    }

    @Override
    public String getRenderingSdkVersion() {
        return value("rendering_sdk_version");
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the whole defaults object, including any keys the getters never read.
        return "DefaultImpressionData{" + placementType + ", " + defaults + "}";
    }
}
