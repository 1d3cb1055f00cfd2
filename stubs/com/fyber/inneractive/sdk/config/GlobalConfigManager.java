/*
 * Stand-in for the companion ad SDK's global configuration manager
 * (com.fyber.inneractive.sdk.config.GlobalConfigManager). It holds the current GlobalConfig and tells every
 * registered listener when a new one is set; a listener added after that is told the current one at once.
 */
package com.fyber.inneractive.sdk.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GlobalConfigManager {

    public interface Listener {
        void onGlobalConfigChanged(GlobalConfig globalConfig);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile GlobalConfig current;

    private GlobalConfigManager() {
    }

    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
        GlobalConfig config = current;
        if (config != null) {
            listener.onGlobalConfigChanged(config);
        }
    }

    public static void setGlobalConfig(GlobalConfig config) {
        current = config;
        for (Listener listener : LISTENERS) {
            listener.onGlobalConfigChanged(config);
        }
    }
}
