/*
 * Bridges the mediation layer to the Vungle SDK for interstitial and rewarded ads. onInit checks
 * the SDK build and the configured app ID. onStart initializes Vungle asynchronously and completes
 * the adapterStarted future from its callback. performNetworkFetch creates one VungleCachedAd per
 * request, which serves as both the load callback and the displayable ad. The AdConfig built on a
 * successful start is shared by every later playAd call, and consent given before start is held in
 * a field and replayed once start succeeds.
 */
package com.fyber.fairbid.sdk.adapters;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class VungleAdapter extends NetworkAdapter {

    private static final EnumSet<Constants.AdType> SUPPORTED_AD_TYPES = EnumSet.of(Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED);
    private static final List<String> REQUIRED_PERMISSIONS =
            Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    private static final List<String> ACTIVITIES = Collections.singletonList("com.vungle.warren.ui.VungleActivity");

    /**
     * Read reflectively from Vungle's BuildConfig, passing "0" as the fallback value, and reported
     * unchanged by getMarketingVersion.
     */
    private static String SDK_VERSION = Utils.getStaticFieldValue("com.vungle.warren.BuildConfig", "VERSION_NAME", "0");
    private String appId;
    /**
     * Created only in the init success callback, so it stays null until Vungle has started; show
     * passes it to every playAd call.
     */
    private AdConfig adConfig;
    // GDPR consent kept until the SDK has started; -1 means not set
    private int gdprConsent = -1;

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_vungle;
    }

    @Override
    public String getMarketingVersion() {
        return SDK_VERSION;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return SUPPORTED_AD_TYPES;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return SUPPORTED_AD_TYPES;
    }

    @Override
    public List<String> getPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public List<String> getActivities() {
        return ACTIVITIES;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as present when the "app_id" configuration entry is not empty; onInit
        // checks the same key and throws instead.
        return !isConfigEmpty("app_id");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public Network getNetwork() {
        return Network.VUNGLE;
    }

    @Override
    public boolean isOnBoard() {
        // Presence of the Vungle entry class on the classpath is taken as the SDK being
        // integrated.
        return Utils.classExists("com.vungle.warren.Vungle");
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Start completes only when the Vungle init callback settles adapterStarted, not when
        // onStart returns.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws ConfigurationError {
        final String tag = "VungleAdapter";
        try {
            // A missing VERSION_CODE field yields the "0" fallback, which parses to 0 and is
            // rejected as too low; a non-numeric value lands in the catch block instead. Either
            // way init fails with a ConfigurationError before the app ID is read.
            final int VUNGLE_VERSION_CODE = Integer.parseInt(
                    Utils.getStaticFieldValue("com.vungle.warren.BuildConfig", "VERSION_CODE", "0"));
            if (VUNGLE_VERSION_CODE < 60324) {
                Log.e("FairBid", "Vungle 4.x and 5.x not supported, please update to Vungle 6.3.24+");
                throw new ConfigurationError("Vungle version too low!");
            }
        } catch (NumberFormatException e) {
            Logger.debug(String.format("%s checkVersionCode error: + %s", tag, e.getLocalizedMessage()));
            throw new ConfigurationError("Vungle version isn't exists!");
        }
        // Stored for onStart, which hands it to Vungle.init.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("Vungle App ID not present.");
        }

        //Enable vungle debug
        if (Logger.isEnabled()) {
            // Raises the Vungle log tags to verbose through system properties, only while this
            // SDK's own logger is enabled.
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }
    }

    @Override
    protected void onStart() {
        final String tag = "VungleAdapter";
        Vungle.init(appId, getContextReference().getApp().getApplicationContext(), new InitCallback() {
            @Override
            public final void onSuccess() {
                Logger.debug(String.format("%s onSuccess:", tag));
                // Playback settings are built only after a successful init: sound on, auto-rotate
                // allowed.
                adConfig = new AdConfig();
                adConfig.setMuted(false);
                adConfig.setAutoRotate(true);
                // The start future is completed before consent is replayed; if consent was never
                // given, the stored -1 matches no switch case, so nothing is sent to Vungle.
                adapterStarted.set(true);
                setGdprConsent(gdprConsent);
            }

            @Override
            public final void onError(Throwable cause) {
                Logger.error("Vungle failed to start: ", cause);
                // A failed init fails the start future with the SDK's cause and leaves adConfig
                // null.
                adapterStarted.setException(cause);
            }

            // Auto-cache notifications are ignored; fetch results come only from the loadAd
            // callbacks on VungleCachedAd.
            @Override
            public final void onAutoCacheAdAvailable(String placementId) {

            }
        });
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        final Constants.AdType adType = fetchOptions.getAdType();
        final String placementId = fetchOptions.getCustomPlacementId();

        // An empty custom placement ID fails the future at once with an exception, without calling
        // Vungle; SDK load errors are reported differently, as a failure result.
        if (TextUtils.isEmpty(placementId)) {
            future.setException(new Exception("Empty placement id"));
            return future;
        }

        Logger.debug(String.format("%s performNetworkFetch - placemntId : %s", "VungleAdapter", placementId));

        final boolean isRewarded = adType == Constants.AdType.REWARDED;
        // The ad object is its own LoadAdCallback, so the future returned below is resolved by
        // onAdLoad or onError on this object; a fresh AdDisplay per fetch carries the events of
        // one showing.
        final VungleCachedAd ad = new VungleCachedAd(placementId, AdDisplay.newBuilder().build(), isRewarded);

        Vungle.loadAd(ad.placementId, ad);

        return ad.future;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));

        // Before start the value is only stored for onSuccess to replay. Once started, 0 maps to
        // opted out and 1 to opted in, both sent with the string "1.0.0"; any other value, -1
        // included, is ignored.
        if (isInitialized()) {
            switch (gdprConsent) {
                case 0:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("Vungle does not support setting the GDPR consent before starting. " +
                    "Keeping it for after start...");
            this.gdprConsent = gdprConsent;
        }
    }

    /**
     * One fetched ad: it receives load results for its placement, resolves its own future, and on
     * show forwards playback events to its AdDisplay through playAdCallback.
     */
    private final class VungleCachedAd implements CachedAd, LoadAdCallback {
        final String placementId;
        private final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        private AdDisplay display;
        private boolean rewarded;

        VungleCachedAd(String placementId, AdDisplay display, boolean rewarded) {
            this.placementId = placementId;
            this.display = display;
            this.rewarded = rewarded;
        }

        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public final AdDisplay show(MediationRequest request, MediationResult mediationResult,
                                    DisplayOptions displayOptions) {
            Logger.debug(String.format("%s show", "VungleAdapter"));

            // Playback is asynchronous: the display is returned at once and its streams are fed
            // later by playAdCallback, using the adapter's shared adConfig.
            Vungle.playAd(placementId, adConfig, playAdCallback);
            return display;
        }

        @Override
        public final void onAdLoad(String placementId) {
            Logger.debug(String.format("%s onAdLoad", "VungleAdapter"));

            // A successful load resolves the fetch with this object as the displayable ad.
            future.set(new DisplayableFetchResult(this));
        }

        @Override
        public final void onError(String placementId, Throwable throwable) {
            Logger.debug(String.format("%s onError: %s", "VungleAdapter", throwable.getLocalizedMessage()));

            // Load errors resolve the future normally with a NO_FILL failure carrying the SDK
            // message, rather than failing it exceptionally.
            future.set(
                    new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, throwable.getLocalizedMessage())));
        }

        PlayAdCallback playAdCallback = new PlayAdCallback() {

            @Override
            public final void onAdStart(String placementRefId) {
                Logger.debug(String.format("%s onAdStart", "VungleAdapter"));

                // The start of playback is what reports a successful display.
                display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }

            @Override
            public final void onAdEnd(String placementRefId, boolean completed, boolean isCTAClicked) {
                Logger.debug(String.format("%s onAdEnd", "VungleAdapter"));

                // A click is reported only if the call-to-action was clicked. The reward is set
                // only for rewarded ads and equals the completed flag, so completed=false on a
                // rewarded ad sets it to false. Close is signalled last in every case.
                if (isCTAClicked) {
                    display.clickEventStream.sendEvent(true);
                }

                if (rewarded) {
                    display.rewardListener.set(completed);
                }

                display.closeListener.set(true);
            }

            @Override
            public final void onError(String placementRefId, Throwable throwable) {
                Logger.debug(String.format("%s onError: %s", "VungleAdapter", throwable.getLocalizedMessage()));

                // Playback errors become an INTERNAL_ERROR result on the same stream that carries
                // SUCCESS; no close event is sent here.
                DisplayResult result = new DisplayResult(new DisplayResult.ErrorInfo(DisplayResult.ErrorType.INTERNAL_ERROR,
                        throwable.getLocalizedMessage(), null));
                display.displayEventStream.sendEvent(result);
            }
        };
    }
}
