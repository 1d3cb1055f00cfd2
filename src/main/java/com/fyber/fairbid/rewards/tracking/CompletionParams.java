package com.fyber.fairbid.rewards.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a completion ping: the SDK session and the app's custom parameters of the show.
 */
public final class CompletionParams {

    public final Map<String, Object> params;

    /**
     * Private, so instances come only from Builder.build.
     */
    private CompletionParams(Map<String, Object> params) {
        this.params = params;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private RewardedOptions rewardedOptions;

        @NonNull
        public Builder withRewardedOptions(@Nullable RewardedOptions rewardedOptions) {
            this.rewardedOptions = rewardedOptions;
            return this;
        }

        /**
         * The completion URL itself identifies the fill, so it adds nothing to the body.
         */
        @NonNull
        public CompletionParams build(String completionUrl) {
            // A new map on each build, so two builds from one builder do not share a map.
            Map<String, Object> params = new HashMap<>();
            // Always present, with or without rewarded options.
            params.put("sdk_session_id", Constants.getSdkSessionId());
            // Without rewarded options the custom_parameters key is left out rather than sent
            // empty.
            if (rewardedOptions != null) {
                params.put("custom_parameters", rewardedOptions.getCustomParameters());
            }
            return new CompletionParams(params);
        }
    }
}
