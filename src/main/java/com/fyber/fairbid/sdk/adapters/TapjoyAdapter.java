/*
 * Connects the mediation layer to the Tapjoy SDK for interstitial and rewarded ads. onInit checks
 * the app context, the sdk_key and the placement configuration, records which ad types are
 * configured, then starts an asynchronous Tapjoy.connect whose ConnectListener completes the
 * shared adapterStarted future. performNetworkFetch wraps each request in a TapjoyAd holding the
 * fetch future and attaches a plain or video listener. The listener completes that future, stores
 * the loaded TJPlacement on the ad, and later drives the AdDisplay streams once show has created
 * them. Programmatic (PmnAd) requests also carry auction data and report their lifecycle through
 * PmnEventReporter.
 */
package com.fyber.fairbid.sdk.adapters;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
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
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TapjoyAdapter extends PMNNetworkAdapter {
    /**
     * Starts empty and is filled only by onInit; performNetworkFetch rejects any ad type not in
     * it, and getConfiguredAdTypeCapabilities hands out this same instance.
     */
    private final EnumSet<Constants.AdType> supportedAdTypes;
    private String sdkKey;
    /**
     * Filled lazily by fetchUserToken and passed as is into PMNNetworkInfo, so it can still be
     * null there.
     */
    private String userToken;
    /**
     * Created on the first setGdprConsent call, so the SDK version check runs once per adapter
     * instance.
     */
    private AtomicBoolean gdprSupported;

    public TapjoyAdapter() {
        this.supportedAdTypes = EnumSet.noneOf(Constants.AdType.class);
    }

    @Override
    protected void onInit() throws ConfigurationError {
        // The connect call at the end of this method needs the application context, so
        // initialization stops here without it.
        if (getContextReference().getApp() == null) {
            String errorMessage = "There is no application context, something went wrong. Tapjoy will not be enabled for this session";
            throw new NetworkAdapter.ConfigurationError(errorMessage);
        }

        this.sdkKey = getConfiguration().getValue("sdk_key");

        if (TextUtils.isEmpty(this.sdkKey)) {
            throw new ConfigurationError("No SDK Key for Tapjoy");
        }

        NetworkSets networkSets = getConfiguration().networkSets;

        // Individual types are checked only when networkSets reports networks for these types;
        // each type with networks is added to supportedAdTypes, and otherwise initialization
        // fails.
        if (networkSets.hasNetworks(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            if (networkSets.networksFor(Constants.AdType.INTERSTITIAL)) {
                this.supportedAdTypes.add(Constants.AdType.INTERSTITIAL);
            }

            if (networkSets.networksFor(Constants.AdType.REWARDED)) {
                this.supportedAdTypes.add(Constants.AdType.REWARDED);
            }
        } else {
            throw new ConfigurationError("No placement for Tapjoy");
        }

        // The table stays empty unless the SDK logger is enabled, in which case Tapjoy logging and
        // debug mode are switched on too.
        Hashtable<String, String> connectFlags = new Hashtable<>();
        if (Logger.isEnabled()) {
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Tapjoy.setDebugEnabled(true);
        }

        // Returns before the connection finishes; because isAdapterStartAsync returns true, start
        // completes only when ConnectListener resolves adapterStarted.
        Tapjoy.connect(getContextReference().getApp(), this.sdkKey, connectFlags, new ConnectListener());
    }

    /**
     * Nothing runs here, since the connect started in onInit signals readiness through
     * ConnectListener.
     */
    @Override
    protected void onStart() {

    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.TJContentActivity");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public @NonNull
    List<String> getCredentialsInfo() {
        // Reads the key from configuration rather than the sdkKey field, so it also works before
        // onInit has run.
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    protected boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        final Constants.AdType adType = fetchOptions.getAdType();
        final boolean rewarded = (adType == Constants.AdType.REWARDED);
        final String placementId = fetchOptions.getCustomPlacementId();
        final PmnAd pmnAd = fetchOptions.getPMNAd();

        // Checks run in order: configured ad type, live SDK connection, non-empty placement id.
        // The first that fails completes the future at once with a failure, and no request is
        // sent.
        if (this.supportedAdTypes.contains(adType)) {
            if (Tapjoy.isConnected()) {
                if (!TextUtils.isEmpty(placementId)) {
                    final TapjoyAd tapjoyAd = new TapjoyAd(future, pmnAd, rewarded);
                    // Rewarded fetches use VideoPlacementListener so that video completion decides
                    // the reward; interstitials use PlacementListener. Both hold the same
                    // TapjoyAd, which is how the loaded placement later reaches show.
                    final TJPlacement placement = Tapjoy.getPlacement(placementId, rewarded ? new VideoPlacementListener(tapjoyAd) : new PlacementListener(tapjoyAd));
                    placement.setMediationName("heyzap");
                    placement.setAdapterVersion("1.0");

                    // When the markup yields both an id and ext_data, they go to the placement as
                    // auction data; otherwise the request proceeds without it. The load request is
                    // reported in both cases.
                    if (pmnAd != null) {
                        HashMap<String, String> auctionData = buildAuctionData(pmnAd);
                        if (auctionData != null) {
                            placement.setAuctionData(auctionData);
                        }
                        PmnEventReporter.reportLoadRequested(pmnAd, placementId);
                    }

                    // The future is completed later by the listener callbacks, not here.
                    placement.requestContent();
                } else {
                    future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
                }
            } else {
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            }
        } else {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
        }

        return future;
    }

    /**
     * Parses the markup as JSON and returns a map only when both id and ext_data are non-empty.
     * Example: markup {"id":"a1","ext_data":"x"} gives {id=a1, ext_data=x}; markup lacking
     * ext_data, or markup that fails to parse (the exception is swallowed), gives null.
     */
    private static HashMap<String, String> buildAuctionData(final PmnAd pmnAd) {
        HashMap<String, String> auctionData = null;

        if (pmnAd != null) {
            String adData = pmnAd.markup;
            JSONObject adDataJson = null;
            try {
                adDataJson = new JSONObject(adData);
            } catch (Throwable ignore) {
            }

            if (adDataJson != null) {
                // optString returns an empty string for a missing key, which the isEmpty check
                // below then rejects.
                String auctionId = adDataJson.optString("id");
                String extData = adDataJson.optString("ext_data");

                if (!TextUtils.isEmpty(extData) && !TextUtils.isEmpty(auctionId)) {
                    auctionData = new HashMap<>();
                    auctionData.put("id", auctionId);
                    auctionData.put("ext_data", extData);
                }
            }
        }

        return auctionData;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s",
                getMarketingVersion(), gdprConsent));

        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            // The result of comparing the SDK version against 11.12.2 is cached here for every
            // later call.
            gdprSupported.set(Utils.isVersionAtLeast(getMarketingVersion(), "11.12.2"));
        }

        if (gdprSupported.get()) {
            // A consent value of -1 is skipped without calling Tapjoy; any other value is sent as
            // its decimal string, so 1 becomes "1".
            if (gdprConsent == -1) {
                return;
            }
            // Tapjoy 11.12.2 was the first version with GDPR support
            Tapjoy.setUserConsent(Integer.toString(gdprConsent));
        } else {
            Logger.warn(String.format(Locale.ENGLISH,
                    "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\nPlease update to 11.12.2+",
                    getMarketingVersion()));
        }
    }

    @Override
    public boolean isOnBoard() {
        // The adapter counts as on board only when the Tapjoy SDK class is present at runtime.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Everything the adapter can serve, regardless of configuration; the configured subset
        // comes from supportedAdTypes.
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return this.supportedAdTypes;
    }

    @Override
    protected boolean shouldRefetchOnExpire(CachedAd ad) {
        // Ads fetched with a PmnAd are not refetched on expiry, regular Tapjoy ads are, and any
        // other CachedAd type falls back to the base class.
        if (ad instanceof TapjoyAd) {
            return ((TapjoyAd) ad).pmnAd == null;
        }

        return super.shouldRefetchOnExpire(ad);
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    private final class ConnectListener implements TJConnectListener {
        @Override
        public final void onConnectSuccess() {
            // Binds the current activity, if any, right after connecting, so the SDK has one
            // before the first show.
            Activity activity = getContextReference().activity;
            if (activity != null) {
                Tapjoy.setActivity(activity);
            }

            // Completing adapterStarted here ends the asynchronous start announced by
            // isAdapterStartAsync.
            adapterStarted.set(true);

            // Registered only after a successful connect; each later non-null activity is passed
            // to Tapjoy on the UI thread executor.
            getContextReference().activityListeners.add(new ContextReference.ActivityListener() {
                @Override
                public final void onActivityChanged(@Nullable final Activity activity) {
                    if (activity != null) {
                        uiThreadExecutorService.submit(new Runnable() {
                            @Override
                            public final void run() {
                                Tapjoy.setActivity(activity);
                            }
                        });
                    }
                }
            });

            // Tries to cache the user token now that the SDK is connected; getPMNNetworkInfo tries
            // again if it is still null.
            fetchUserToken();
        }

        @Override
        public final void onConnectFailure() {
            // Fails the start future, so the base class sees the start as failed rather than left
            // pending.
            adapterStarted.setException(new Exception("Tapjoy SDK connection failed."));
        }
    }

    /**
     * Holds the state of one fetch: future is completed by the listener, placement is set in
     * onContentReady, and display is created in show and then used by the listener's show, dismiss
     * and click callbacks.
     */
    private final class TapjoyAd implements CachedAd {
        private AdDisplay display;
        private SettableFuture<DisplayableFetchResult> future;
        boolean rewarded;
        PmnAd pmnAd;
        TJPlacement placement = null;

        TapjoyAd(SettableFuture<DisplayableFetchResult> future, final PmnAd pmnAd, boolean rewarded) {
            this.future = future;
            this.pmnAd = pmnAd;
            this.rewarded = rewarded;
        }

        /**
         * Left empty, so this ad never signals expiry through the listener.
         */
        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            if (pmnAd != null) {
                PmnEventReporter.reportShowRequested(pmnAd);
            }

            // A fresh AdDisplay for each show call; it is returned at once while the display
            // attempt runs on the UI thread.
            display = AdDisplay.newBuilder().build();

            uiThreadExecutorService.submit(new Runnable() {
                @Override
                public final void run() {
                    // placement stays null until onContentReady. In that case, or when content is
                    // no longer available, the caller gets NOT_READY and programmatic ads also get
                    // a show failure report.
                    if (placement == null) {
                        if (TapjoyAd.this.pmnAd != null) {
                            PmnEventReporter.reportShowFailed(TapjoyAd.this.pmnAd, "Null placement object");
                        }
                        display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("Tapjoy ad is null. Load the ad first.");
                    } else if (placement.isContentAvailable()) {
                        placement.showContent();

                        if (pmnAd != null) {
                            checkForActivityInstance(pmnAd);
                        }
                    } else {
                        if (TapjoyAd.this.pmnAd != null) {
                            PmnEventReporter.reportShowFailed(TapjoyAd.this.pmnAd, "Content isn't avaliable");
                        }
                        display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                    }
                }
            });

            return display;
        }
    }

    private final class PlacementListener implements TJPlacementListener {
        TapjoyAd ad;

        private PlacementListener(TapjoyAd ad) {
            this.ad = ad;
        }

        /**
         * With content available nothing happens here; the success result comes from
         * onContentReady instead.
         */
        public final void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));

                if (ad.pmnAd != null) {
                    PmnEventReporter.reportAdLoadFailed(ad.pmnAd, ad.pmnAd.instanceId, "No content available");
                }
            }
        }

        public final void onRequestFailure(TJPlacement placement, TJError error) {
            // Any SDK request error maps to UNKNOWN, carrying the SDK's message.
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
            if (ad.pmnAd != null) {
                PmnEventReporter.reportAdLoadFailed(ad.pmnAd, ad.pmnAd.instanceId, error.message);
            }
        }

        public final void onContentReady(TJPlacement placement) {
            // The placement is stored before the future completes, so a show triggered by the
            // result already finds it.
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));

            if (ad.pmnAd != null) {
                PmnEventReporter.reportAdLoadSuccess(ad.pmnAd);
            }
        }

        public final void onContentShow(TJPlacement placement) {
            // Signals a successful display on the stream returned by show, then reports it for
            // programmatic ads.
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);

            if (ad.pmnAd != null) {
                PmnEventReporter.reportShowSucceeded(ad.pmnAd);
            }
        }

        public final void onContentDismiss(TJPlacement placement) {
            // Completing closeListener with true marks the ad as closed for the caller.
            ad.display.closeListener.set(true);
        }

        /**
         * Purchase and reward requests from the SDK are not acted on by interstitials.
         */
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        public final void onClick(TJPlacement placement) {
            ad.display.clickEventStream.sendEvent(true);
        }
    }

    private final class VideoPlacementListener implements TJPlacementListener,
            TJVideoListener {
        TapjoyAd ad;
        /**
         * Set by onVideoComplete and read on dismiss, then reset. Example: video completes then
         * the ad is dismissed, so rewardListener gets true; dismissed before completion, it gets
         * false.
         */
        private boolean rewardGranted = false;

        private VideoPlacementListener(TapjoyAd ad) {
            this.ad = ad;
        }

        public final void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));

                if (ad.pmnAd != null) {
                    PmnEventReporter.reportAdLoadFailed(ad.pmnAd, ad.pmnAd.instanceId, "No content available");
                }
            }
        }

        public final void onRequestFailure(TJPlacement placement, TJError error) {
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + ad.pmnAd);

            if (ad.pmnAd != null) {
                PmnEventReporter.reportAdLoadFailed(ad.pmnAd, ad.pmnAd.instanceId, error.message);
            }
        }

        public final void onVideoStart() {
        }

        public final void onVideoError(int statusCode) {
            // A video error is reported on the fetch future as an UNKNOWN failure.
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Video error")));
        }

        public final void onVideoComplete() {
            rewardGranted = true;
        }

        public final void onContentReady(TJPlacement placement) {
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));

            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + ad.pmnAd);
            if (ad.pmnAd != null) {
                PmnEventReporter.reportAdLoadSuccess(ad.pmnAd);
            }
        }

        public final void onContentShow(TJPlacement placement) {
            // Registers for video callbacks only while this ad's content is on screen;
            // onContentDismiss clears it again.
            Tapjoy.setVideoListener(this);
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);

            if (ad.pmnAd != null) {
                PmnEventReporter.reportShowSucceeded(ad.pmnAd);
            }
        }

        public final void onContentDismiss(TJPlacement placement) {
            Tapjoy.setVideoListener(null);
            // The reward result is delivered before the close signal, and the flag is cleared so a
            // later show through this listener starts without a reward.
            ad.display.rewardListener.set(rewardGranted);
            rewardGranted = false;
            ad.display.closeListener.set(true);
        }

        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        /**
         * Rewards here come from video completion, not from SDK reward requests, so these are left
         * empty.
         */
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        public final void onClick(TJPlacement placement) {
            ad.display.clickEventStream.sendEvent(true);
        }
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType) {
        // Tries to obtain the token before building the info; if the SDK cannot provide one yet,
        // userToken stays null in the result.
        fetchUserToken();

        String mediationId = networkModel.instanceId;

        // Info is returned only for a non-empty instance id that the configuration marks as
        // programmatic; every other instance gets null.
        if (!TextUtils.isEmpty(mediationId) && getConfiguration().isProgrammatic(mediationId)) {
            return new PMNNetworkInfo(
                    getCanonicalName(),
                    adType,
                    sdkKey,
                    mediationId,
                    userToken
            );
        }

        return null;
    }

    private void fetchUserToken() {
        // Once a token is cached it is kept; any exception is swallowed and leaves the field null,
        // so the next call tries again.
        if (userToken == null) {
            try {
                userToken = Tapjoy.getUserToken();
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public boolean onBackPressed() {
        // The adapter does not consume back presses.
        return false;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available whenever the sdk_key entry in the configuration is not
        // empty.
        return !isConfigEmpty("sdk_key");
    }
}
