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

    /**
     * Plays a loaded ad once (not while another plays): show, then, once it has played, click, completion and a
     * close that grants the reward.
     */
    synchronized void show(final String rewardName) {
        if (!ready) {
            post(l -> l.onShowFail("no ad loaded for " + unitId));
            return;
        }
        if (!SdkState.startPlaying()) {
            post(l -> l.onShowFail("another ad is playing"));
            return;
        }
        ready = false;
        post(RewardVideoListener::onAdShow);
        play(l -> l.onVideoAdClicked(unitId));
        play(l -> l.onVideoComplete(unitId));
        SdkState.play(SdkState::stopPlaying);
        play(l -> l.onAdClose(true, rewardName, REWARD_AMOUNT));
    }

    private interface Call {
        void on(RewardVideoListener listener);
    }

    private void post(final Call call) {
        SdkState.post(() -> call(call));
    }

    /** After the ad has played for SdkState.PLAY_MILLIS. */
    private void play(final Call call) {
        SdkState.play(() -> call(call));
    }

    private void call(final Call call) {
        RewardVideoListener l = listener;
        if (l != null) {
            call.on(l);
        }
    }
}
