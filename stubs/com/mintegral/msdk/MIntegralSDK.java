/*
 * Stand-in for com.mintegral.msdk.MIntegralSDK: builds the configuration map, initialises the SDK state from it
 * and records the consent status.
 */
package com.mintegral.msdk;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_KEY = "appKey";

    protected MIntegralSDK() {
    }

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Application application) {
        if (configuration == null || application == null) {
            throw new IllegalArgumentException("configuration and application are required");
        }
        SdkState.init(configuration.get(KEY_APP_ID), configuration.get(KEY_APP_KEY));
    }

    public void setConsentStatus(Context context, int status) {
        SdkState.setConsentStatus(status);
    }
}
