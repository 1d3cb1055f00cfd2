/*
 * Stand-in for com.unity3d.ads.UnityAds: one game per process. initialize makes every placement that the
 * mediation configuration names READY and announces each state change to the listener. A READY placement
 * can be shown: start, a click and a completed finish. Showing any other placement finishes with ERROR.
 * Every listener call is posted to the main thread.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Inventory;

/**
 * Imitates Unity Ads without a server or an ad activity: the activity arguments and the test flag
 * are ignored, whereas the real SDK shows its ads in its own activity and serves test ads in test
 * mode.
 */
public final class UnityAds {
    public enum PlacementState {
        READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL
    }

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED, INVALID_ARGUMENT, SHOW_ERROR
    }

    private static final String VERSION = "3.4.2";
    /** How long an ad plays: its click and finish come after this. */
    public static final long PLAY_MILLIS = 1000;

    private static final Map<String, PlacementState> states = new ConcurrentHashMap<>();
    private static volatile IUnityAdsExtendedListener listener;
    private static volatile String gameId;
    private static volatile boolean testMode;
    private static volatile boolean debugMode;

    private UnityAds() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Only stores the flag, which nothing here reads; the real SDK switches on debug logging.
     */
    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static synchronized void initialize(Activity activity, String game, IUnityAdsExtendedListener adsListener,
                                               boolean test) {
        listener = adsListener;
        if (gameId != null) {
            return;
        }
        if (TextUtils.isEmpty(game)) {
            post(() -> {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "No game id");
                }
            });
            return;
        }
        gameId = game;
        testMode = test;
        // Placements come from the inventory and turn READY in one posted step, with no ad
        // download as in the real SDK.
        for (String placementId : Inventory.ids("unityads")) {
            states.put(placementId, PlacementState.WAITING);
            post(() -> {
                states.put(placementId, PlacementState.READY);
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.READY);
                    l.onUnityAdsReady(placementId);
                }
            });
        }
    }

    public static boolean isReady(String placementId) {
        return placementId != null && states.get(placementId) == PlacementState.READY;
    }

    public static void show(Activity activity, String placementId) {
        if (gameId == null) {
            post(() -> {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Not initialized");
                }
            });
            return;
        }
        if (!isReady(placementId)) {
            post(() -> {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    l.onUnityAdsFinish(placementId, FinishState.ERROR);
                }
            });
            return;
        }
        post(() -> {
            IUnityAdsExtendedListener l = listener;
            if (l != null) {
                l.onUnityAdsStart(placementId);
            }
        });
        play(() -> {
            IUnityAdsExtendedListener l = listener;
            if (l != null) {
                l.onUnityAdsClick(placementId);
            }
        });
        play(() -> {
            IUnityAdsExtendedListener l = listener;
            if (l != null) {
                l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts an event that comes once the ad has played for PLAY_MILLIS. */
    private static void play(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, PLAY_MILLIS);
    }
}
