/*
 * Stand-in for com.applovin.sdk.AppLovinAdVideoPlaybackListener: start and end of a video ad's playback.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
