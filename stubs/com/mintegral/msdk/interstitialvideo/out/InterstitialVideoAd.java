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

    /** Plays a loaded ad once: show, click, completion, close. */
    synchronized void show() {
        if (!ready) {
            post(l -> l.onShowFail("no ad loaded for " + unitId));
            return;
        }
        ready = false;
        post(InterstitialVideoListener::onAdShow);
        post(l -> l.onVideoAdClicked(unitId));
        post(l -> l.onVideoComplete(unitId));
        post(l -> l.onAdClose(true));
    }

    private interface Call {
        void on(InterstitialVideoListener listener);
    }

    private void post(final Call call) {
        SdkState.post(() -> {
            InterstitialVideoListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
