/*
 * Stand-in for com.vungle.warren.InitCallback: the listener of com.vungle.warren.Vungle.init.
 */
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
