package com.fyber.fairbid.mediation.abstr;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.concurrency.UiThreadExecutorService;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base of the network adapters. An adapter is configured from the mediation configuration, then started
 * once: onInit validates the configuration (a ConfigurationError disables the adapter), onStart starts the
 * network's SDK, and adapterStarted tells whether it started. fetch loads an ad of an instance through
 * performNetworkFetch and keeps it, by ad type and instance id, until show takes it or it expires.
 */
public abstract class NetworkAdapter {

    /**
     * One adapter per class, shared by every pool that names the network. createAdapterFromKlass
     * fills this map.
     */
    private static final ConcurrentHashMap<Class<? extends NetworkAdapter>, NetworkAdapter> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Completed once by start(). True means started. False means there was no configuration or
     * onInit rejected it. An exception means onStart threw. Async adapters complete it themselves.
     */
    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    public final Executor executorService = ExecutorPool.getExecutor();
    /**
     * Runs tasks on the main thread, in order.
     */
    public final ExecutorService uiThreadExecutorService = new UiThreadExecutorService();

    /**
     * Keyed by key(adType, instanceId), e.g. "INTERSTITIAL/123". Holds at most one waiting ad per
     * key, and a newer fill replaces the older one.
     */
    private final ConcurrentHashMap<String, CachedAd> cachedAds = new ConcurrentHashMap<>();
    /**
     * Same keys as cachedAds. A fill for the key clears its entry.
     */
    private final ConcurrentHashMap<String, FetchFailure> lastFetchFailures = new ConcurrentHashMap<>();

    /**
     * Lets only the first start() call run onInit and onStart, even when calls race.
     */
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
                // The adapter class needs a no-argument constructor. Without one, this fails as an
                // IllegalArgumentException.
                adapter = klass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create adapter " + klass.getName(), e);
            }
            // Two threads may each build an instance. Only the first one stored is returned, and
            // the other is dropped unused.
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
     * Loads an ad for the options' instance. Returns a new future per fetch, which the network may never
     * complete: callers apply a timeout.
     */
    protected abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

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

    /**
     * Whether an expired ad is fetched again, with the options it was fetched with.
     */
    protected boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        return true;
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
        // getConfiguration() is null before configure, so this throws then. A missing key and an
        // empty value both count as empty.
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
            // isDone is checked first so get() never waits on a start that is still pending. A
            // start that failed with an exception reads as false.
            return adapterStarted.isDone() && Boolean.TRUE.equals(adapterStarted.get());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the adapter on the first call; every call returns adapterStarted.
     */
    public SettableFuture<Boolean> start() {
        // Later and concurrent callers get the same future, which may not be complete yet.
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
            // For an async adapter, adapterStarted stays pending until its own code completes it.
            if (!isAdapterStartAsync()) {
                adapterStarted.set(true);
            }
        } catch (RuntimeException e) {
            Logger.error(getMarketingName() + " - failed to start", e);
            adapterStarted.setException(e);
        }
        return adapterStarted;
    }

    /**
     * Fetches an ad through performNetworkFetch. The result is a failure (UNKNOWN) when the network fails the
     * future or throws; a loaded ad is kept for show until it expires.
     */
    public SettableFuture<FetchResult> fetch(@NonNull final FetchOptions fetchOptions) {
        final SettableFuture<FetchResult> result = SettableFuture.create();
        // This key comes from the custom placement id. isReady, show and getLastFetchFailure build
        // theirs from networkModel.instanceId, so both must hold the same value for the ad to be
        // found.
        final String key = key(fetchOptions.getAdType(), fetchOptions.getCustomPlacementId());
        SettableFuture<DisplayableFetchResult> networkFetch;
        try {
            networkFetch = performNetworkFetch(fetchOptions);
        } catch (RuntimeException e) {
            Logger.error(getMarketingName() + " - fetch failed", e);
            networkFetch = SettableFuture.create();
            networkFetch.setException(e);
        }
        networkFetch.addListener(new SettableFuture.Listener<DisplayableFetchResult>() {
            @Override
            public void onComplete(DisplayableFetchResult fetchResult, Throwable error) {
                // There is no result when the future failed or was completed with null.
                if (fetchResult == null) {
                    FetchFailure failure = new FetchFailure(RequestFailure.UNKNOWN, error != null ? error.getMessage() : "No fetch result");
                    lastFetchFailures.put(key, failure);
                    result.set(new FetchResult(failure));
                    return;
                }
                final CachedAd cachedAd = fetchResult.getCachedAd();
                // A success without an ad and without a failure leaves both maps as they were.
                if (fetchResult.isSuccess() && cachedAd != null) {
                    lastFetchFailures.remove(key);
                    cachedAds.put(key, cachedAd);
                    cachedAd.setExpiryListener(new CachedAd.ExpiryListener() {
                        @Override
                        public void onExpired(boolean expired) {
                            // remove(key, cachedAd) succeeds only while this same ad is still
                            // waiting. If show took it or a newer fill replaced it, expiry neither
                            // drops the newer ad nor refetches.
                            if (cachedAds.remove(key, cachedAd) && shouldRefetchOnExpire(cachedAd)) {
                                // The refetch's future is not kept. A fill from it is cached for
                                // show like any other.
                                fetch(fetchOptions);
                            }
                        }
                    });
                } else if (fetchResult.getFetchFailure() != null) {
                    lastFetchFailures.put(key, fetchResult.getFetchFailure());
                }
                result.set(fetchResult);
            }
        }, executorService);
        return result;
    }

    /**
     * The failure of the last fetch for the options' instance, null if it filled or none failed.
     */
    @Nullable
    public FetchFailure getLastFetchFailure(@NonNull DisplayOptions displayOptions) {
        return lastFetchFailures.get(key(displayOptions));
    }

    /**
     * True while an ad fetched for the options' instance waits to be shown.
     */
    public boolean isReady(@NonNull DisplayOptions displayOptions) {
        return cachedAds.containsKey(key(displayOptions));
    }

    /**
     * Shows the ad fetched for the options' instance, once; without one the display reports NOT_READY.
     */
    @NonNull
    public AdDisplay show(@NonNull MediationRequest request, @NonNull MediationResult mediationResult, @NonNull DisplayOptions displayOptions) {
        // remove makes each ad showable once. Of two concurrent show calls, only one gets it.
        CachedAd cachedAd = cachedAds.remove(key(displayOptions));
        if (cachedAd == null) {
            AdDisplay adDisplay = AdDisplay.newBuilder().build();
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            return adDisplay;
        }
        return cachedAd.show(request, mediationResult, displayOptions);
    }

    private static String key(DisplayOptions displayOptions) {
        // Without a networkModel the instance part is "null". That matches only a fetch whose
        // custom placement id was null too.
        return key(displayOptions.getAdType(), displayOptions.networkModel != null ? displayOptions.networkModel.instanceId : null);
    }

    private static String key(Constants.AdType adType, String instanceId) {
        // The ad type's string form and the instance id, e.g. "INTERSTITIAL/123".
        return adType + "/" + instanceId;
    }
}
