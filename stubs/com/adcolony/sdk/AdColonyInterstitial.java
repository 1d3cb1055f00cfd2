/*
 * Stand-in for com.adcolony.sdk.AdColonyInterstitial: a filled ad for one zone. It can be shown once; the show
 * plays open, then, once the ad has played for AdColony.PLAY_MILLIS, click, reward (when a reward listener is set)
 * and close, each posted to the main looper.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public synchronized boolean show() {
        if (shown) {
            return false;
        }
        shown = true;
        final AdColonyInterstitial ad = this;
        AdColony.post(() -> listener.onOpened(ad));
        AdColony.play(() -> listener.onClicked(ad));
        AdColony.play(() -> {
            AdColonyRewardListener rewardListener = AdColony.rewardListener();
            if (rewardListener != null) {
                rewardListener.onReward(new AdColonyReward(zoneId, true));
            }
        });
        AdColony.play(() -> listener.onClosed(ad));
        return true;
    }
}
