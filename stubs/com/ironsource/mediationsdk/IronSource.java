/*
 * Stand-in for com.ironsource.mediationsdk.IronSource, demand-only mode: ads are loaded and shown per instance
 * id. An instance id the mediation configuration names loads and becomes ready; any other gets a no-fill error
 * (509). Showing a ready ad uses it up: opened, a click, the reward (rewarded videos only) and the closing.
 * Every listener call is posted to the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Inventory;

/**
 * Stands in for the IronSource demand-only calls without displaying anything: showing an ad only
 * posts its listener callbacks on the main looper. It stores the activity, app key, units,
 * mediation type and consent it is given but never reads them.
 */
public final class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO, INTERSTITIAL
    }

    private static final int NO_FILL = 509;
    /** How long an ad plays: its click, reward and closing come after this. */
    public static final long PLAY_MILLIS = 1000;

    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> availableRewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Set<AD_UNIT> initializedUnits = Collections.synchronizedSet(EnumSet.noneOf(AD_UNIT.class));
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);
    private static volatile String appKey;
    private static volatile String mediationType;
    private static volatile Boolean consent;

    private IronSource() {
    }

    public static void onResume(Activity resumed) {
        activity = new WeakReference<>(resumed);
    }

    public static void setMediationType(String type) {
        mediationType = type;
    }

    public static void initISDemandOnly(Activity host, String key, AD_UNIT... units) {
        activity = new WeakReference<>(host);
        appKey = key;
        Collections.addAll(initializedUnits, units);
    }

    public static void setConsent(boolean consentGiven) {
        consent = consentGiven;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return instanceId != null && readyInterstitials.contains(instanceId);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (Inventory.has("ironsource", instanceId)) {
                readyInterstitials.add(instanceId);
                if (l != null) {
                    l.onInterstitialAdReady(instanceId);
                }
            } else if (l != null) {
                l.onInterstitialAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (instanceId == null || !readyInterstitials.remove(instanceId)) {
            post(() -> {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (l != null) {
                    l.onInterstitialAdShowFailed(instanceId, noFill());
                }
            });
            return;
        }
        post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l != null) {
                l.onInterstitialAdOpened(instanceId);
            }
        });
        // Unlike the real SDK, which reports a click only when the user taps the ad, this stub
        // reports one for every shown interstitial, PLAY_MILLIS after it opens.
        play(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l != null) {
                l.onInterstitialAdClicked(instanceId);
            }
        });
        play(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l != null) {
                l.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return instanceId != null && availableRewardedVideos.contains(instanceId);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (Inventory.has("ironsource", instanceId)) {
                availableRewardedVideos.add(instanceId);
                if (l != null) {
                    l.onRewardedVideoAdLoadSuccess(instanceId);
                }
            } else if (l != null) {
                l.onRewardedVideoAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (instanceId == null || !availableRewardedVideos.remove(instanceId)) {
            post(() -> {
                ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
                if (l != null) {
                    l.onRewardedVideoAdShowFailed(instanceId, noFill());
                }
            });
            return;
        }
        post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l != null) {
                l.onRewardedVideoAdOpened(instanceId);
            }
        });
        play(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l != null) {
                l.onRewardedVideoAdClicked(instanceId);
            }
        });
        // The real SDK grants the reward only when the user watches the video through, but this
        // stub rewards every shown rewarded video. The reward comes after the click and before the
        // close, since all three are posted in that order with the same delay.
        play(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l != null) {
                l.onRewardedVideoAdRewarded(instanceId);
            }
        });
        play(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l != null) {
                l.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    private static IronSourceError noFill() {
        return new IronSourceError(NO_FILL, "No ads to show");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts an event that comes once the ad has played for PLAY_MILLIS. */
    private static void play(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, PLAY_MILLIS);
    }
}
