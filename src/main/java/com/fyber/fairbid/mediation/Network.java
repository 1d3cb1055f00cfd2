package com.fyber.fairbid.mediation;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The networks the SDK mediates: the canonical name used in the configuration and the auction, the marketing
 * name shown to people, and the simple name of the adapter class in com.fyber.fairbid.sdk.adapters.
 */
public enum Network {
    /**
     * Canonical names must stay lower case: fromCanonicalName lower-cases its argument before
     * comparing, so an entry with upper-case letters would never match.
     */
    ADCOLONY("adcolony", "AdColony", "AdColonyAdapter"),
    ADMOB("admob", "AdMob", "AdMobNetworkAdapter"),
    APPLOVIN("applovin", "AppLovin", "AppLovinNetworkAdapter"),
    CHARTBOOST("chartboost", "Chartboost", "ChartboostAdapter"),
    IRONSOURCE("ironsource", "IronSource", "IronSourceAdapter"),
    MINTEGRAL("mintegral", "Mintegral", "MintegralAdapter"),
    TAPJOY("tapjoy", "Tapjoy", "TapjoyAdapter"),
    UNITYADS("unityads", "Unity Ads", "UnityAdsAdapter"),
    VUNGLE("vungle", "Vungle", "VungleAdapter"),
    FACEBOOK("facebook", "Facebook", "FacebookAdapter"),
    /**
     * MediationManager adds this network to every auction itself.
     */
    FYBERMARKETPLACE("fybermarketplace", "Marketplace", "ExchangeAdapter");

    private final String canonicalName;
    private final String marketingName;
    private final String adapterClassName;

    Network(String canonicalName, String marketingName, String adapterClassName) {
        this.canonicalName = canonicalName;
        this.marketingName = marketingName;
        this.adapterClassName = adapterClassName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getMarketingName() {
        return marketingName;
    }

    public String getAdapterClassName() {
        // Returns the fully qualified name, for example
        // "com.fyber.fairbid.sdk.adapters.AdMobNetworkAdapter"; the field holds only the simple
        // name.
        return "com.fyber.fairbid.sdk.adapters." + adapterClassName;
    }

    /**
     * The network with this canonical name, ignoring case; null if there is none.
     */
    @Nullable
    public static Network fromCanonicalName(String name) {
        for (Network network : values()) {
            // Locale.ENGLISH keeps the lower-casing independent of the device's locale. A null
            // name throws NullPointerException.
            if (network.canonicalName.equals(name.toLowerCase(Locale.ENGLISH))) {
                return network;
            }
        }
        return null;
    }
}
