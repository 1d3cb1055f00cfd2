/*
 * Robolectric tests of SDK start-up against the server that TestSdk starts. They cover the
 * placements and adapters built from the fetched mediation configuration, the failures a request
 * and a banner report when the server does not know the app id, and the configuration failing when
 * the endpoint property is missing. Each test runs after TestSdk.start, which sets the endpoint
 * properties again, so a cleared property does not leak into the next test. The middle test swaps
 * MediationManager's private static instance and FairBid.config, and puts both back in finally.
 */
package com.fyber;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;

import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.adapters.VungleAdapter;
import com.fyber.fairbid.sdk.placements.Placement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FairBidStartTest {
    private static final String ENDPOINT = TestSdk.ENDPOINT;

    @Before
    public void startSdk() throws Exception {
        TestSdk.start();
    }

    @Test
    public void startGetsPlacementsAndStartsConfiguredAdapters() throws Exception {
        // The future completes once the server's configuration is parsed; the 10 s bound turns a
        // hang into a TimeoutException instead of a stuck test.
        MediationConfig config = MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get(10, TimeUnit.SECONDS);

        // The placement looked up by 7, and the ad unit and network entries read from it, come
        // from the configuration file that TestSdk hands to StandinServer, so these expectations
        // change with that file.
        Placement placement = config.getMediateResponseParser().placements.get(7);
        assertEquals(Constants.AdType.REWARDED, placement.adType);
        assertEquals("vungle-rewarded", placement.adUnits.get(0).networkModels.get(1).instanceId);
        VungleAdapter adapter = (VungleAdapter) config.getAdapterPool().getAdapter("vungle");
        // await runs the main looper until the future is done, so start work posted to the main
        // thread can finish; the get after it only reads the result.
        TestSdk.await(adapter.adapterStarted::isDone);
        assertTrue(adapter.adapterStarted.get(5, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("vungle-rewarded"), adapter.getConfiguration().networkSets.rewardedNetworks);
    }

    @Test
    public void withAnUnknownAppIdRequestsAndBannerShowsFail() throws Exception {
        // The SDK starts once per process: this case starts it as an app with an id the server lacks would, then puts
        // back the SDK the other tests share.
        Field instance = MediationManager.class.getDeclaredField("instance");
        // The field is private, hence reflection; the shared instance and config are saved first
        // so that finally can restore them even when an assertion fails.
        instance.setAccessible(true);
        Object shared = instance.get(null);
        FairBid.Settings settings = FairBid.config;
        // With both cleared, FairBid.start below runs as a first start for the unknown id instead
        // of reusing the shared SDK.
        instance.set(null, null);
        FairBid.config = null;
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FairBid.start("unknown-app", activity);
            TestSdk.Listener listener = new TestSdk.Listener();
            Interstitial.setInterstitialListener(listener);
            List<String> bannerErrors = new CopyOnWriteArrayList<>();
            Banner.setBannerListener(new BannerListener() {
                @Override public void onLoad(String id) { }
                @Override public void onShow(@NonNull String id, @NonNull ImpressionData data) { }
                @Override public void onClick(String id) { }
                @Override public void onRequestStart(@NonNull String id) { }
                @Override public void onError(String id, BannerError error) { bannerErrors.add(id + " " + error.getFailure()); }
            });
            Interstitial.request("1");
            Banner.show("2", null, activity);
            // Waits for both results: the interstitial's unavailable call and at least one banner
            // error.
            TestSdk.await(() -> listener.calls.contains("unavailable 1") && !bannerErrors.isEmpty());
            // Cancels the automatic request of placement 1, so no further calls are added to
            // listener.calls while the exact lists below are compared.
            MediationManager.getInstance().interstitialHandler.cancelAutomaticRequest(1);

            // For the unknown app id the requester's future must fail with a message containing
            // the server's 404 status.
            assertFailure(MediationManager.getInstance().mediateEndpointRequester, "status 404");
            // Exactly these two calls in this order: the request starts, then it is reported
            // unavailable, with no other listener call.
            assertEquals(asList("requestStart 1", "unavailable 1"), listener.calls);
            assertEquals(singletonList("2 CONFIGURATION_ERROR"), bannerErrors);
        } finally {
            instance.set(null, shared);
            FairBid.config = settings;
        }
    }

    @Test
    public void withoutEndpointTheConfigurationFails() throws Exception {
        // Clears the property for the requester built below; the next test's TestSdk.start sets it
        // again.
        System.clearProperty(ENDPOINT);
        // A new requester is used instead of the shared one, so the shared SDK's finished
        // configuration stays untouched; load starts the attempt whose future is checked.
        MediateEndpointRequester requester = new MediateEndpointRequester("test-app",
                MediationManager.getInstance().contextRef, ExecutorPool.getExecutor());
        requester.load();

        assertFailure(requester, ENDPOINT);
    }

    /**
     * Passes only if the future fails. A completed future reaches fail(), and a TimeoutException
     * after 10 s propagates. On an ExecutionException the cause's message must contain the given
     * text, and that message also serves as the assertion message.
     */
    private static void assertFailure(MediateEndpointRequester requester, String message) throws Exception {
        try {
            requester.configurationCacheFuture.get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
        }
    }
}
