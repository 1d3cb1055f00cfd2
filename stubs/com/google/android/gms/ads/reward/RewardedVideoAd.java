/*
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd: the rewarded video ad handed out by
 * com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Pause, resume and destroy of the SDK's RewardedVideoAd are not declared here.
 */
public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void loadAd(String adUnitId, AdRequest request);

    void show();
}
