package com.fyber.fairbid.mediation.abstr;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base of the network adapters. An adapter is configured from the mediation configuration, then started
 * once: onInit validates the configuration (a ConfigurationError disables the adapter), onStart starts the
 * network's SDK, and adapterStarted tells whether it started.
 */
public abstract class NetworkAdapter {

    private static final ConcurrentHashMap<Class<? extends NetworkAdapter>, NetworkAdapter> INSTANCES = new ConcurrentHashMap<>();

    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    public final Executor executorService = ExecutorPool.getExecutor();

    private final AtomicBoolean startCalled = new AtomicBoolean();
    private volatile AdapterConfiguration configuration;
    private volatile ContextReference contextReference;

    public static class ConfigurationError extends Exception {
        public ConfigurationError(String message) {
            super(message);
        }
    }

    /**
     * The one instance of the adapter class: the AdapterPool configures and starts it, and other callers get
     * that same instance.
     */
    @NonNull
    public static NetworkAdapter createAdapterFromKlass(@NonNull Class<? extends NetworkAdapter> klass) {
        NetworkAdapter adapter = INSTANCES.get(klass);
        if (adapter == null) {
            try {
                adapter = klass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create adapter " + klass.getName(), e);
            }
            NetworkAdapter existing = INSTANCES.putIfAbsent(klass, adapter);
            if (existing != null) {
                adapter = existing;
            }
        }
        return adapter;
    }

    public abstract boolean areCredentialsAvailable();

    public abstract List<String> getActivities();

    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();

    public abstract EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities();

    @NonNull
    public abstract List<String> getCredentialsInfo();

    @DrawableRes
    public abstract int getIconResource();

    public abstract String getMarketingVersion();

    @Nullable
    public abstract Network getNetwork();

    public abstract List<String> getPermissions();

    public abstract boolean isOnBoard();

    public abstract boolean onBackPressed();

    protected abstract void onInit() throws ConfigurationError;

    protected abstract void onStart();

    /**
     * 1 = consent given, 0 = refused, any other value = unknown.
     */
    public abstract void setGdprConsent(int consent);

    /**
     * False: the adapter counts as started once onStart returns. True: the subclass completes adapterStarted
     * itself.
     */
    protected boolean isAdapterStartAsync() {
        return false;
    }

    public final void configure(@NonNull AdapterConfiguration configuration, @NonNull ContextReference contextReference) {
        this.configuration = configuration;
        this.contextReference = contextReference;
    }

    /**
     * Null until the adapter is configured.
     */
    @Nullable
    public AdapterConfiguration getConfiguration() {
        return configuration;
    }

    protected boolean isConfigEmpty(String key) {
        return TextUtils.isEmpty(getConfiguration().getValue(key));
    }

    public ContextReference getContextReference() {
        return contextReference;
    }

    public String getCanonicalName() {
        Network network = getNetwork();
        return network != null ? network.getCanonicalName() : getClass().getSimpleName();
    }

    public String getMarketingName() {
        Network network = getNetwork();
        return network != null ? network.getMarketingName() : getClass().getSimpleName();
    }

    /**
     * True once the adapter has started.
     */
    public boolean isInitialized() {
        try {
            return adapterStarted.isDone() && Boolean.TRUE.equals(adapterStarted.get());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the adapter on the first call; every call returns adapterStarted.
     */
    public SettableFuture<Boolean> start() {
        if (!startCalled.compareAndSet(false, true)) {
            return adapterStarted;
        }
        if (configuration == null) {
            Logger.error(getMarketingName() + " - cannot start without a configuration");
            adapterStarted.set(false);
            return adapterStarted;
        }
        try {
            onInit();
        } catch (ConfigurationError e) {
            Logger.error(getMarketingName() + " - configuration error: " + e.getMessage());
            adapterStarted.set(false);
            return adapterStarted;
        }
        try {
            onStart();
            if (!isAdapterStartAsync()) {
                adapterStarted.set(true);
            }
        } catch (RuntimeException e) {
            Logger.error(getMarketingName() + " - failed to start", e);
            adapterStarted.setException(e);
        }
        return adapterStarted;
    }
}
