/*
 * Connects the AdColony SDK to the mediation layer for interstitial and rewarded ads. onInit reads
 * the app ID and narrows the configured ad types to those with zones. onStart configures AdColony
 * with app options, user metadata and the zone IDs of both ad types. Each performNetworkFetch
 * builds one AdColonyCachedAd that listens for the load and completes the returned future, then
 * serves as the cached ad whose show() displays the interstitial and passes display, click, close
 * and reward events through an AdDisplay. Programmatic (PMN) ads are also reported through
 * PmnEventReporter at each stage.
 */
package com.fyber.fairbid.sdk.adapters;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.NetworkSets;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.pmn.PmnEventReporter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PmnAd;
import com.fyber.fairbid.user.UserInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdColonyAdapter extends PMNNetworkAdapter {
    /**
     * Shared by all adapter instances. It stays null until setGdprConsent first runs with non-null
     * AdColony app options, and is then fixed for the process by one reflection check.
     */
    private static AtomicBoolean gdprSupported;

    private String appId;

    /**
     * Held while a cached ad is created and its interstitial request is issued in
     * performNetworkFetch.
     */
    private Object lock = new Object();

    /**
     * Starts with both types; onInit removes a type that has no zones.
     * getConfiguredAdTypeCapabilities returns this same set, not a copy.
     */
    private final EnumSet<AdType> configuredAdTypes =
            EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED);

    /**
     * One instance per fetch, acting first as AdColony's load listener and then as the cached ad
     * handed back in the fetch result. The adapter is held weakly; if it is gone, the fill
     * callbacks leave the future unset and show() does nothing.
     */
    private static final class AdColonyCachedAd extends AdColonyInterstitialListener
            implements AdColonyRewardListener, CachedAd {
        private final WeakReference<AdColonyAdapter> adapterRef;
        private final SettableFuture<DisplayableFetchResult> future;
        private final boolean rewarded;

        private CachedAd.ExpiryListener expiryListener;
        private AdColonyInterstitial interstitial;
        private AdDisplay adDisplay;
        boolean expired = false;

        /**
         * Non-null only for a PMN fill; it gates every PmnEventReporter call and makes
         * shouldRefetchOnExpire return false.
         */
        PmnAd pmnAd;

        private AdColonyCachedAd(AdColonyAdapter adapter, final SettableFuture<DisplayableFetchResult> future, boolean rewarded, final PmnAd pmnAd) {
            adapterRef = new WeakReference<>(adapter);
            this.future = future;
            this.rewarded = rewarded;
            this.pmnAd = pmnAd;
        }

        @Override
        public final void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
            this.expiryListener = expiryListener;
        }

        @Override
        public final AdDisplay show(
                MediationRequest mediationRequest,
                MediationResult initiationMediationResult,
                DisplayOptions displayOptions
        ) {

            // Reported before the adapter check, so a show request is recorded even when nothing
            // can be shown.
            if (pmnAd != null) {
                PmnEventReporter.reportShowRequested(pmnAd);
            }

            // When the adapter has been collected, the method returns whatever adDisplay already
            // holds, which is null on a first call.
            final AdColonyAdapter adapter = adapterRef.get();

            boolean adColonyIsShowing = false;

            if (adapter != null) {
                if (rewarded) {
                    // The reward listener is global to AdColony, so it is set only when a rewarded
                    // ad is shown. It is removed again in onReward, or at once if the ad does not
                    // show.
                    AdColony.setRewardListener(this);
                }

                Logger.debug("AdColonyAdapter: showing interstitial");

                // A fresh AdDisplay per call; onOpened, onClicked, onClosed and onReward send to
                // the most recent one.
                adDisplay = AdDisplay.newBuilder().build();

                // interstitial is set only in onRequestFilled, so a show before a fill counts as
                // not showing.
                if (interstitial != null) {
                    adColonyIsShowing = interstitial.show();
                }
                // A failed show ends at once with NOT_READY; a successful one sends SUCCESS later
                // from onOpened.
                if (!adColonyIsShowing) {
                    if (rewarded) {
                        AdColony.removeRewardListener();
                    }
                    adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }

                // The PMN failure reason tells a missing interstitial apart from AdColony refusing
                // to show it.
                if (pmnAd != null) {
                    if (interstitial == null) {
                        PmnEventReporter.reportShowFailed(
                                pmnAd,
                                "Null adcolony object"
                        );
                    } else if (!adColonyIsShowing) {
                        PmnEventReporter.reportShowFailed(pmnAd, "failed result from adcolony adapter");
                    } else {
                        adapter.checkForActivityInstance(pmnAd);
                    }
                }
            }
            return adDisplay;
        }

        @Override
        public final void onClicked(AdColonyInterstitial ad) {
            super.onClicked(ad);
            if (adDisplay != null) {
                adDisplay.clickEventStream.sendEvent(Boolean.TRUE);
            }
        }

        @Override
        public final void onClosed(AdColonyInterstitial ad) {
            super.onClosed(ad);
            if (adDisplay != null) {
                adDisplay.closeListener.set(true);
            }
        }

        /**
         * Expiry is passed to the listener with true; whether the ad is fetched again is decided
         * by shouldRefetchOnExpire.
         */
        @Override
        public final void onExpiring(AdColonyInterstitial ad) {
            super.onExpiring(ad);
            expired = true;
            if (expiryListener != null) {
                expiryListener.onExpired(true);
            }
        }

        @Override
        public final void onOpened(AdColonyInterstitial ad) {
            super.onOpened(ad);
            if (adDisplay != null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }

            if (pmnAd != null) {
                PmnEventReporter.reportShowSucceeded(pmnAd);
            }
        }

        /**
         * Unlike the other callbacks, the superclass is not called here.
         */
        @Override
        public final void onRequestFilled(AdColonyInterstitial ad) {
            Logger.debug("AdColonyAdapter: onRequestFilled called. PMN = " + pmnAd);

            final AdColonyAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // The result wraps this listener object itself, so assigning interstitial right
                // after still makes it visible to a later show().
                final DisplayableFetchResult fetchResult =
                        createFetchResult(this, null);
                this.interstitial = ad;
                future.set(fetchResult);

                if (pmnAd != null) {
                    PmnEventReporter.reportAdLoadSuccess(pmnAd);
                }
            }
        }

        /**
         * A no-fill completes the future with a NO_FILL failure instead of a cached ad.
         */
        @Override
        public final void onRequestNotFilled(AdColonyZone zone) {
            Logger.debug("AdColonyAdapter: onRequestNotFilled called. PMN = " + pmnAd);

            super.onRequestNotFilled(zone);
            final AdColonyAdapter adapter = adapterRef.get();
            if (adapter != null) {
                final DisplayableFetchResult fetchResult =
                        createFetchResult(null, new FetchFailure(RequestFailure.NO_FILL, "NO_FILL"));
                future.set(fetchResult);
                if (pmnAd != null) {
                    PmnEventReporter.reportAdLoadFailed(pmnAd, pmnAd.instanceId, "noFill");
                }
            }
        }

        /**
         * The reward outcome is forwarded only for rewarded ads. The global listener is removed in
         * every case, so each rewarded show must set it again.
         */
        @Override
        public final void onReward(AdColonyReward reward) {
            if (rewarded) {
                if (adDisplay != null) {
                    adDisplay.rewardListener.set(reward.success());
                }
            }
            AdColony.removeRewardListener();
        }
    }

    /**
     * A failure takes precedence: (null, NO_FILL failure) yields a failed result, and (ad, null)
     * yields a result holding the ad.
     */
    private static DisplayableFetchResult createFetchResult(final CachedAd ad,
                                                            final FetchFailure fetchFailure) {
        if (fetchFailure != null) {
            return new DisplayableFetchResult(fetchFailure);
        } else {
            return new DisplayableFetchResult(ad);
        }
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Only the app_id entry is checked; zone IDs are validated in onInit.
        return !isConfigEmpty("app_id");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList(
                "com.adcolony.sdk.AdColonyInterstitialActivity"
        );
    }

    @Override
    public EnumSet<AdType> getAllAdTypeCapabilities() {
        // Fixed capabilities, independent of configuration, unlike configuredAdTypes.
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED);
    }

    @Override
    public EnumSet<AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_adcolony;
    }

    @Override
    public String getMarketingVersion() {
        return AdColony.getSDKVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.ADCOLONY;
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(
            final NetworkModel networkModel,
            final AdType adType
    ) {

        // The model's instance ID is the AdColony zone ID. Info is returned only for a non-empty
        // zone marked programmatic; appId comes from onInit and is null before it runs.
        final String zoneId = networkModel.instanceId;

        if (!TextUtils.isEmpty(zoneId) && getConfiguration().isProgrammatic(zoneId)) {
            return new PMNNetworkInfo(
                    getCanonicalName(),
                    adType,
                    appId,
                    zoneId,
                    null
            );
        } else {
            return null;
        }
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public boolean isOnBoard() {
        // Only the AdColony 3.x class counts as present; finding the older 2.x class just logs a
        // warning and still returns false.
        if (Utils.classExists(
                "com.adcolony.sdk.AdColony")) {
            return true;
        } else if (Utils.classExists("com.jirbo.adcolony.AdColony")) {
            Logger.warn("AdColony 2.x not supported, please update to AdColony 3.x");
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The app ID is checked first, then that zones exist for the two types. If that check passes
     * but, say, no interstitial zones exist, INTERSTITIAL is removed and only REWARDED stays
     * configured.
     */
    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new NetworkAdapter.ConfigurationError("No App ID for AdColony");
        }

        final NetworkSets networkSets = getConfiguration().networkSets;
        if (!networkSets.hasNetworks(AdType.REWARDED, AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No Zone ID for AdColony");
        }

        if (!networkSets.hasNetworks(AdType.INTERSTITIAL)) {
            configuredAdTypes.remove(AdType.INTERSTITIAL);
        }

        if (!networkSets.hasNetworks(AdType.REWARDED)) {
            configuredAdTypes.remove(AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        final AdColonyAppOptions appOptions = new AdColonyAppOptions();
        // The origin store is set only on the Amazon app store; otherwise AdColony's default is
        // kept.
        if (DeviceUtils.isAmazonAppStore()) {
            appOptions.setOriginStore("amazon");
        }

        final AdColonyUserMetadata userMetadata = new AdColonyUserMetadata();
        // Each user field is copied only when known; age is read twice, once for the test and once
        // for the value.
        if (UserInfo.getAgeFromBirthdate() != null)
            userMetadata.setUserAge(UserInfo.getAgeFromBirthdate());
        if (UserInfo.getLocation() != null)
            userMetadata.setUserLocation(UserInfo.getLocation());
        if (UserInfo.getPostalCode() != null)
            userMetadata.setUserZipCode(UserInfo.getPostalCode());

        // Only FEMALE and MALE map to a value; OTHER and any gender without a case send an empty
        // string.
        String userGender = "";
        switch (UserInfo.getGender()) {
            case FEMALE:
                userGender = "female";
                break;
            case MALE:
                userGender = "male";
                break;
            case OTHER:
                userGender = "";
                break;
        }
        userMetadata.setUserGender(userGender);

        appOptions.setUserMetadata(userMetadata);

        // Zone IDs of both ad types are merged into one set and passed to configure as an array.
        final Set<String> zoneIds = getConfiguration().networkSets.getNetworks(
                AdType.REWARDED, AdType.INTERSTITIAL
        );

        AdColony.configure(
                (Application) getContextReference().getApp(),
                appOptions,
                appId,
                zoneIds.toArray(new String[zoneIds.size()])
        );

        Logger.debug("AdColonyAdapter: onStart Finished");
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(
            final FetchOptions fetchOptions
    ) {

        final AdType adType = fetchOptions.getAdType();
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        Logger.debug("AdColonyAdapter: fetch called for " + fetchOptions);

        final boolean rewarded = adType == AdType.REWARDED;

        // The zone comes from the custom placement ID; if empty, the fetch fails with
        // CONFIGURATION_ERROR without calling AdColony.
        String zoneId = fetchOptions.getCustomPlacementId();
        if (TextUtils.isEmpty(zoneId)) {
            final DisplayableFetchResult dfr =
                    createFetchResult(null, new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No zone id found."));
            future.set(dfr);
            return future;
        }

        final AdColonyCachedAd cache;
        final PmnAd pmnAd = fetchOptions.getPMNAd();

        if (pmnAd != null) {
            Logger.debug("AdColonyAdapter: fetch - Requesting " + adType.name() + " for a PMN fill. PMN pmnAd: " + pmnAd);
            PmnEventReporter.reportLoadRequested(pmnAd, pmnAd.instanceId);
        }

        // The future is returned right away and completed later by onRequestFilled or
        // onRequestNotFilled on the listener passed here.
        synchronized (lock) {
            cache = new AdColonyCachedAd(this, future, rewarded, pmnAd);

            AdColony.requestInterstitial(zoneId, cache);
        }
        return future;
    }

    @Override
    public void setGdprConsent(int consent) {
        // Nothing happens when AdColony has no app options.
        AdColonyAppOptions appOptions = AdColony.getAppOptions();

        if (appOptions != null) {
            if (gdprSupported == null) {
                gdprSupported = new AtomicBoolean(false);
                if (DeviceUtils.isMethodAvailable("com.adcolony.sdk.AdColonyAppOptions", "getGDPRConsentString")) {
                    gdprSupported.set(true);
                }
            }

            // Only call setGDPRConsentString when this AdColony version provides it.
            if (gdprSupported.get()) {
                // Consent 0 sends "0", 1 sends "1", and any other value, e.g. -1, passes null.
                switch (consent) {
                    case 0:
                        appOptions = appOptions.setGDPRConsentString(Integer.toString(0));
                        break;
                    case 1:
                        appOptions = appOptions.setGDPRConsentString(Integer.toString(1));
                        break;
                    default:
                        appOptions = appOptions.setGDPRConsentString(null);
                        break;
                }
            }

            // The options are written back even when the GDPR setter is unavailable, in which case
            // they are unchanged.
            AdColony.setAppOptions(appOptions);
        }
    }

    @Override
    protected boolean shouldRefetchOnExpire(final CachedAd cachedAd) {
        // An expired PMN ad is not fetched again, while other AdColony ads are; other cached-ad
        // types use the superclass rule.
        if (cachedAd instanceof AdColonyCachedAd) {
            return ((AdColonyCachedAd) cachedAd).pmnAd == null;
        }
        return super.shouldRefetchOnExpire(cachedAd);
    }
}
