package com.fyber.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            System.setProperty("fairbid.config.endpoint", server.url(StandinServer.CONFIG_PATH));
            System.setProperty("fairbid.events.endpoint", server.url(StandinServer.EVENTS_PATH));
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            // Runs the main thread (the stand-in ads play for a second of its clock) until the activity is done
            // and the background pings have arrived.
            long deadline = System.currentTimeMillis() + 20_000;
            while ((!activity.isFinished() || pings(server) < 5) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            Thread.sleep(500);
            System.out.println("The stand-in server recorded:");
            for (StandinServer.Request request : server.requests()) {
                if (request.path.startsWith(StandinServer.TRACKING_PATH)) {
                    System.out.println("  ping  " + request.method + " " + request.path + " " + request.query.get("placement")
                            + (request.body.isEmpty() ? "" : " " + request.body));
                } else if (request.path.equals(StandinServer.EVENTS_PATH)) {
                    JSONObject event = new JSONObject(request.body);
                    System.out.println("  event " + event.getString("event") + " placement " + event.getJSONObject("params").optString("placement_id"));
                }
            }
            TestSuiteTour.run(activity);
        }
    }

    private static long pings(StandinServer server) {
        return server.requests().stream().filter(r -> r.path.startsWith(StandinServer.TRACKING_PATH)).count();
    }
}
