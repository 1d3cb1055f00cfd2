package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Options of a rewarded show: custom parameters passed on with the completion (e.g. for server-side rewarding).
 */
public final class RewardedOptions {

    private final Map<String, String> customParameters;

    public RewardedOptions(@NonNull Map<String, String> customParameters) {
        // The map is copied and then wrapped, so later changes to the caller's map don't show here
        // and the returned map can't be modified.
        this.customParameters = Collections.unmodifiableMap(new HashMap<>(customParameters));
    }

    @NonNull
    public Map<String, String> getCustomParameters() {
        return customParameters;
    }
}
