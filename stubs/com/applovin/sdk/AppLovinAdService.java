/*
 * Stand-in for com.applovin.sdk.AppLovinAdService: loads one ad for a zone. A zone the mediation
 * configuration names is filled; any other zone, or a load before initializeSdk, gets no fill (204).
 * Results are posted to the main thread.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import standin.Inventory;

public final class AppLovinAdService {
    private static final int NO_FILL = 204;

    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        final boolean filled = sdk.initialized && Inventory.has("applovin", zoneId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (filled) {
                listener.adReceived(new ZoneAd(zoneId));
            } else {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }

    private static final class ZoneAd implements AppLovinAd {
        private final String zoneId;

        ZoneAd(String zoneId) {
            this.zoneId = zoneId;
        }

        @Override
        public String getZoneId() {
            return zoneId;
        }
    }
}
