/*
 * Carries what a show request needs. The builder takes the ad type up front and the placement and
 * network model through public fields, and build() copies them into a new instance.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * What to show: the ad type, the placement and the network instance that was fetched.
 */
public final class DisplayOptions {

    private final Constants.AdType adType;
    public final String placementId;
    public final NetworkModel networkModel;

    /**
     * Values are copied at build time, so changing the builder afterwards does not affect options
     * already built. None of the fields is checked for null.
     */
    private DisplayOptions(Builder builder) {
        this.adType = builder.adType;
        this.placementId = builder.placementId;
        this.networkModel = builder.networkModel;
    }

    @NonNull
    public static Builder builder(@NonNull Constants.AdType adType) {
        return new Builder(adType);
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public static final class Builder {
        /**
         * Fixed when the builder is created and cannot be changed afterwards.
         */
        private final Constants.AdType adType;
        public String placementId;
        public NetworkModel networkModel;

        Builder(Constants.AdType adType) {
            this.adType = adType;
        }

        @NonNull
        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
