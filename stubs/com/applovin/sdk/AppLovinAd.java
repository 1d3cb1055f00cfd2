/*
 * Stand-in for com.applovin.sdk.AppLovinAd: one loaded ad, tied to the zone it was loaded for.
 */
package com.applovin.sdk;

public interface AppLovinAd {
    String getZoneId();
}
