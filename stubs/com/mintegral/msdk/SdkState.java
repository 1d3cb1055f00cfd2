/*
 * Stand-in internals shared by the stand-in classes under com.mintegral.msdk (not an API the adapter calls): the
 * state init leaves behind, the channel, consent, the buyer id, the load decision, the ad playing and the main-looper
 * post.
 */
package com.mintegral.msdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class SdkState {
    /** Made once per process; the buyer id changes with it. */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private static volatile String appId;
    private static volatile String appKey;
    private static volatile String channel;
    /** How long a shown ad plays before it is closed. */
    public static final long PLAY_MILLIS = 1000;
    private static volatile int consentStatus = -1;
    private static boolean playing;

    private SdkState() {
    }

    static void init(String appId, String appKey) {
        SdkState.appKey = appKey;
        SdkState.appId = appId;
    }

    static void setConsentStatus(int status) {
        consentStatus = status;
    }

    public static void setChannel(String channel) {
        SdkState.channel = channel;
    }

    public static boolean isInitialized() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    /** A hex SHA-256 of the app id and this process's id; null before init. */
    public static String buyerUid() {
        if (!isInitialized()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appId + ":" + SESSION_ID).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the load succeeds, else the failure message. A bid load needs a non-empty token; a plain load
     * needs a unit the inventory lists.
     */
    public static String loadFailure(String unitId, boolean bid, String token) {
        String code;
        if (!isInitialized()) {
            code = "EXCEPTION_APP_ID_EMPTY";
        } else if (TextUtils.isEmpty(unitId)) {
            code = "EXCEPTION_UNIT_ID_EMPTY";
        } else if (bid ? TextUtils.isEmpty(token) : !standin.Inventory.has("mintegral", unitId)) {
            code = "EXCEPTION_RETURN_EMPTY";
        } else {
            return null;
        }
        return "load failed, errorMsg is " + code;
    }

    /** False while another ad plays (the SDK plays one full-screen ad at a time); else the ad starts playing. */
    public static synchronized boolean startPlaying() {
        if (playing) {
            return false;
        }
        playing = true;
        return true;
    }

    public static synchronized void stopPlaying() {
        playing = false;
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Posts a callback that comes once the ad has played for PLAY_MILLIS. */
    public static void play(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, PLAY_MILLIS);
    }
}
