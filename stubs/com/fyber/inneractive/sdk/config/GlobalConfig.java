/*
 * Stand-in for the companion ad SDK's global configuration (com.fyber.inneractive.sdk.config.GlobalConfig):
 * the remote feature properties, by name.
 */
package com.fyber.inneractive.sdk.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GlobalConfig {
    public final Map<String, String> properties;

    public GlobalConfig(Map<String, String> properties) {
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }
}
