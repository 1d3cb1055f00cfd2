/*
 * Pairs a request-failure kind with a free-text message to explain why a fetch produced no ad.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a fetch brought no ad.
 */
public final class FetchFailure {
    public final RequestFailure errorType;
    public final String message;

    public FetchFailure(@NonNull RequestFailure errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the kind, then the message in parentheses, such as NO_FILL (No fill); a null
        // message prints as null.
        return errorType + " (" + message + ")";
    }
}
