/*
 * Stand-in for the companion ad SDK's configuration manager (com.fyber.inneractive.sdk.config.IAConfigManager).
 * The configuration is ready and valid once the application context is known; loading it also fetches the remote
 * configuration from the URL in the system property fairbid.globalconfig.endpoint, when set ({"properties": {...}}),
 * and hands its properties on through GlobalConfigManager. The instance side resolves the WebView User-Agent on a
 * background thread and flags it in d.
 */
package com.fyber.inneractive.sdk.config;

import android.content.Context;
import android.webkit.WebSettings;

import com.fyber.inneractive.sdk.util.ContextHolder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IAConfigManager {

    public interface OnConfigurationReadyAndValidListener {
        void onConfigurationReadyAndValid(IAConfigManager manager, boolean isValid, Exception exception);
    }

    private static final IAConfigManager INSTANCE = new IAConfigManager();
    private static final List<OnConfigurationReadyAndValidListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile boolean valid;
    private static final AtomicBoolean GLOBAL_CONFIG_REQUESTED = new AtomicBoolean();

    /** True once the User-Agent returned by a() is resolved. */
    public final AtomicBoolean d = new AtomicBoolean();
    private final AtomicBoolean resolving = new AtomicBoolean();
    private volatile String userAgent;

    private IAConfigManager() {
    }

    public static IAConfigManager e() {
        if (INSTANCE.resolving.compareAndSet(false, true)) {
            new Thread(INSTANCE::resolveUserAgent, "IAConfigManager-ua").start();
        }
        return INSTANCE;
    }

    /** The WebView User-Agent, or the VM's http.agent while it is not resolved. */
    public String a() {
        String ua = userAgent;
        return ua != null ? ua : System.getProperty("http.agent", "");
    }

    private void resolveUserAgent() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (RuntimeException e) {
                userAgent = null;
            }
        }
        d.set(true);
    }

    public static boolean isConfigurationValid() {
        return valid;
    }

    public static void addListener(OnConfigurationReadyAndValidListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(OnConfigurationReadyAndValidListener listener) {
        LISTENERS.remove(listener);
    }

    private static void loadGlobalConfig() {
        String endpoint = System.getProperty("fairbid.globalconfig.endpoint");
        // Fetches waiting for the configuration each load it; the remote configuration is fetched once.
        if (endpoint == null || endpoint.isEmpty() || !GLOBAL_CONFIG_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject properties = new JSONObject(body.toString("UTF-8")).optJSONObject("properties");
            Map<String, String> values = new HashMap<>();
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, properties.getString(key));
                }
            }
            GlobalConfigManager.setGlobalConfig(new GlobalConfig(values));
        } catch (Exception e) {
            // without its remote configuration the SDK keeps the global configuration it has
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Loads the configuration in the background and tells every listener whether it is valid. */
    public static void loadConfiguration() {
        new Thread(() -> {
            loadGlobalConfig();
            valid = ContextHolder.getContext() != null;
            Exception error = valid ? null : new IllegalStateException("Application context unavailable");
            for (OnConfigurationReadyAndValidListener listener : new ArrayList<>(LISTENERS)) {
                listener.onConfigurationReadyAndValid(INSTANCE, valid, error);
            }
        }, "IAConfigManager-load").start();
    }
}
