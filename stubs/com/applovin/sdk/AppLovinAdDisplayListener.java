/*
 * Stand-in for com.applovin.sdk.AppLovinAdDisplayListener: an ad came on screen or went away.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
