/*
 * Checks interstitial and rewarded placements through the public request, isAvailable and show
 * calls, including a failing instance, completion with user options, a configured price and an
 * unknown placement. One TestSdk.Listener records the callbacks of both ad types in calls and
 * keeps the latest impressionData. Each test requests, waits for "available", shows, then waits
 * for "hide" together with the tracking requests recorded by the server. pings() and events() read
 * those recordings back by path and placement.
 */
package com.fyber.fairbid.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fyber.TestSdk;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    /**
     * One listener serves both ad types, so each test's call log holds only the entries for its
     * own placement.
     */
    private final TestSdk.Listener listener = new TestSdk.Listener();
    private Activity activity;

    @Before
    public void start() throws Exception {
        TestSdk.start();
        Interstitial.setInterstitialListener(listener);
        Rewarded.setRewardedListener(listener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void interstitialFallsThroughAFailingInstanceThenShowsAndPings() throws Exception {
        Interstitial.request("8");
        TestSdk.await(() -> listener.calls.contains("available 8"));
        assertTrue(Interstitial.isAvailable("8"));
        Interstitial.show("8", activity);
        // Hide and the two pings are awaited together, so the ping assertions below don't race the
        // hide callback.
        TestSdk.await(() -> listener.calls.contains("hide 8") && pings("8").size() == 2);

        assertEquals(asList("requestStart 8", "available 8", "show 8", "click 8", "hide 8"), listener.calls);
        assertEquals("vungle-interstitial", listener.impressionData.getNetworkInstanceId());
        assertEquals(PlacementType.INTERSTITIAL, listener.impressionData.getPlacementType());
        // A shown ad is used up, so the placement is no longer available until it is requested
        // again.
        assertFalse(Interstitial.isAvailable("8"));
        // The sets are compared because only which pings arrived is checked, not their order.
        assertEquals(new HashSet<>(asList("GET /track/impression", "GET /track/click")), new HashSet<>(pings("8")));
        TestSdk.await(() -> events("FAIRBID_SHOW_SUCCESS", "8") == 1);
        // Exactly one show-success event is expected per show.
        assertEquals(1, events("FAIRBID_SHOW_SUCCESS", "8"));
    }

    @Test
    public void rewardedShowsWithCompletionAndPings() throws Exception {
        Rewarded.request("7");
        TestSdk.await(() -> listener.calls.contains("available 7"));
        // The options map is sent in the completion ping's JSON body and is checked below as
        // "user":"u-1".
        Rewarded.show("7", new RewardedOptions(Collections.singletonMap("user", "u-1")), activity);
        // Three pings are expected: impression, click and completion.
        TestSdk.await(() -> listener.calls.contains("hide 7") && pings("7").size() == 3);

        assertEquals(asList("requestStart 7", "available 7", "show 7", "click 7", "completion 7 true", "hide 7"), listener.calls);
        assertEquals("vungle-rewarded", listener.impressionData.getNetworkInstanceId());
        List<String> pings = pings("7");
        assertTrue(pings.toString(), pings.containsAll(asList("GET /track/impression", "GET /track/click")));
        // The POST entry is kept whole by pings(), so its body can be searched for the user value.
        assertTrue(pings.toString(), pings.stream().anyMatch(p -> p.startsWith("POST /track/completion") && p.contains("\"user\":\"u-1\"")));
    }

    @Test
    public void adMobInterstitialIsHeardInPlayOrderWithItsConfiguredPrice() throws Exception {
        Interstitial.request("10");
        TestSdk.await(() -> listener.calls.contains("available 10"));
        Interstitial.show("10", activity);
        TestSdk.await(() -> listener.calls.contains("hide 10"));

        assertEquals(asList("requestStart 10", "available 10", "show 10", "click 10", "hide 10"), listener.calls);
        // A PREDICTED accuracy and a net payout of exactly 1.5 (delta 0) are expected for this
        // placement.
        assertEquals(ImpressionData.PriceAccuracy.PREDICTED, listener.impressionData.getPriceAccuracy());
        assertEquals(1.5, listener.impressionData.getNetPayout(), 0);
    }

    @Test
    public void unknownPlacementIsUnavailableAndItsShowFails() throws Exception {
        Interstitial.request("4711");
        TestSdk.await(() -> listener.calls.contains("unavailable 4711"));
        Interstitial.show("4711", activity);
        TestSdk.await(() -> listener.calls.contains("showFailure 4711"));

        assertEquals(asList("requestStart 4711", "unavailable 4711", "showFailure 4711"), listener.calls);
        // Even a show that fails sets impressionData, with UNDISCLOSED accuracy and the
        // interstitial type.
        assertEquals(ImpressionData.PriceAccuracy.UNDISCLOSED, listener.impressionData.getPriceAccuracy());
        assertEquals(PlacementType.INTERSTITIAL, listener.impressionData.getPlacementType());
    }

    private static List<String> pings(String placementId) {
        try {
            List<String> pings = TestSdk.recorded(StandinServer.TRACKING_PATH, placementId);
            // A GET entry is cut to its first two space-separated tokens, method and path. For
            // example, "GET /track/click more" becomes "GET /track/click". A POST entry is kept
            // whole so that its body can be searched.
            pings.replaceAll(p -> p.startsWith("POST") ? p : p.split(" ", 3)[0] + " " + p.split(" ", 3)[1]);
            return pings;
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the helper can be called inside the lambdas
            // passed to await.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts the recorded event bodies that contain the quoted type and the exact
     * "placement_id":"<id>" pair, using a plain substring match on the raw text.
     */
    private static long events(String type, String placementId) {
        try {
            return TestSdk.recorded(StandinServer.EVENTS_PATH, null).stream()
                    .filter(e -> e.contains("\"" + type + "\"") && e.contains("\"placement_id\":\"" + placementId + "\"")).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
