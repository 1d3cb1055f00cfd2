/*
 * Stand-in for com.vungle.warren.LoadAdCallback: the listener of com.vungle.warren.Vungle.loadAd.
 */
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
