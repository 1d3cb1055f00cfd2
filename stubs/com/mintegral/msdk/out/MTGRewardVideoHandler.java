/*
 * Stand-in for com.mintegral.msdk.out.MTGRewardVideoHandler: loads and shows a rewarded video for a unit the
 * inventory lists.
 */
package com.mintegral.msdk.out;

import android.content.Context;

public class MTGRewardVideoHandler {
    private final RewardVideoAd ad;

    public MTGRewardVideoHandler(Context context, String unitId) {
        ad = new RewardVideoAd(unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        ad.setListener(listener);
    }

    public void load() {
        ad.load(false, null);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void show(String rewardId) {
        ad.show(rewardId);
    }
}
