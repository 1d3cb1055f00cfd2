/*
 * Stand-in for com.applovin.sdk.AppLovinSdkSettings: options given to AppLovinSdk.getInstance.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
