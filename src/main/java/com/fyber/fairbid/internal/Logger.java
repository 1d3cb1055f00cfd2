package com.fyber.fairbid.internal;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under one tag; automation lines go under a tag of their own.
 */
public final class Logger {

    private static final String TAG = "FairBid";
    private static final String AUTOMATION_TAG = "FairBidAutomation";

    private Logger() {
    }

    /**
     * True when the SDK's tag is loggable at the verbose level, which also turns on the networks' own logging.
     */
    public static boolean isEnabled() {
        // The tag is loggable at INFO and above by default, so this is false unless the level is
        // raised, e.g. with setprop log.tag.FairBid VERBOSE. The other methods log regardless.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void automation(String message) {
        Log.i(AUTOMATION_TAG, message);
    }
}
