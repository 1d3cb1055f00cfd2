/*
 * Stand-in for com.chartboost.sdk.Chartboost: one session per process, started with an app id and signature
 * from a host activity. Caching a location fills it when the mediation configuration names that location,
 * else fails with NO_AD_FOUND. Showing a cached location plays it once: display, a click, the completion
 * (rewarded videos only) and the dismissal. Every delegate call is posted to the main thread, so none
 * arrives before the call that caused it returns.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Inventory;

/**
 * No ad is drawn and no network is used: the two cached-location sets and visibleImpression alone
 * decide each outcome, and an impression's later events are timed by PLAY_MILLIS rather than by
 * the user.
 */
public final class Chartboost {
    public enum CBMediation {
        CBMediationHeyZap
    }

    public enum CBFramework {
        CBFrameworkUnity, CBFrameworkCordova, CBFrameworkAir
    }

    public enum CBPIDataUseConsent {
        UNKNOWN, NO_BEHAVIORAL, YES_BEHAVIORAL
    }

    private static final String VERSION = "7.5.0";
    /** How long an ad plays: its click, completion and dismissal come after this. */
    public static final long PLAY_MILLIS = 1000;
    /** Reward granted per completed rewarded video. */
    private static final int REWARD = 1;

    private static final Set<String> cachedInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> cachedRewardedVideos = ConcurrentHashMap.newKeySet();
    private static volatile WeakReference<Activity> hostActivity = new WeakReference<>(null);
    private static volatile ChartboostDelegate delegate;
    private static volatile boolean sessionStarted;
    /** The impression on screen, or null. */
    private static volatile Object visibleImpression;
    private static volatile String appId;
    private static volatile String appSignature;
    private static volatile CBMediation mediation;
    private static volatile String mediationVersion;
    private static volatile CBFramework framework;
    private static volatile String frameworkVersion;
    private static volatile CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    private static volatile CBPIDataUseConsent dataUseConsent = CBPIDataUseConsent.UNKNOWN;

    private Chartboost() {
    }

    public static String getSDKVersion() {
        return VERSION;
    }

    /** Starts the session; the delegate hears didInitialize once it is up. Empty credentials start nothing. */
    public static void startWithAppId(Activity activity, String id, String signature) {
        hostActivity = new WeakReference<>(activity);
        appId = id;
        appSignature = signature;
        // Credentials are only checked for being non-empty; no server validates them as in the
        // real SDK.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(signature)) {
            return;
        }
        sessionStarted = true;
        post(() -> {
            ChartboostDelegate d = delegate;
            if (d != null) {
                d.didInitialize();
            }
        });
    }

    public static void setMediation(CBMediation library, String libraryVersion) {
        mediation = library;
        mediationVersion = libraryVersion;
    }

    public static void setFramework(CBFramework frameworkType, String version) {
        framework = frameworkType;
        frameworkVersion = version;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
        hostActivity = new WeakReference<>(activity);
    }

    public static void onStart(Activity activity) {
        hostActivity = new WeakReference<>(activity);
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        // The level is stored but nothing here logs, so, unlike the real SDK, it changes no
        // output.
        loggingLevel = level;
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        // Consent is stored but never read here, while the real SDK applies it to its data use.
        dataUseConsent = consent;
    }

    public static void cacheInterstitial(String location) {
        cache(location, false);
    }

    public static void cacheRewardedVideo(String location) {
        cache(location, true);
    }

    public static boolean hasInterstitial(String location) {
        return location != null && cachedInterstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return location != null && cachedRewardedVideos.contains(location);
    }

    public static void showInterstitial(String location) {
        show(location, false);
    }

    public static void showRewardedVideo(String location) {
        show(location, true);
    }

    private static void cache(String location, boolean rewarded) {
        post(() -> {
            ChartboostDelegate d = delegate;
            CBImpressionError error = null;
            if (!sessionStarted) {
                error = CBImpressionError.SESSION_NOT_STARTED;
            } else if (TextUtils.isEmpty(location)) {
                error = CBImpressionError.INVALID_LOCATION;
            } else if (!rewarded && d != null && !d.shouldRequestInterstitial(location)) {
                error = CBImpressionError.USER_CANCELLATION;
            } else if (!Inventory.has("chartboost", location)) {
                error = CBImpressionError.NO_AD_FOUND;
            }
            if (error == null) {
                (rewarded ? cachedRewardedVideos : cachedInterstitials).add(location);
            }
            if (d == null) {
                return;
            }
            if (error != null) {
                failToLoad(d, location, rewarded, error);
            } else if (rewarded) {
                d.didCacheRewardedVideo(location);
            } else {
                d.didCacheInterstitial(location);
            }
        });
    }

    private static void show(String location, boolean rewarded) {
        final CBImpressionError error;
        final Object impression = new Object();
        synchronized (Chartboost.class) {
            if (!sessionStarted) {
                error = CBImpressionError.SESSION_NOT_STARTED;
            } else if (hostActivity.get() == null) {
                error = CBImpressionError.NO_HOST_ACTIVITY;
            } else if (visibleImpression != null) {
                error = CBImpressionError.IMPRESSION_ALREADY_VISIBLE;
            } else if (location == null || !(rewarded ? cachedRewardedVideos : cachedInterstitials).remove(location)) {
                // A cached ad is used up by showing it.
                error = CBImpressionError.NO_AD_FOUND;
            } else {
                error = null;
                visibleImpression = impression;
            }
        }
        if (error != null) {
            post(() -> {
                ChartboostDelegate d = delegate;
                if (d != null) {
                    failToLoad(d, location, rewarded, error);
                }
            });
            return;
        }
        post(() -> {
            ChartboostDelegate d = delegate;
            if (d != null && !(rewarded ? d.shouldDisplayRewardedVideo(location) : d.shouldDisplayInterstitial(location))) {
                endImpression(impression);
                failToLoad(d, location, rewarded, CBImpressionError.USER_CANCELLATION);
            } else if (d != null && visibleImpression == impression) {
                if (rewarded) {
                    d.didDisplayRewardedVideo(location);
                } else {
                    d.didDisplayInterstitial(location);
                }
            }
        });
        // A click is reported for every shown ad, with no tap, unlike the real SDK.
        play(() -> {
            ChartboostDelegate d = delegate;
            if (d != null && visibleImpression == impression) {
                if (rewarded) {
                    d.didClickRewardedVideo(location);
                } else {
                    d.didClickInterstitial(location);
                }
            }
        });
        if (rewarded) {
            play(() -> {
                ChartboostDelegate d = delegate;
                if (d != null && visibleImpression == impression) {
                    // The amount is always the fixed REWARD, whereas the real SDK passes the
                    // reward configured for the app on its service.
                    d.didCompleteRewardedVideo(location, REWARD);
                }
            });
        }
        play(() -> {
            ChartboostDelegate d = delegate;
            if (endImpression(impression) && d != null) {
                if (rewarded) {
                    d.didDismissRewardedVideo(location);
                } else {
                    d.didDismissInterstitial(location);
                }
            }
        });
    }

    private static synchronized boolean endImpression(Object impression) {
        if (visibleImpression != impression) {
            return false;
        }
        visibleImpression = null;
        return true;
    }

    private static void failToLoad(ChartboostDelegate d, String location, boolean rewarded, CBImpressionError error) {
        if (rewarded) {
            d.didFailToLoadRewardedVideo(location, error);
        } else {
            d.didFailToLoadInterstitial(location, error);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts an event that comes once the ad has played for PLAY_MILLIS. */
    private static void play(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, PLAY_MILLIS);
    }
}
