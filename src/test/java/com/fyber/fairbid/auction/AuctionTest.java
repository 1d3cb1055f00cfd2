/*
 * Covers the auction: marketplace fills shown through the public API and as a banner, a waterfall
 * fill that wins, cached-ad expiry, failure events, and the GDPR flag in the exchange request. Two
 * tests bypass the public API: one builds an AuctionRunner directly and one shows an
 * InneractiveCachedAd with no controller. Public-API tests record callbacks in TestSdk.Listener,
 * and server-side effects are read back through recorded() by path. The @After method cancels
 * automatic requests for the placements that fail here.
 */
package com.fyber.fairbid.auction;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fyber.TestSdk;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.cache.InneractiveCachedAd;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediateResponseParser;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdRequest;
import com.fyber.fairbid.sdk.placements.AppConfig;
import com.fyber.fairbid.sdk.placements.PlacementConfig;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.PlacementRequestResult;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {
    private final TestSdk.Listener listener = new TestSdk.Listener();
    private Activity activity;

    @Before
    public void start() throws Exception {
        TestSdk.start();
        Interstitial.setInterstitialListener(listener);
        Rewarded.setRewardedListener(listener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The failed placements' automatic retries would reach the other tests' listeners. */
    @After
    public void stopRetries() {
        // These are the placements failed by the no-fill test. Each is cancelled on both handlers,
        // because 22 is requested as rewarded and the others as interstitial.
        for (int placementId : new int[]{22, 24, 25, 27}) {
            MediationManager.getInstance().interstitialHandler.cancelAutomaticRequest(placementId);
            MediationManager.getInstance().rewardedHandler.cancelAutomaticRequest(placementId);
        }
    }

    @Test
    public void marketplaceFillIsShownThroughThePublicApi() throws Exception {
        Interstitial.request("20");
        TestSdk.await(() -> listener.calls.contains("available 20"));
        // The shared SDK tracks the first test application's activities; the ad starts from this test's one.
        MediationManager.getInstance().contextRef.activity = activity;
        Interstitial.show("20", activity);
        // The show starts the fullscreen ad activity through an intent. Robolectric only records
        // that intent, so the test builds and sets up the activity from it.
        ActivityController<InneractiveFullscreenAdActivity> ad = Robolectric.buildActivity(InneractiveFullscreenAdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // An ACTION_UP at (1,1) is sent to the first child of the close view's parent, and the
        // touch is expected to yield "click 20".
        View close = ad.get().getWindow().getDecorView().findViewWithTag("close");
        ((ViewGroup) close.getParent()).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Taking the ad activity through pause, stop and destroy closes the ad, which leads to
        // "hide 20".
        ad.pause().stop().destroy();
        TestSdk.await(() -> listener.calls.contains("hide 20"));

        assertEquals(asList("requestStart 20", "available 20", "show 20", "click 20", "hide 20"), listener.calls);
        assertEquals("exchange-demand", listener.impressionData.getDemandSource());
        // The payout must equal 2.0 exactly and come from the exchange demand source.
        assertEquals(2.0, listener.impressionData.getNetPayout(), 0);
    }

    @Test
    public void marketplaceBannerIsShownInTheActivity() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Banner.setBannerListener(new BannerListener() {
            @Override public void onLoad(String id) { calls.add("load " + id); }
            // This listener records the demand source instead of the instance id, because a
            // marketplace fill is being checked.
            @Override public void onShow(@NonNull String id, @NonNull ImpressionData data) { calls.add("show " + id + " " + data.getDemandSource()); }
            @Override public void onClick(String id) { calls.add("click " + id); }
            @Override public void onRequestStart(@NonNull String id) { calls.add("requestStart " + id); }
            @Override public void onError(String id, BannerError error) { calls.add("error " + id + " " + error.getFailure()); }
        });
        Banner.show("26", null, activity);
        TestSdk.await(() -> calls.size() == 3);
        // The banner is destroyed before the assertion, so it can't stay on screen into later
        // tests even if the assertion fails.
        Banner.destroy("26");

        assertEquals(asList("requestStart 26", "load 26", "show 26 exchange-demand"), calls);
    }

    @Test
    public void waterfallFillThatBeatsTheExchangeIsServedByTmnWithTheExchangeTracking() throws Exception {
        Interstitial.request("21");
        TestSdk.await(() -> listener.calls.contains("available 21"));
        Interstitial.show("21", activity);
        TestSdk.await(() -> listener.calls.contains("hide 21") && pings("21").size() == 2);

        assertEquals("vungle-tmn", listener.impressionData.getNetworkInstanceId());
        // Every recorded request for placement 21 carries source=exchange, even though a waterfall
        // instance served the ad.
        assertTrue(TestSdk.server().requests().stream().filter(r -> "21".equals(r.query.get("placement")))
                .allMatch(r -> "exchange".equals(r.query.get("source"))));
    }

    @Test
    public void cachedMarketplaceAdExpiresAndIsUnavailable() throws Exception {
        Interstitial.request("23");
        TestSdk.await(() -> listener.calls.contains("available 23"));
        assertTrue(Interstitial.isAvailable("23"));
        // The cached ad is first available and is then waited on until it expires; showing it
        // afterwards must fail.
        TestSdk.await(() -> !Interstitial.isAvailable("23"));
        Interstitial.show("23", activity);
        TestSdk.await(() -> listener.calls.contains("showFailure 23"));

        assertEquals(asList("requestStart 23", "available 23", "showFailure 23"), listener.calls);
    }

    @Test
    public void noFillServerErrorTimeoutAndPmnWithoutAdapterEndUnavailableWithTheirEvents() throws Exception {
        Rewarded.request("22");
        Interstitial.request("24");
        Interstitial.request("25");
        // Each placement fails differently: 22 gets no fill, 24 a server error, 25 a timeout, and
        // 27 a PMN fill without an adapter.
        Interstitial.request("27");
        List<String> unavailable = asList("unavailable 22", "unavailable 24", "unavailable 25", "unavailable 27");
        // The events are posted separately from the callbacks, so they are awaited too before the
        // counts are asserted.
        TestSdk.await(() -> listener.calls.containsAll(unavailable) && events("FAIRBID_AUCTION_SERVER_ERROR", "24") == 1
                && events("FAIRBID_AUCTION_TIMEOUT", "25") == 1 && pmnParseFailures() == 1);

        assertTrue(listener.calls.toString(), listener.calls.containsAll(unavailable));
        // A no fill must not be reported as a server error.
        assertEquals(0, events("FAIRBID_AUCTION_SERVER_ERROR", "22"));
        assertEquals(1, events("FAIRBID_AUCTION_SERVER_ERROR", "24"));
        assertEquals(1, events("FAIRBID_AUCTION_TIMEOUT", "25"));
        assertEquals(1, pmnParseFailures());
    }

    @Test
    public void gdprConsentGoesIntoTheNextAuctionRequest() throws Exception {
        // Consent is set before the request, so the next exchange request must carry it.
        UserInfo.setGdprConsent(true, MediationManager.getInstance().contextRef.getApp());
        Rewarded.request("22");
        TestSdk.await(() -> listener.calls.contains("unavailable 22"));

        List<String> requests = TestSdk.recorded(StandinServer.EXCHANGE_PATH, null);
        // The third space-separated field of a recorded entry is its body. The limit of 3 keeps a
        // JSON body with spaces in one piece.
        JSONObject last = new JSONObject(requests.get(requests.size() - 1).split(" ", 3)[2]);
        assertTrue(last.getJSONObject("client_params").getJSONObject("privacy").getBoolean("gdpr_privacy_consent"));
    }

    @Test
    public void marketplaceFillForAWaterfallWithoutTheMarketplaceFailsTheAuction() throws Exception {
        // Waits up to 10 seconds for the cached mediation configuration that the runner is built
        // from.
        MediationConfig config = MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get(10, TimeUnit.SECONDS);
        MediateResponseParser parser = config.getMediateResponseParser();
        MediationRequest mediationRequest = new MediationRequest(Constants.AdType.INTERSTITIAL, 20);
        PlacementRequest request = new PlacementRequest(parser.placements.get(20), mediationRequest);
        // The waterfall is empty, so the marketplace fill for placement 20 has no entry to match
        // and the auction must fail.
        AuctionRunner runner = new AuctionRunner(new PlacementConfig(3000), new Waterfall(Collections.emptyList(), mediationRequest),
                request, new AppConfig("test-app", parser.exchangeUrl), parser.parameters, config.getAdapterPool(),
                new PauseSignal("test"), Executors.newScheduledThreadPool(1), MediationManager.getInstance().contextRef);
        SettableFuture<NetworkResult> result = runner.requestAuction(new AdRequest(request, new PlacementRequestResult(null, Collections.emptyList())));

        try {
            result.get(5, TimeUnit.SECONDS);
            // Reaching this line means the future succeeded, which fails the test. A timeout would
            // propagate and fail it too.
            fail();
        } catch (ExecutionException e) {
            // The cause's message is used as the assertion message, so a different failure shows
            // its own text.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("is not in the waterfall"));
        }
    }

    private static List<String> pings(String placementId) {
        return recorded(StandinServer.TRACKING_PATH, placementId);
    }

    private static long events(String type, String placementId) {
        return recorded(StandinServer.EVENTS_PATH, null).stream()
                .filter(e -> e.contains("\"" + type + "\"") && e.contains("\"placement_id\":\"" + placementId + "\"")).count();
    }

    /**
     * Counts PMN parse-failure events for "fb-pmn". These bodies use the key "placementId", unlike
     * the "placement_id" key matched by events().
     */
    private static long pmnParseFailures() {
        return recorded(StandinServer.EVENTS_PATH, null).stream()
                .filter(e -> e.contains("PMN_EVENT_PMN_PARSE_FAIL") && e.contains("\"placementId\":\"fb-pmn\"")).count();
    }

    /**
     * Checked exceptions are wrapped so that the helpers can be used inside await lambdas and
     * streams.
     */
    private static List<String> recorded(String path, String placementId) {
        try {
            return TestSdk.recorded(path, placementId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void marketplaceBannerWithoutItsControllerAnswersShowWithNotReady() throws Exception {
        // Without its controller, the cached banner must answer show with a first display event of
        // type NOT_READY within one second.
        InneractiveCachedAd ad = new InneractiveCachedAd(null, null, MediationManager.getInstance().contextRef);
        AdDisplay display = ad.show(new MediationRequest(Constants.AdType.BANNER, 26), null, null);

        assertEquals(DisplayResult.ErrorType.NOT_READY, display.displayEventStream.getFirstEventFuture().get(1, TimeUnit.SECONDS).errorInfo.type);
    }
}
