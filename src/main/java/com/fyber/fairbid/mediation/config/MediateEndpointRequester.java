/*
 * Loads the mediation configuration for one app. load swaps in a fresh pending future and tells
 * the listeners. When the endpoint property is set, it then sends the request on the executor. The
 * response handler passes the JSON to onConfiguration, which parses it into a MediationConfig,
 * starts its adapter pool and completes the future. Each failure path completes that same future
 * with an exception instead.
 */
package com.fyber.fairbid.mediation.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.request.DeviceParams;
import com.fyber.fairbid.http.response.JsonObjectResponseHandler;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Requests the app's mediation configuration from the endpoint in the system property fairbid.config.endpoint
 * (a GET with the app id and the device parameters), parses it and starts the configured adapters.
 * Each load replaces configurationCacheFuture and then runs the configuration listeners.
 */
public final class MediateEndpointRequester {

    /**
     * Volatile, so readers on other threads see the future that the latest load installed. An
     * earlier request still completes the future it captured, not this field.
     */
    public volatile SettableFuture<MediationConfig> configurationCacheFuture = SettableFuture.create();
    /**
     * CopyOnWriteArrayList lets listeners be added while load iterates over them.
     */
    public final Collection<Runnable> configChangedListeners = new CopyOnWriteArrayList<>();
    public final ImpressionsStore impressionsStore = new ImpressionsStore();

    private final String appId;
    private final ContextReference contextRef;
    private final ExecutorService executor;

    public MediateEndpointRequester(@NonNull String appId, @NonNull ContextReference contextRef, @NonNull ExecutorService executor) {
        this.appId = appId;
        this.contextRef = contextRef;
        this.executor = executor;
    }

    public void addConfigurationListener(@NonNull Runnable listener) {
        configChangedListeners.add(listener);
    }

    public void load() {
        final SettableFuture<MediationConfig> future = SettableFuture.create();
        // The future is replaced before the listeners run, so each listener that reads
        // configurationCacheFuture sees the new, still pending one.
        configurationCacheFuture = future;
        for (Runnable listener : configChangedListeners) {
            listener.run();
        }

        final String endpoint = System.getProperty("fairbid.config.endpoint");
        // With no endpoint, nothing is sent and the new future fails at once.
        if (TextUtils.isEmpty(endpoint)) {
            future.setException(new IllegalStateException("No configuration endpoint: the system property fairbid.config.endpoint is not set"));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The params are copied into a new HashMap, so adding app_id writes only to the
                // copy and not to the map DeviceParams returned.
                Map<String, String> params = new HashMap<>(DeviceParams.getDeviceParams(contextRef.getApp()));
                params.put("app_id", appId);
                HttpClient.RequestBuilder<JSONObject> request = HttpClient.<JSONObject>newRequest(endpoint)
                        .setResponseHandler(new JsonObjectResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject json) {
                                onConfiguration(future, json);
                            }

                            @Override
                            public void onError(int statusCode, Map<String, List<String>> headers, String body, Exception e) {
                                future.setException(new IOException("Configuration request failed with status " + statusCode + ": " + body, e));
                            }
                        });
                request.params = params;
                // An exception thrown while building or sending the request also fails the future,
                // so this path does not leave waiters pending.
                try {
                    request.build().call();
                } catch (Exception e) {
                    future.setException(e);
                }
            }
        });
    }

    private void onConfiguration(SettableFuture<MediationConfig> future, JSONObject json) {
        // A null JSON object fails the future, just as a request error does.
        if (json == null) {
            future.setException(new IOException("The configuration is not a JSON object"));
            return;
        }
        MediationConfig config;
        try {
            config = new MediationConfig(new MediateResponseParser(json), contextRef);
        } catch (JSONException e) {
            Logger.error("MediateEndpointRequester - invalid configuration: " + e.getMessage());
            future.setException(e);
            return;
        }
        // The pool is built and its adapters started before the future is set, so anyone who gets
        // the config from the future finds its adapters already started.
        config.getAdapterPool().start();
        future.set(config);
    }
}
