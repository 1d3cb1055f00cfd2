/*
 * Adapts the Mintegral video SDK to the mediation framework for interstitial and rewarded ads.
 * onInit reads the app ID and key and records which of the two ad types have placements. onStart
 * then initializes the SDK with those credentials and fetches the bid token that getPMNNetworkInfo
 * needs, so it must run after onInit. performNetworkFetch builds an SDK handler on the UI thread,
 * choosing the bid variant when the fetch carries a programmatic ad, and a listener completes a
 * shared AdState whose fetch future is forwarded to the caller. The resulting cached ad shows
 * through that same handler and exposes the AdState's streams and futures as its display.
 */
package com.fyber.fairbid.sdk.adapters;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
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
import com.fyber.fairbid.mediation.adapter.NetworkSets;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PmnEventReporter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PmnAd;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class MintegralAdapter extends PMNNetworkAdapter {

    /**
     * Every ad type this adapter can serve; configuredAdTypes holds the subset that actually has
     * placements.
     */
    private static final EnumSet<Constants.AdType> ALL_AD_TYPES =
            EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    /**
     * appId and appKey are set by onInit and bidToken by onStart; each stays null until its method
     * has run.
     */
    @Nullable
    private String appId = null, appKey = null, bidToken = null;

    /**
     * Filled only in onInit and empty before it, so no ad type is reported as configured before
     * init.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    @Override
    public boolean areCredentialsAvailable() {
        // Both values must be non-empty; a null or "" in either makes this false.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.mintegral.msdk.activity.MTGCommonActivity",
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return ALL_AD_TYPES;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        // A value that has not been set yet is concatenated as the text "null".
        return Arrays.asList(
                "App ID: " + appId,
                "App Key: " + appKey
        );
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    @Override
    public String getMarketingVersion() {
        // Looked up by class name and static field name through a helper rather than by a direct
        // reference, with "0" passed as the third argument.
        return Utils.getStaticFieldValue("com.mintegral.msdk.out.MTGConfiguration", "SDK_VERSION", "0");
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType) {
        // The network model's instance ID serves as the Mintegral placement.
        String placementId = networkModel.instanceId;
        // Returns info only when the placement is set, the bid token was obtained in onStart and
        // the configuration marks this placement as programmatic; otherwise null, as in any call
        // before onStart, since bidToken is still null then.
        if (!TextUtils.isEmpty(placementId) && !TextUtils.isEmpty(bidToken)
                && getConfiguration().isProgrammatic(placementId)) {
            return new PMNNetworkInfo(getCanonicalName(), adType, appId, placementId, bidToken);
        }
        return null;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public boolean isOnBoard() {
        // Detects the SDK by checking that one of its activity classes is present.
        return Utils.classExists("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onInit() throws NetworkAdapter.ConfigurationError {
        // Credentials are checked in order: a missing app ID throws before the key is read, so
        // appKey stays null in that case.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new NetworkAdapter.ConfigurationError("No App ID for Mintegral");
        }

        appKey = getConfiguration().getValue("app_key");
        if (TextUtils.isEmpty(appKey)) {
            throw new NetworkAdapter.ConfigurationError("No App key for Mintegral");
        }

        NetworkSets networkPlacements = getConfiguration().networkSets;
        // If the network sets report no networks for these two ad types, init fails here and
        // neither type is added to configuredAdTypes.
        if (!networkPlacements.hasNetworks(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Mintegral");
        }

        // Each type is added on its own test, so a configuration with interstitial placements only
        // yields a set holding just INTERSTITIAL.
        if (networkPlacements.networksFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (networkPlacements.networksFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        // Uses the appId and appKey stored by onInit, so this relies on onInit having completed
        // without throwing.
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> configMap = mIntegralSDK.getMTGConfigurationMap(appId, appKey);

        // A fixed channel value is set on the SDK before init is called.
        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");

        // The SDK's init takes an Application, so the context reference's app is cast to one.
        mIntegralSDK.init(configMap, (Application) getContextReference().getApp());
        // The buyer UID read after init becomes the bid token, without which getPMNNetworkInfo
        // returns null.
        bidToken = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        // This future is returned at once and completed later, either directly for a missing
        // placement or by forwarding the listener-set fetch result.
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        Constants.AdType adType = fetchOptions.getAdType();
        final String placementId = fetchOptions.getCustomPlacementId();

        // An empty or null placement fails fast with a configuration error, before any SDK handler
        // is created.
        if (TextUtils.isEmpty(placementId)) {
            future.set(new DisplayableFetchResult(new FetchFailure(
                    RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
                // Handler creation, listener registration and the load call all run on the UI
                // thread executor.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        PmnAd pmnAd = fetchOptions.getPMNAd();
                        InterstitialHandlers interstitialHandlers;

                        // A non-null programmatic ad selects the bid handler, which loads from the
                        // ad's markup; otherwise the plain handler loads by placement. Only one of
                        // the two handler fields is set and the other is null.
                        if (pmnAd != null) {
                            PmnEventReporter.reportLoadRequested(pmnAd, placementId);
                            MTGBidInterstitialVideoHandler bidHandler = new MTGBidInterstitialVideoHandler(getContextReference().getApp(), placementId);

                            interstitialHandlers = new InterstitialHandlers(null, bidHandler);
                            // The listener is attached before loading so its load callbacks are
                            // the ones that complete interstitialHandlers.fetchResult.
                            bidHandler.setInterstitialVideoListener(new InterstitialVideoEventListener(interstitialHandlers, pmnAd));
                            bidHandler.loadFromBid(pmnAd.markup);
                        } else {
                            MTGInterstitialVideoHandler interstitialHandler = new MTGInterstitialVideoHandler(getContextReference().getApp(), placementId);

                            interstitialHandlers = new InterstitialHandlers(interstitialHandler, null);
                            interstitialHandler.setInterstitialVideoListener(new InterstitialVideoEventListener(interstitialHandlers, pmnAd));
                            interstitialHandler.load();
                        }

                        // Links the state's fetch future to the returned one, completing it on
                        // executorService once the listener sets a success or a failure.
                        FutureUtils.forward(interstitialHandlers.fetchResult, future, executorService);
                    }
                });
                break;
            case REWARDED:
                // Same flow as the interstitial case, using the rewarded handlers and the rewarded
                // listener.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        PmnAd pmnAd = fetchOptions.getPMNAd();
                        RewardedHandlers rewardedHandlers;

                        if (pmnAd != null) {
                            PmnEventReporter.reportLoadRequested(pmnAd, placementId);
                            MTGBidRewardVideoHandler bidHandler = new MTGBidRewardVideoHandler(getContextReference().getApp(), placementId);

                            rewardedHandlers = new RewardedHandlers(null, bidHandler);
                            bidHandler.setRewardVideoListener(new RewardVideoEventListener(rewardedHandlers, pmnAd));
                            bidHandler.loadFromBid(pmnAd.markup);
                        } else {
                            MTGRewardVideoHandler rewardedVideoHandler = new MTGRewardVideoHandler(getContextReference().getApp(), placementId);

                            rewardedHandlers = new RewardedHandlers(rewardedVideoHandler, null);
                            rewardedVideoHandler.setRewardVideoListener(new RewardVideoEventListener(rewardedHandlers, pmnAd));
                            rewardedVideoHandler.load();
                        }

                        FutureUtils.forward(rewardedHandlers.fetchResult, future, executorService);
                    }
                });
                break;
        }

        return future;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();

        // Only 0 and 1 are forwarded to the SDK; any other value, for example -1, leaves the SDK's
        // consent status untouched.
        switch (gdprConsent) {
            case 0:
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 0);
                break;
            case 1:
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 1);
                break;
            default:
                break;
        }
    }

    // Maps the Mintegral error code at the end of the message to a request failure
    static RequestFailure parseFailure(String errMsg) {
        if (!TextUtils.isEmpty(errMsg)) {
            // Worked example: "load failed errorMsg is EXCEPTION_TIMEOUT" splits so the last part
            // is "EXCEPTION_TIMEOUT", giving TIMEOUT; a message without the separator is compared
            // whole, so "EXCEPTION_RETURN_EMPTY" alone gives NO_FILL and any unlisted code gives
            // UNKNOWN.
            String[] parts = errMsg.split("errorMsg is ");
            switch (parts[parts.length - 1]) {
                case "EXCEPTION_TIMEOUT":
                    return RequestFailure.TIMEOUT;
                case "EXCEPTION_APP_ID_EMPTY":
                case "EXCEPTION_APP_NOT_FOUND":
                case "EXCEPTION_UNIT_ID_EMPTY":
                case "EXCEPTION_UNIT_ADTYPE_ERROR":
                case "EXCEPTION_UNIT_NOT_FOUND_IN_APP":
                case "EXCEPTION_UNIT_NOT_FOUND":
                    return RequestFailure.CONFIGURATION_ERROR;
                case "EXCEPTION_RETURN_EMPTY":
                    return RequestFailure.NO_FILL;
                default:
                    return RequestFailure.UNKNOWN;
            }

        }

        // A null or empty message also maps to UNKNOWN.
        return RequestFailure.UNKNOWN;
    }

    /**
     * Cached ad handed out by a successful fetch. It holds the AdState shared with the listener,
     * so events the listener sends reach the AdDisplay built in show; subclasses decide readiness
     * and how to show for their handler kind.
     */
    public abstract class BaseCachedAd implements CachedAd {

        final AdState state;
        protected CachedAd.ExpiryListener expiryListener;
        final PmnAd pmnAd;

        BaseCachedAd(AdState state, PmnAd pmnAd) {
            this.state = state;
            this.pmnAd = pmnAd;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
            this.expiryListener = expiryListener;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult result, DisplayOptions displayOptions) {
            AdDisplay adDisplay;

            // Show-requested is reported before readiness is checked, so a not-ready attempt on a
            // programmatic ad reports both a request and a failure.
            if (this.pmnAd != null) {
                PmnEventReporter.reportShowRequested(this.pmnAd);
            }

            // When not ready, a fresh display carrying only NOT_READY is returned and the SDK is
            // never asked to show.
            if (!isReady()) {
                adDisplay = AdDisplay.newBuilder().build();
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                if (this.pmnAd != null) {
                    PmnEventReporter.reportShowFailed(this.pmnAd, "Ad is not ready");
                }
            } else {
                // The display reuses the state's streams and futures, so show, click, close and
                // completion callbacks fired during or after showAd flow into this display.
                AdDisplay.Builder builder = AdDisplay.newBuilder();
                builder.displayEventsStream = state.displayEvents;
                builder.clickEventsStream = state.clickEvents;
                builder.closeResult = state.closeResult;
                builder.videoCompletionResult = state.completeResult;
                adDisplay = builder.build();

                // Called only after the display is built from the shared state.
                showAd();
            }

            return adDisplay;
        }

        protected abstract boolean isReady();

        protected abstract void showAd();
    }

    public final class CachedInterstitialVideoAd extends BaseCachedAd {

        /**
         * Same object as the inherited state, kept with its concrete type so the handlers can be
         * reached.
         */
        private final InterstitialHandlers handlers;

        CachedInterstitialVideoAd(InterstitialHandlers handlers, PmnAd pmnAd) {
            super(handlers, pmnAd);
            this.handlers = handlers;
        }

        @Override
        protected boolean isReady() {
            // Readiness follows the mode chosen at fetch time: with a programmatic ad only the bid
            // handler is checked, otherwise only the plain one; a null handler counts as not
            // ready.
            if (pmnAd != null) {
                return handlers.bidInterstitialHandler != null && handlers.bidInterstitialHandler.isBidReady();
            } else {
                return handlers.interstitialHandler != null && handlers.interstitialHandler.isReady();
            }
        }

        @Override
        protected void showAd() {
            Logger.debug("MintegralCachedInterstitialVideoAd - show()");

            if (pmnAd != null) {
                // Programmatic path shows from the bid first and then passes the ad to
                // checkForActivityInstance; the plain path only shows.
                handlers.bidInterstitialHandler.showFromBid();
                MintegralAdapter.this.checkForActivityInstance(pmnAd);
            }
            else {
                handlers.interstitialHandler.show();
            }
        }
    }

    public final class CachedRewardedVideoAd extends BaseCachedAd {

        private final RewardedHandlers handlers;

        CachedRewardedVideoAd(RewardedHandlers handlers, PmnAd pmnAd) {
            super(handlers, pmnAd);
            this.handlers = handlers;
        }

        @Override
        protected boolean isReady() {
            // Same rule as the interstitial version: the programmatic ad decides which handler's
            // readiness counts.
            if (this.pmnAd != null) {
                return handlers.bidRewardedHandler != null && handlers.bidRewardedHandler.isBidReady();
            } else {
                return handlers.rewardedHandler != null && handlers.rewardedHandler.isReady();
            }
        }

        @Override
        protected void showAd() {
            Logger.debug("MintegralCachedRewardedVideoAd - show");

            if (pmnAd != null) {
                // Here checkForActivityInstance runs before the bid show, the reverse of the
                // interstitial order.
                MintegralAdapter.this.checkForActivityInstance(pmnAd);
                handlers.bidRewardedHandler.showFromBid("");
            } else {
                handlers.rewardedHandler.show("");
            }
        }
    }

    /**
     * One instance per fetch: created with its handlers, filled by that fetch's listener and read
     * by the cached ad and its display. fetchResult completes the fetch; the other members feed
     * the AdDisplay.
     */
    private class AdState {
        final SettableFuture<DisplayableFetchResult> fetchResult = SettableFuture.create();
        final EventStream<DisplayResult> displayEvents = EventStream.create();
        final SettableFuture<Boolean> closeResult = SettableFuture.create();
        final EventStream<Boolean> clickEvents = EventStream.create();
        final SettableFuture<Boolean> completeResult = SettableFuture.create();
    }

    /**
     * Fetch state plus the handler that loaded it: the plain handler for waterfall loads or the
     * bid handler for programmatic ones, with the other left null.
     */
    private final class InterstitialHandlers extends AdState {
        final MTGInterstitialVideoHandler interstitialHandler;
        final MTGBidInterstitialVideoHandler bidInterstitialHandler;

        private InterstitialHandlers(MTGInterstitialVideoHandler interstitialHandler, MTGBidInterstitialVideoHandler bidInterstitialHandler) {
            this.interstitialHandler = interstitialHandler;
            this.bidInterstitialHandler = bidInterstitialHandler;
        }
    }

    /**
     * Rewarded counterpart of InterstitialHandlers, with the same one-handler-per-mode rule.
     */
    private final class RewardedHandlers extends AdState {
        final MTGRewardVideoHandler rewardedHandler;
        final MTGBidRewardVideoHandler bidRewardedHandler;

        private RewardedHandlers(MTGRewardVideoHandler rewardedHandler, MTGBidRewardVideoHandler bidRewardedHandler) {
            this.rewardedHandler = rewardedHandler;
            this.bidRewardedHandler = bidRewardedHandler;
        }
    }

    /**
     * Turns interstitial SDK callbacks into updates of the shared state and, when a programmatic
     * ad is present, into PMN event reports.
     */
    private final class InterstitialVideoEventListener implements InterstitialVideoListener {

        private final InterstitialHandlers handlers;
        private final PmnAd pmnAd;
        boolean videoLoaded = false;

        InterstitialVideoEventListener(InterstitialHandlers handlers, PmnAd pmnAd) {
            this.handlers = handlers;
            this.pmnAd = pmnAd;
        }

        @Override
        public final void onAdClose(boolean isCompleteView) {
            Logger.debug("MintegralAdapter: onAdClose called. PMN = " + pmnAd);
            // Closing completes closeResult whatever isCompleteView says.
            handlers.closeResult.set(true);
        }

        @Override
        public final void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            // Each show callback sends SUCCESS into the display stream the cached ad handed out.
            handlers.displayEvents.sendEvent(DisplayResult.SUCCESS);
            if (pmnAd != null) {
                PmnEventReporter.reportShowSucceeded(pmnAd);
            }
        }

        @Override
        public final void onShowFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // Show failures become an INTERNAL_ERROR display result carrying the SDK's message.
            handlers.displayEvents.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, null)));
            if (pmnAd != null) {
                PmnEventReporter.reportShowFailed(pmnAd, errorMsg);
            }
        }

        @Override
        public final void onVideoAdClicked(String unitId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called. PMN = " + pmnAd);
            handlers.clickEvents.sendEvent(true);
        }

        @Override
        public final void onVideoLoadSuccess(String unitId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            // A successful load completes the fetch with a cached ad bound to these same handlers
            // and state, so the later show uses the handler that loaded.
            handlers.fetchResult.set(new DisplayableFetchResult(
                    new CachedInterstitialVideoAd(handlers, pmnAd)));
            if (pmnAd != null) {
                PmnEventReporter.reportAdLoadSuccess(pmnAd);
            }
            videoLoaded = true;
        }

        @Override
        public final void onVideoLoadFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // The failure reason comes from parseFailure; for example a message ending in
            // EXCEPTION_UNIT_NOT_FOUND gives CONFIGURATION_ERROR.
            handlers.fetchResult.set(new DisplayableFetchResult(
                    new FetchFailure(parseFailure(errorMsg), errorMsg)));
            if (pmnAd != null) {
                // The ad's own instance ID is reported with the failure, not the placement the
                // load used.
                PmnEventReporter.reportAdLoadFailed(pmnAd, pmnAd.instanceId, errorMsg);
            }
        }

        @Override
        public final void onEndcardShow(String unitId) {
            //no-op
        }

        @Override
        public final void onVideoComplete(String unitId) {
            //no-op
        }

        @Override
        public final void onLoadSuccess(String unitId) {
            //no-op
        }
    }

    /**
     * Rewarded counterpart of the interstitial listener; unlike it, this one also drives
     * completeResult.
     */
    private final class RewardVideoEventListener implements RewardVideoListener {
        private final RewardedHandlers handlers;
        private final PmnAd pmnAd;

        RewardVideoEventListener(RewardedHandlers handlers, PmnAd pmnAd) {
            this.handlers = handlers;
            this.pmnAd = pmnAd;
        }

        @Override
        public final void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            Logger.debug("MintegralAdapter: onAdClose called. isCompleteView = " + isCompleteView);
            // completeResult is set to false only on an incomplete view; a completed view is left
            // to onVideoComplete, which sets it true.
            if (!isCompleteView) {
                handlers.completeResult.set(false);
            }
            // closeResult is set after the completion flag, so a close without completion already
            // carries false for completion.
            handlers.closeResult.set(true);
        }

        @Override
        public final void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            handlers.displayEvents.sendEvent(DisplayResult.SUCCESS);
            if (pmnAd != null) {
                PmnEventReporter.reportShowSucceeded(pmnAd);
            }
        }

        @Override
        public final void onShowFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            handlers.displayEvents.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, null)));
            if (pmnAd != null) {
                PmnEventReporter.reportShowFailed(pmnAd, errorMsg);
            }
        }

        @Override
        public final void onVideoAdClicked(String unitId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called.");
            handlers.clickEvents.sendEvent(true);
        }

        @Override
        public final void onVideoLoadSuccess(String unitId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            // Success completes the fetch with a rewarded cached ad sharing this listener's state.
            handlers.fetchResult.set(new DisplayableFetchResult(
                    new CachedRewardedVideoAd(handlers, pmnAd)));
            if (pmnAd != null) {
                PmnEventReporter.reportAdLoadSuccess(pmnAd);
            }
        }

        @Override
        public final void onVideoLoadFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // Same failure mapping as interstitial loads, so both ad types report identical
            // reasons for the same SDK message.
            handlers.fetchResult.set(new DisplayableFetchResult(
                    new FetchFailure(parseFailure(errorMsg), errorMsg)));
            if (pmnAd != null) {
                PmnEventReporter.reportAdLoadFailed(pmnAd, pmnAd.instanceId, errorMsg);
            }
        }

        @Override
        public final void onEndcardShow(String unitId) {
            //no-op
        }

        @Override
        public final void onVideoComplete(String unitId) {
            // Marks the video as watched to the end, the value the display exposes as its video
            // completion result.
            handlers.completeResult.set(true);
        }

        @Override
        public final void onLoadSuccess(String unitId) {
            //no-op
        }
    }
}
