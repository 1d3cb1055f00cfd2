package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.banner.BannerEvent;
import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.Executor;

/**
 * The events of one display of an ad: display results, clicks, the close, the reward, and adDisplayedListener,
 * which the first display result completes (true if it succeeded, false otherwise).
 */
public final class AdDisplay {

    public final EventStream<DisplayResult> displayEventStream = EventStream.create();
    public final EventStream<Boolean> clickEventStream = EventStream.create();
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    public final EventStream<BannerEvent> adEventsStream = EventStream.create();

    private AdDisplay() {
        displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
            @Override
            public void onEvent(DisplayResult result) {
                adDisplayedListener.set(result.isSuccess);
            }
        }, new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Ends the display: its futures that are still pending fail with a CancellationException.
     */
    public void cancel() {
        adDisplayedListener.cancel(false);
        closeListener.cancel(false);
        rewardListener.cancel(false);
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        @NonNull
        public AdDisplay build() {
            return new AdDisplay();
        }
    }
}
