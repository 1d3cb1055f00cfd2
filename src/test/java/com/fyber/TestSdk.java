/*
 * Points the SDK's endpoint system properties at paths on one lazily started StandinServer and
 * starts the SDK as test-app. It also gives tests a wait loop that drives the main looper, a
 * filtered view of the requests the server recorded, and a listener that writes each interstitial
 * and rewarded callback as a string. server() is the single entry to the server, so all helpers
 * see the same recorded requests.
 */
package com.fyber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;

import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandinServer;

/**
 * The SDK is started once per process, so all test classes share one started SDK and one stand-in server
 * (src/test/resources/standin-config.json), which also takes the events and pings.
 */
public final class TestSdk {
    /**
     * The property the configuration requester reads for its URL; FairBidStartTest clears it to
     * test the missing-endpoint failure.
     */
    public static final String ENDPOINT = "fairbid.config.endpoint";
    private static StandinServer server;

    private TestSdk() {
    }

    /**
     * synchronized, so callers on different threads cannot start two servers; once started, the
     * server is reused for the rest of the process.
     */
    public static synchronized StandinServer server() throws Exception {
        if (server == null) {
            server = StandinServer.start(Paths.get("src/test/resources/standin-config.json"));
        }
        return server;
    }

    /**
     * Called before every test. Setting the properties again undoes any test that cleared them,
     * and FairBid.start is called with a new activity each time. The result is the shared
     * requester's configuration, waited for up to 10 s.
     */
    public static MediationConfig start() throws Exception {
        System.setProperty(ENDPOINT, server().url(StandinServer.CONFIG_PATH));
        System.setProperty("fairbid.events.endpoint", server().url(StandinServer.EVENTS_PATH));
        // The global config URL carries app_id=test-app in its query, matching the id passed to
        // FairBid.start.
        System.setProperty("fairbid.globalconfig.endpoint", server().url(StandinServer.GLOBAL_CONFIG_PATH + "?app_id=test-app"));
        FairBid.start("test-app", Robolectric.buildActivity(Activity.class).setup().get());
        return MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main thread, advancing its clock, until the condition holds (at most 15 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At the deadline the loop simply ends without failing, so the caller's assertions report
        // the timeout. Each round advances the looper clock by 100 ms and sleeps 10 ms of real
        // time so background threads can post their results.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Formats each matching request as method and path, plus a space and the body when the body is
     * not empty. With query null, every request under pathPrefix matches; otherwise the request's
     * placement query parameter must equal query.
     */
    public static List<String> recorded(String pathPrefix, String query) throws Exception {
        List<String> found = new CopyOnWriteArrayList<>();
        for (StandinServer.Request request : server().requests()) {
            if (request.path.startsWith(pathPrefix) && (query == null || query.equals(request.query.get("placement")))) {
                found.add(request.method + " " + request.path + (request.body.isEmpty() ? "" : " " + request.body));
            }
        }
        return found;
    }

    /** Records the listener calls as "call placementId". */
    public static final class Listener implements InterstitialListener, RewardedListener {
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * volatile, so a value written on another thread is seen by the test thread; onShow and
         * onShowFailure both overwrite it, so it holds the latest impression data.
         */
        public volatile ImpressionData impressionData;

        @Override public void onShow(String id, ImpressionData data) { impressionData = data; calls.add("show " + id); }
        @Override public void onClick(String id) { calls.add("click " + id); }
        @Override public void onHide(String id) { calls.add("hide " + id); }
        @Override public void onShowFailure(String id, ImpressionData data) { impressionData = data; calls.add("showFailure " + id); }
        @Override public void onAvailable(String id) { calls.add("available " + id); }
        @Override public void onUnavailable(String id) { calls.add("unavailable " + id); }
        @Override public void onCompletion(String id, boolean rewarded) { calls.add("completion " + id + " " + rewarded); }
        @Override public void onRequestStart(String id) { calls.add("requestStart " + id); }
    }
}
