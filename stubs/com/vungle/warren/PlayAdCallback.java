/*
 * Stand-in for com.vungle.warren.PlayAdCallback: the listener of com.vungle.warren.Vungle.playAd.
 */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
