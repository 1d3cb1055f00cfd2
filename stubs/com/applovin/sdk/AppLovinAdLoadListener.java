/*
 * Stand-in for com.applovin.sdk.AppLovinAdLoadListener: the result of one ad load.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
