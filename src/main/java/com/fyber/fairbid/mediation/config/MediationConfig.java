package com.fyber.fairbid.mediation.config;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The parsed mediation configuration and the pool of the configured networks' adapters.
 */
public final class MediationConfig {

    private final MediateResponseParser mediateResponseParser;
    private final ContextReference contextRef;
    private AdapterPool adapterPool;

    /**
     * Built only from this package: by the endpoint requester and by empty().
     */
    MediationConfig(@NonNull MediateResponseParser mediateResponseParser, @NonNull ContextReference contextRef) {
        this.mediateResponseParser = mediateResponseParser;
        this.contextRef = contextRef;
    }

    /**
     * Stands for the configuration of an app that has none: no networks and no placements, so that each request
     * fails as one for a placement the configuration lacks.
     */
    public static MediationConfig empty(@NonNull ContextReference contextRef) {
        try {
            // Only "placements" is required, and this literal always parses, so the JSONException
            // cannot occur here.
            return new MediationConfig(new MediateResponseParser(new JSONObject().put("placements", new JSONArray())), contextRef);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public MediateResponseParser getMediateResponseParser() {
        return mediateResponseParser;
    }

    /**
     * Made on first use, so that a configuration whose networks are never asked for leaves the adapters as they are.
     */
    public synchronized AdapterPool getAdapterPool() {
        // Synchronized so that concurrent first calls build one pool. Building a pool clears the
        // global NetworkSets shared with every other pool.
        if (adapterPool == null) {
            adapterPool = new AdapterPool(mediateResponseParser, contextRef);
        }
        return adapterPool;
    }

    /**
     * The configuration's default impression values for the ad type (the "defaults" entry named after it), empty
     * when there are none.
     */
    @NonNull
    public JSONObject defaultsFor(@NonNull Constants.AdType adType) {
        // Looked up by the lowercase type name, e.g. INTERSTITIAL gives "interstitial". When there
        // is none, a new empty object is returned each time, so changes to it are not kept.
        JSONObject defaults = mediateResponseParser.defaults.optJSONObject(adType.name().toLowerCase(Locale.ENGLISH));
        return defaults != null ? defaults : new JSONObject();
    }
}
