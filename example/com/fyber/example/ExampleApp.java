/*
 * Runs ExampleActivity under Robolectric against a StandinServer, with the SDK's endpoints pointed
 * at the server through system properties. It steps the main looper until the activity reports it
 * is finished and at least five tracking pings have arrived, or 40 s of wall time pass. On each
 * pass it plays any full-screen marketplace ad the SDK started. It then prints the server's
 * requests by kind and hands the activity to TestSuiteTour, all while the server is still open.
 */
package com.fyber.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;

import standin.StandinServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server, then prints the tracking pings and
 * analytics events the server recorded; then it goes through the test suite the activity opened (TestSuiteTour):
 * mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        try (StandinServer server = StandinServer.start(Paths.get("stubs/standin/config.json"))) {
            // These must be set before buildActivity(...).setup(), which runs onCreate and with it
            // FairBid.start.
            System.setProperty("fairbid.config.endpoint", server.url(StandinServer.CONFIG_PATH));
            System.setProperty("fairbid.events.endpoint", server.url(StandinServer.EVENTS_PATH));
            System.setProperty("fairbid.exchange.endpoint", server.url(StandinServer.EXCHANGE_PATH));
            System.setProperty("fairbid.globalconfig.endpoint", server.url(StandinServer.GLOBAL_CONFIG_PATH + "?app_id=" + ExampleActivity.APP_ID));
            // setup() drives the activity through create, start and resume, so the requests in
            // onCreate are already sent here.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            // Runs the main thread (the stand-in ads play for a second of its clock) until the activity is done
            // and the background pings have arrived.
            long deadline = System.currentTimeMillis() + 40_000;
            while ((!activity.isFinished() || pings(server) < 5) && System.currentTimeMillis() < deadline) {
                // Each pass moves the looper's clock 100 ms, so the activity's 5000 ms delayed
                // rewarded requests run after about 50 passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Peek leaves the intent queued: an intent that is not the full-screen ad, such as
                // the test suite's, stays for TestSuiteTour.
                playFullscreenAd(shadowOf(activity.getApplication()).peekNextStartedActivity());
                // Real sleep lets the server's and SDK's background threads make progress between
                // the looper's simulated steps.
                Thread.sleep(20);
            }
            Thread.sleep(500);
            System.out.println("The stand-in server recorded:");
            for (StandinServer.Request request : server.requests()) {
                // Tracking pings are matched by path prefix; exchange and event requests by exact
                // path.
                if (request.path.startsWith(StandinServer.TRACKING_PATH)) {
                    System.out.println("  ping  " + request.method + " " + request.path + " " + request.query.get("placement")
                            + (request.body.isEmpty() ? "" : " " + request.body));
                } else if (request.path.equals(StandinServer.EXCHANGE_PATH)) {
                    // getJSONObject and getJSONArray throw if a key is absent, which fails the
                    // test.
                    JSONObject auction = new JSONObject(request.body);
                    System.out.println("  auction request placement " + auction.getJSONObject("unit_params").get("placement_id") + ", mediation bids "
                            + auction.getJSONObject("mediation_auction_data").getJSONArray("mediation_bids") + ", gdpr_privacy_consent "
                            + auction.getJSONObject("client_params").getJSONObject("privacy").get("gdpr_privacy_consent"));
                    if (auction.getJSONObject("mediation_auction_data").getJSONArray("").length() > 0) {
                        System.out.println("    with PMN bids " + auction.getJSONObject("mediation_auction_data").getJSONArray(""));
                    }
                } else if (request.path.equals(StandinServer.EVENTS_PATH)) {
                    JSONObject event = new JSONObject(request.body);
                    // optString keeps an event without placement_id from throwing.
                    System.out.println("  event " + event.getString("event") + " placement " + event.getJSONObject("params").optString("placement_id"));
                }
            }
            // Runs inside the try block so the server still answers the test suite's requests.
            TestSuiteTour.run(activity);
        }
    }

    /**
     * The user's part for a full-screen marketplace ad the SDK started: it is shown, tapped and closed.
     */
    private static void playFullscreenAd(Intent started) {
        // Nothing started, or an activity other than the full-screen ad, leaves the queue
        // untouched.
        if (started == null || !InneractiveFullscreenAdActivity.class.getName().equals(started.getComponent().getClassName())) {
            return;
        }
        // Dequeues the intent so the next loop pass does not play the same ad again.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InneractiveFullscreenAdActivity> ad = Robolectric.buildActivity(InneractiveFullscreenAdActivity.class, started).setup();
        // An ACTION_UP at (1,1) goes to the first child of the close control's parent, then the
        // close control is clicked.
        View close = ad.get().getWindow().getDecorView().findViewWithTag("close");
        ((ViewGroup) close.getParent()).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        close.performClick();
        // Ends the ad activity's lifecycle so its close reaches the SDK.
        ad.pause().stop().destroy();
    }

    private static long pings(StandinServer server) {
        // Rescans every recorded request on each call.
        return server.requests().stream().filter(r -> r.path.startsWith(StandinServer.TRACKING_PATH)).count();
    }
}
