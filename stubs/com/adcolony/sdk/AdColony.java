/*
 * Stand-in for com.adcolony.sdk.AdColony, written from the mediation adapter that calls it. It keeps the app id
 * and options given at configure time, fills a zone only when the stand-in inventory lists it, and posts every
 * callback to the main looper.
 */
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class AdColony {
    /** How long a shown ad plays before it is closed. */
    public static final long PLAY_MILLIS = 1000;

    private static volatile AdColonyAppOptions appOptions;
    private static volatile String appId;
    private static volatile AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    /**
     * The zone ids are ignored in this stub, and requests never check them, while the real
     * AdColony sets up the zones it is given.
     */
    public static boolean configure(Application application, AdColonyAppOptions options, String appId,
                                    String... zoneIds) {
        if (application == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        AdColony.appOptions = options != null ? options : new AdColonyAppOptions();
        AdColony.appId = appId;
        return true;
    }

    /**
     * Refused (false, no callback) before configure. Otherwise the zone is filled when the inventory lists it,
     * and reported as not filled when it does not.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (appId == null || listener == null) {
            return false;
        }
        if (standin.Inventory.has("adcolony", zoneId)) {
            final AdColonyInterstitial interstitial = new AdColonyInterstitial(zoneId, listener);
            post(() -> listener.onRequestFilled(interstitial));
        } else {
            final AdColonyZone zone = new AdColonyZone(zoneId);
            post(() -> listener.onRequestNotFilled(zone));
        }
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean removeRewardListener() {
        rewardListener = null;
        return true;
    }

    public static String getSDKVersion() {
        return "4.1.4";
    }

    public static AdColonyAppOptions getAppOptions() {
        return appId == null ? null : appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        if (appId == null || options == null) {
            return false;
        }
        appOptions = options;
        return true;
    }

    static AdColonyRewardListener rewardListener() {
        return rewardListener;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Posts a callback that comes once the ad has played for PLAY_MILLIS. */
    static void play(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, PLAY_MILLIS);
    }
}
