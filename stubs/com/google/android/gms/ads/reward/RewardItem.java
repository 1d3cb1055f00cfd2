/*
 * Stand-in for com.google.android.gms.ads.reward.RewardItem: the reward granted for a fully watched rewarded
 * video, passed to RewardedVideoAdListener.onRewarded.
 */
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's RewardItem, an interface with getType and getAmount, this class exposes neither
 * value.
 */
public final class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
