/*
 * Stand-in internals for the com.mintegral.msdk.out rewarded handlers: one unit's load and show, with every
 * callback posted to the main looper.
 */
package com.mintegral.msdk.out;

import com.mintegral.msdk.SdkState;

final class RewardVideoAd {
    private static final float REWARD_AMOUNT = 1f;

    private final String unitId;
    private volatile RewardVideoListener listener;
    private boolean ready;

    RewardVideoAd(String unitId) {
        this.unitId = unitId;
    }

    void setListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    synchronized void load(boolean bid, String token) {
        final String failure = SdkState.loadFailure(unitId, bid, token);
        ready = failure == null;
        if (ready) {
            post(l -> l.onLoadSuccess(unitId));
            post(l -> l.onVideoLoadSuccess(unitId));
        } else {
            post(l -> l.onVideoLoadFail(failure));
        }
    }

    synchronized boolean isReady() {
        return ready;
    }

    /** Plays a loaded ad once: show, click, completion, then a close that grants the reward. */
    synchronized void show(final String rewardName) {
        if (!ready) {
            post(l -> l.onShowFail("no ad loaded for " + unitId));
            return;
        }
        ready = false;
        post(RewardVideoListener::onAdShow);
        post(l -> l.onVideoAdClicked(unitId));
        post(l -> l.onVideoComplete(unitId));
        post(l -> l.onAdClose(true, rewardName, REWARD_AMOUNT));
    }

    private interface Call {
        void on(RewardVideoListener listener);
    }

    private void post(final Call call) {
        SdkState.post(() -> {
            RewardVideoListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
