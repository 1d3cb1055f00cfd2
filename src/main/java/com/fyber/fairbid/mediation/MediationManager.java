package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.handler.LtvProviderHandler;
import com.fyber.inneractive.sdk.config.GlobalConfigManager;

/**
 * The SDK's mediation core, created once when the SDK starts: it holds the app's context and pause signal and
 * requests the mediation configuration.
 */
public final class MediationManager {

    private static volatile MediationManager instance;

    public final FairBid.Settings sdkConfig;
    public final ContextReference contextRef;
    public final GlobalPauseSignal globalPauseSignal;
    public final MediateEndpointRequester mediateEndpointRequester;
    public final LtvProviderHandler ltvProviderHandler;

    private MediationManager(@NonNull FairBid.Settings sdkConfig, @NonNull ContextReference contextRef, @NonNull GlobalPauseSignal globalPauseSignal) {
        this.sdkConfig = sdkConfig;
        this.contextRef = contextRef;
        this.globalPauseSignal = globalPauseSignal;
        this.mediateEndpointRequester = new MediateEndpointRequester(sdkConfig.appId, contextRef, ExecutorPool.getExecutor());
        this.ltvProviderHandler = new LtvProviderHandler(contextRef, ExecutorPool.getExecutor());
        GlobalConfigManager.addListener(ltvProviderHandler);
    }

    /**
     * Null before the SDK starts.
     */
    @Nullable
    public static MediationManager getInstance() {
        return instance;
    }

    public static synchronized MediationManager start(@NonNull FairBid.Settings sdkConfig, @NonNull ContextReference contextRef, @NonNull GlobalPauseSignal globalPauseSignal) {
        if (instance == null) {
            instance = new MediationManager(sdkConfig, contextRef, globalPauseSignal);
            instance.mediateEndpointRequester.load();
        }
        return instance;
    }
}
