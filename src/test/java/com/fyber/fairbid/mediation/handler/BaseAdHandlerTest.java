/*
 * Checks how the interstitial handler turns display error events into availability reports and
 * retries. Each test builds a handler around a one-thread scheduler that records every delay given
 * in seconds. The fetched helper sends an error event that carries an already-completed fetch,
 * then waits for the listener's next report, so reports arrive in the order the events were sent.
 */
package com.fyber.fairbid.mediation.handler;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fyber.FairBid;
import com.fyber.TestSdk;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.concurrency.UiThreadExecutorService;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseAdHandlerTest {
    private static final Constants.AdType TYPE = Constants.AdType.INTERSTITIAL;

    /** Records the delays of the retries it schedules (in seconds). */
    private final List<Long> retries = new CopyOnWriteArrayList<>();
    /**
     * Only the Runnable overload of schedule is overridden, and only delays in seconds are
     * recorded; every call still goes on to the real executor, so the scheduled task does run.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            if (unit == TimeUnit.SECONDS) {
                retries.add(delay);
            }
            return super.schedule(task, delay, unit);
        }
    };
    private final TestSdk.Listener listener = new TestSdk.Listener();
    private GlobalPauseSignal pauseSignal;
    private InterstitialHandler handler;

    @Before
    public void createHandler() throws Exception {
        MediationConfig config = TestSdk.start();
        pauseSignal = new GlobalPauseSignal(RuntimeEnvironment.getApplication());
        handler = new InterstitialHandler(FairBid.config, scheduler, pauseSignal, new UiThreadExecutorService(), config);
        handler.setListener(listener);
    }

    /** Drops the pending retries, which would otherwise reach the shared SDK's listeners in later tests. */
    @After
    public void dropRetries() {
        scheduler.shutdownNow();
    }

    @Test
    public void failedFetchRetriesOncePerPlacementAndResumeRestartsOnlyPendingRetries() throws Exception {
        // Two no-fills for placement 5 and one for placement 6 record just two 10-second retries,
        // one per placement. So a second failure for a placement that already has a retry pending
        // schedules no new one.
        fetched(5, FetchResult.NO_FILL);
        fetched(5, FetchResult.NO_FILL);
        fetched(6, FetchResult.NO_FILL);
        assertEquals(asList(10L, 10L), retries);

        // An empty FetchResult subclass counts as a fill, so placement 5 turns available and its
        // pending retry is no longer wanted.
        fetched(5, new FetchResult() { });
        assertEquals(asList("unavailable 5", "unavailable 5", "unavailable 6", "available 5"), listener.calls);

        // Pausing then resuming schedules the retries anew; only placement 6 is still unavailable,
        // so exactly one more 10-second delay is recorded, giving three.
        pauseSignal.pause();
        pauseSignal.resume();
        assertEquals(asList(10L, 10L, 10L), retries);
    }

    @Test
    public void errorWithoutFetchIsUnavailableWithoutRetry() throws Exception {
        // The event carries only a type and a placement, with no fetch future; the handler reports
        // unavailable and schedules nothing.
        handler.onEvent(new DisplayEvents.ErrorEvent(TYPE, 4));
        TestSdk.await(() -> !listener.calls.isEmpty());

        assertEquals(Collections.singletonList("unavailable 4"), listener.calls);
        assertTrue(retries.isEmpty());
    }

    private void fetched(int placementId, FetchResult result) throws InterruptedException {
        // The call count is taken first, so the wait below ends only on a report caused by this
        // event.
        int calls = listener.calls.size();
        SettableFuture<FetchResult> future = SettableFuture.create();
        future.set(result);
        handler.onEvent(new DisplayEvents.ErrorEvent(TYPE, placementId, future));
        TestSdk.await(() -> listener.calls.size() > calls);
    }
}
