/*
 * Models a fetch outcome in which a null failure means success. The public constructors always
 * carry a failure, so a success can be built only through the protected no-argument constructor,
 * from a subclass or this package.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * The outcome of a fetch: a success means an ad is cached; otherwise the failure says why not.
 */
public class FetchResult {

    /**
     * One shared failure result of kind NO_FILL.
     */
    public static final FetchResult NO_FILL = new FetchResult(RequestFailure.NO_FILL, "No fill");

    @Nullable
    private final FetchFailure fetchFailure;

    /**
     * A success.
     */
    protected FetchResult() {
        this.fetchFailure = null;
    }

    public FetchResult(@NonNull RequestFailure requestFailure, String message) {
        this(new FetchFailure(requestFailure, message));
    }

    public FetchResult(@NonNull FetchFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public boolean isSuccess() {
        // Success rests only on the absence of a failure, so any result built with a failure
        // reports false here.
        return fetchFailure == null;
    }

    @Nullable
    public FetchFailure getFetchFailure() {
        return fetchFailure;
    }

    @NonNull
    @Override
    public String toString() {
        return isSuccess() ? "FetchResult{success}" : "FetchResult{" + fetchFailure + "}";
    }
}
