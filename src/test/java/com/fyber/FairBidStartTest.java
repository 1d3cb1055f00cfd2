package com.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.adapters.VungleAdapter;
import com.fyber.fairbid.sdk.placements.Placement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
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
        MediationConfig config = MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get(10, TimeUnit.SECONDS);

        Placement placement = config.getMediateResponseParser().placements.get(7);
        assertEquals(Constants.AdType.REWARDED, placement.adType);
        assertEquals("vungle-rewarded", placement.adUnits.get(0).networkModels.get(1).instanceId);
        VungleAdapter adapter = (VungleAdapter) config.getAdapterPool().getAdapter("vungle");
        TestSdk.await(adapter.adapterStarted::isDone);
        assertTrue(adapter.adapterStarted.get(5, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("vungle-rewarded"), adapter.getConfiguration().networkSets.rewardedNetworks);
    }

    @Test
    public void unknownAppIdFailsTheReplacedFuture() throws Exception {
        MediateEndpointRequester requester = new MediateEndpointRequester("unknown-app",
                MediationManager.getInstance().contextRef, ExecutorPool.getExecutor());
        SettableFuture<?>[] seen = new SettableFuture<?>[1];
        requester.addConfigurationListener(() -> seen[0] = requester.configurationCacheFuture);
        requester.load();

        assertSame(requester.configurationCacheFuture, seen[0]);
        assertFailure(requester, "status 404");
    }

    @Test
    public void withoutEndpointTheConfigurationFails() throws Exception {
        System.clearProperty(ENDPOINT);
        MediateEndpointRequester requester = new MediateEndpointRequester("test-app",
                MediationManager.getInstance().contextRef, ExecutorPool.getExecutor());
        requester.load();

        assertFailure(requester, ENDPOINT);
    }

    private static void assertFailure(MediateEndpointRequester requester, String message) throws Exception {
        try {
            requester.configurationCacheFuture.get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
        }
    }
}
