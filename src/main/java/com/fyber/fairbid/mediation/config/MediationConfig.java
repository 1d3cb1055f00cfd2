package com.fyber.fairbid.mediation.config;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The parsed mediation configuration and the pool of the configured networks' adapters.
 */
public final class MediationConfig {

    private final MediateResponseParser mediateResponseParser;
    private final AdapterPool adapterPool;

    MediationConfig(@NonNull MediateResponseParser mediateResponseParser, @NonNull ContextReference contextRef) {
        this.mediateResponseParser = mediateResponseParser;
        this.adapterPool = new AdapterPool(mediateResponseParser, contextRef);
    }

    public MediateResponseParser getMediateResponseParser() {
        return mediateResponseParser;
    }

    public AdapterPool getAdapterPool() {
        return adapterPool;
    }

    /**
     * The configuration's default impression values for the ad type (the "defaults" entry named after it), empty
     * when there are none.
     */
    @NonNull
    public JSONObject defaultsFor(@NonNull Constants.AdType adType) {
        JSONObject defaults = mediateResponseParser.defaults.optJSONObject(adType.name().toLowerCase(Locale.ENGLISH));
        return defaults != null ? defaults : new JSONObject();
    }
}
