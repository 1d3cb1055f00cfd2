/*
 * Stand-in internals for the com.mintegral.msdk.interstitialvideo.out handlers: one unit's load and show, with
 * every callback posted to the main looper.
 */
package com.mintegral.msdk.interstitialvideo.out;

import com.mintegral.msdk.SdkState;

final class InterstitialVideoAd {
    private final String unitId;
    private volatile InterstitialVideoListener listener;
    private boolean ready;

    InterstitialVideoAd(String unitId) {
        this.unitId = unitId;
    }

    void setListener(InterstitialVideoListener listener) {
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

    /** Plays a loaded ad once (not while another plays): show, then, once it has played, click, completion, close. */
    synchronized void show() {
        if (!ready) {
            post(l -> l.onShowFail("no ad loaded for " + unitId));
            return;
        }
        if (!SdkState.startPlaying()) {
            post(l -> l.onShowFail("another ad is playing"));
            return;
        }
        ready = false;
        post(InterstitialVideoListener::onAdShow);
        play(l -> l.onVideoAdClicked(unitId));
        play(l -> l.onVideoComplete(unitId));
        SdkState.play(SdkState::stopPlaying);
        play(l -> l.onAdClose(true));
    }

    private interface Call {
        void on(InterstitialVideoListener listener);
    }

    private void post(final Call call) {
        SdkState.post(() -> call(call));
    }

    /** After the ad has played for SdkState.PLAY_MILLIS. */
    private void play(final Call call) {
        SdkState.play(() -> call(call));
    }

    private void call(final Call call) {
        InterstitialVideoListener l = listener;
        if (l != null) {
            call.on(l);
        }
    }
}
