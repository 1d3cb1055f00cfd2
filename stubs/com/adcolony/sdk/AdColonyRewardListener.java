/*
 * Stand-in for com.adcolony.sdk.AdColonyRewardListener: the global listener told about rewards.
 */
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
