package com.fyber.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.fairbid.mediation.MediationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import standin.StandinServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server:
 * mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        try (StandinServer server = StandinServer.start(Paths.get("stubs/standin/config.json"))) {
            System.setProperty("fairbid.config.endpoint", server.url(StandinServer.CONFIG_PATH));
            Robolectric.buildActivity(ExampleActivity.class).setup();

            long deadline = System.currentTimeMillis() + 20_000;
            while (!MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.isDone()
                    && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // runs the activity's listener, posted to the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
