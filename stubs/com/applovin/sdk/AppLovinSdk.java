/*
 * Stand-in for com.applovin.sdk.AppLovinSdk: one instance per SDK key, created with its settings and the
 * application context. Ads are served by its ad service once initializeSdk has run.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdk {
    /** Version of this stand-in; the adapter reads it by reflection. */
    public static final String VERSION = "9.4.2";

    private static final Map<String, AppLovinSdk> INSTANCES = new ConcurrentHashMap<>();

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private final Context context;
    private final AppLovinAdService adService = new AppLovinAdService(this);
    private volatile String pluginVersion;
    private volatile String mediationProvider;
    volatile boolean initialized;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings, Context context) {
        this.sdkKey = sdkKey;
        this.settings = settings;
        this.context = context;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return INSTANCES.computeIfAbsent(sdkKey, key -> new AppLovinSdk(key, settings, context));
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public void initializeSdk() {
        initialized = true;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
