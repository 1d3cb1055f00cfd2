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

    public final EventStream<DisplayResult> displayEventStream;
    public final EventStream<Boolean> clickEventStream;
    public final SettableFuture<Boolean> closeListener;
    public final SettableFuture<Boolean> rewardListener;
    /**
     * Always created here; the builder can't supply it.
     */
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    public final EventStream<BannerEvent> adEventsStream = EventStream.create();

    private AdDisplay(Builder builder) {
        displayEventStream = builder.displayEventsStream != null ? builder.displayEventsStream : EventStream.<DisplayResult>create();
        clickEventStream = builder.clickEventsStream != null ? builder.clickEventsStream : EventStream.<Boolean>create();
        closeListener = builder.closeResult != null ? builder.closeResult : SettableFuture.<Boolean>create();
        rewardListener = builder.videoCompletionResult != null ? builder.videoCompletionResult : SettableFuture.<Boolean>create();
        // Only the first display result counts, since later set() calls on the future do nothing.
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
        // Futures that are already completed keep their result.
        adDisplayedListener.cancel(false);
        // This may be the builder's future, which the adapter also holds, so cancelling it ends
        // that future too.
        closeListener.cancel(false);
        rewardListener.cancel(false);
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Streams and futures an adapter already feeds (null: a new one); videoCompletionResult becomes the reward.
     */
    public static final class Builder {
        public EventStream<DisplayResult> displayEventsStream;
        public EventStream<Boolean> clickEventsStream;
        public SettableFuture<Boolean> closeResult;
        public SettableFuture<Boolean> videoCompletionResult;

        @NonNull
        public AdDisplay build() {
            return new AdDisplay(this);
        }
    }
}
