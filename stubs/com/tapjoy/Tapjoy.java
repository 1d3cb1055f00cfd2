/*
 * Stand-in for com.tapjoy.Tapjoy, written from the mediation adapter that calls it: connect with an SDK key,
 * placements, the global video listener, consent, and a user token derived from the SDK key and a per-process id.
 * Every callback is posted to the main looper.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.UUID;

public final class Tapjoy {
    /** How long shown content plays before it is dismissed. */
    public static final long PLAY_MILLIS = 1000;
    private static final String TAG = "TapjoyStandIn";
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private static volatile String sdkKey;
    private static volatile boolean connected;
    private static volatile boolean debug;
    private static volatile String userConsent;
    private static volatile Activity activity;
    private static volatile TJVideoListener videoListener;

    private Tapjoy() {
    }

    /** Connects when a context and an SDK key are given; the outcome reaches the listener later. */
    public static boolean connect(Context context, String key, Hashtable<String, ?> flags,
                                  final TJConnectListener listener) {
        if (flags != null && "true".equals(String.valueOf(flags.get("TJC_OPTION_ENABLE_LOGGING")))) {
            debug = true;
        }
        final boolean ok = context != null && !TextUtils.isEmpty(key);
        if (ok) {
            sdkKey = key;
            connected = true;
        }
        log("connect " + (ok ? "succeeded" : "failed"));
        if (listener != null) {
            post(() -> {
                if (ok) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            });
        }
        return ok;
    }

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
        log("user consent " + consent);
    }

    /**
     * The activity is kept but never read in this stub, whereas the real SDK shows content in it.
     */
    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    /** A hex SHA-256 of the SDK key and this process's id; null before connect. */
    public static String getUserToken() {
        if (!connected) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((sdkKey + ":" + SESSION_ID).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersion() {
        return "12.4.2";
    }

    static TJVideoListener videoListener() {
        return videoListener;
    }

    static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Posts a callback that comes once the content has played for PLAY_MILLIS. */
    static void play(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, PLAY_MILLIS);
    }
}
