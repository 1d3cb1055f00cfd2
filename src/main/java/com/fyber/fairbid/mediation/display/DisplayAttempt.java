/*
 * Holds, for one fetch, the future of its result, the adapter doing the fetch and the options for
 * showing a fill.
 */
package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * One fetch from a network instance and what to show if it fills.
 */
public final class DisplayAttempt {
    public final SettableFuture<FetchResult> fetchFuture;
    public final NetworkAdapter adapter;
    public final DisplayOptions displayOptions;
    /**
     * Unlike the final fields above, these two can change after construction; they start as false
     * and null.
     */
    public boolean failed;
    public String errorMessage;

    public DisplayAttempt(@NonNull SettableFuture<FetchResult> fetchFuture, @NonNull NetworkAdapter adapter, @NonNull DisplayOptions displayOptions) {
        this.fetchFuture = fetchFuture;
        this.adapter = adapter;
        this.displayOptions = displayOptions;
    }
}
