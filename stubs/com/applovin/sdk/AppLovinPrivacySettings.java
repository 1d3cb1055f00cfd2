/*
 * Stand-in for com.applovin.sdk.AppLovinPrivacySettings: keeps the user's consent for this process.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    static volatile Boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
