/*
 * Stand-in for com.applovin.sdk.AppLovinAdClickListener: the user tapped an ad.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
