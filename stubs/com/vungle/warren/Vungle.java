/*
 * Stand-in for com.vungle.warren.Vungle: the static entry point. init starts the stand-in network for an app id;
 * loadAd fills a placement only when the mediation configuration names it (standin.Inventory, key "vungle");
 * playAd plays a loaded placement once, as a completed view with a click: the ad starts at once and ends after
 * PLAY_MILLIS. Every callback is posted to the main Looper.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Inventory;

public final class Vungle {
    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    /** How long a stand-in ad plays. */
    public static final long PLAY_MILLIS = 1000;

    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static volatile String appId;
    private static volatile Consent consent;
    private static volatile String consentMessageVersion;

    private Vungle() {
    }

    public static void init(final String id, Context context, final InitCallback callback) {
        if (TextUtils.isEmpty(id) || context == null) {
            post(() -> callback.onError(new IllegalArgumentException("App id and context are required")));
            return;
        }
        appId = id;
        post(callback::onSuccess);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        if (appId == null) {
            post(() -> callback.onError(placementId, new IllegalStateException("Not initialized")));
        } else if (Inventory.has("vungle", placementId)) {
            LOADED.add(placementId);
            post(() -> callback.onAdLoad(placementId));
        } else {
            post(() -> callback.onError(placementId, new Exception("No fill for placement " + placementId)));
        }
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (!LOADED.remove(placementId)) {
            post(() -> callback.onError(placementId, new IllegalStateException("Placement not loaded: " + placementId)));
            return;
        }
        post(() -> callback.onAdStart(placementId));
        // Every play here ends as completed and clicked, whereas Vungle reports what the user
        // actually did.
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onAdEnd(placementId, true, true), PLAY_MILLIS);
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
