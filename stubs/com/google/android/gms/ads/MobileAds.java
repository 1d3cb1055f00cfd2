/*
 * Stand-in for com.google.android.gms.ads.MobileAds: records the app id and hands out the one rewarded video ad
 * of the process. That ad loads for an ad unit the mediation configuration names (standin.Inventory, key
 * "admob") and fails with ERROR_CODE_NO_FILL otherwise; a loaded ad shows once as a fully watched, rewarded
 * view: it opens and starts at once and completes, rewards and closes after PLAY_MILLIS. Every callback is posted to
 * the main Looper and goes to the listener set at that time.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import standin.Inventory;

public final class MobileAds {
    /** How long a stand-in ad plays. */
    public static final long PLAY_MILLIS = 1000;

    private static volatile String appId;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    /**
     * Only the id is stored and the context is ignored; the Google Mobile Ads initialize also
     * starts the SDK.
     */
    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new SharedRewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    private static final class SharedRewardedVideoAd implements RewardedVideoAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile RewardedVideoAdListener listener;
        private volatile boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener adListener) {
            listener = adListener;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            if (adUnitId == null || request == null) {
                post(l -> l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST));
            } else if (Inventory.has("admob", adUnitId)) {
                loaded = true;
                post(RewardedVideoAdListener::onRewardedVideoAdLoaded);
            } else {
                post(l -> l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
            }
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            post(RewardedVideoAdListener::onRewardedVideoAdOpened);
            post(RewardedVideoAdListener::onRewardedVideoStarted);
            post(RewardedVideoAdListener::onRewardedVideoCompleted, PLAY_MILLIS);
            post(l -> l.onRewarded(new RewardItem("reward", 1)), PLAY_MILLIS);
            post(RewardedVideoAdListener::onRewardedVideoAdClosed, PLAY_MILLIS);
        }

        private void post(java.util.function.Consumer<RewardedVideoAdListener> callback) {
            post(callback, 0);
        }

        private void post(java.util.function.Consumer<RewardedVideoAdListener> callback, long delayMillis) {
            handler.postDelayed(() -> {
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    callback.accept(current);
                }
            }, delayMillis);
        }
    }
}
