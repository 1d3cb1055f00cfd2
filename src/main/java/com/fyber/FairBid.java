package com.fyber;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;

/**
 * The SDK's entry point: {@link #start(String, Activity)} starts it once per process.
 */
public final class FairBid {

    /**
     * The settings the SDK was started with; null before start.
     */
    public static volatile Settings config;

    private FairBid() {
    }

    public static final class Settings {
        public final String appId;

        /**
         * Package-private, so only FairBid builds settings.
         */
        Settings(@NonNull String appId) {
            this.appId = appId;
        }
    }

    public static boolean hasStarted() {
        // Reads the volatile field, so a start on another thread is seen here.
        return config != null;
    }

    /**
     * Starts the SDK for the app id from the app's current activity: tracks the app's activities, pauses the SDK
     * while the app is in the background and requests the mediation configuration, which starts the configured
     * networks' adapters. Later calls do nothing.
     */
    public static synchronized void start(@NonNull String appId, @NonNull Activity activity) {
        // start is synchronized, so two concurrent calls cannot both pass this check.
        if (hasStarted()) {
            Logger.debug("FairBid - already started with app id " + config.appId);
            return;
        }
        // Set first: the configuration request reads the app id from it on a background thread.
        config = new Settings(appId);
        MediationManager.start(config, new ContextReference(activity), new GlobalPauseSignal(activity.getApplication()));
        Logger.debug("FairBid - started with app id " + appId);
    }

    /**
     * Opens the test suite, the screens that show whether each configured network is integrated and fetch and
     * show its placements. The SDK must have been started.
     */
    public static void showTestSuite(@NonNull Activity activity) {
        if (!hasStarted()) {
            // Logs and returns instead of throwing, unlike the ad calls, which throw
            // IllegalStateException before start.
            Logger.error("FairBid - start the SDK before opening the test suite");
            return;
        }
        activity.startActivity(new Intent(activity, TestSuiteActivity.class));
    }
}
