/*
 * Stand-in for com.mintegral.msdk.out.MTGBidRewardVideoHandler: loads a rewarded video from a bid token (any
 * non-empty token) and shows it.
 */
package com.mintegral.msdk.out;

import android.content.Context;

public class MTGBidRewardVideoHandler {
    private final RewardVideoAd ad;

    public MTGBidRewardVideoHandler(Context context, String unitId) {
        ad = new RewardVideoAd(unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        ad.setListener(listener);
    }

    public void loadFromBid(String token) {
        ad.load(true, token);
    }

    public boolean isBidReady() {
        return ad.isReady();
    }

    public void showFromBid(String rewardId) {
        ad.show(rewardId);
    }
}
