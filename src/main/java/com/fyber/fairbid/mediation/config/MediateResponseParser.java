package com.fyber.fairbid.mediation.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the mediation configuration served for an app:
 * <pre>
 * {
 *   "networks":   { "&lt;network&gt;": { "app_id": "...", ... }, ... },
 *   "placements": [ { "id": 1001, "name": "...", "ad_type": "interstitial|rewarded|banner",
 *                     "waterfall": [ { "network": "&lt;network&gt;", "instance_id": "...",
 *                                      "programmatic": false, "pricing_value": 0.0,
 *                                      "instance_data": { ... } }, ... ] }, ... ],
 *   "parameters": { ... },
 *   "defaults":   { "&lt;ad type&gt;": { ... } },
 *   "exchange_url": "..."
 * }
 * </pre>
 * Network names are canonical names; "networks" holds each network's settings, which its adapter reads. Each
 * placement's waterfall becomes its one ad unit, whose id is the placement id. An instance's "pricing_value" is the
 * payout its fill reports (0, undisclosed, when left out). "programmatic", "instance_data", "parameters" and
 * "defaults" may be left out. A placement with an "auction" object ({"timeout_ms": ...}) runs the
 * exchange auction, at exchange_url, after its waterfall.
 */
public final class MediateResponseParser {

    public final Map<Integer, Placement> placements = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> networks = new LinkedHashMap<>();
    public final Map<String, Object> parameters;
    /** The auction settings of the placements that run the auction, by placement id. */
    public final Map<Integer, PlacementConfig> auctions = new LinkedHashMap<>();
    @Nullable
    public final String exchangeUrl;
    final JSONObject defaults;

    public MediateResponseParser(@NonNull JSONObject json) throws JSONException {
        JSONObject networksJson = json.optJSONObject("networks");
        if (networksJson != null) {
            // Names are lowercased with the English locale so the result does not depend on the
            // device locale. Of two names differing only in case, the later one wins.
            for (Iterator<String> names = networksJson.keys(); names.hasNext(); ) {
                String name = names.next();
                Map<String, String> settings = new HashMap<>();
                // Each value is stored as text. Numbers and booleans become their literal, nested
                // objects and arrays their JSON text, and JSON null becomes "null".
                for (Map.Entry<String, Object> setting : toMap(networksJson.getJSONObject(name)).entrySet()) {
                    settings.put(setting.getKey(), String.valueOf(setting.getValue()));
                }
                networks.put(name.toLowerCase(Locale.ENGLISH), settings);
            }
        }

        // "placements" is required. Without it, or with a malformed placement, the whole
        // configuration fails with a JSONException.
        JSONArray placementsJson = json.getJSONArray("placements");
        for (int i = 0; i < placementsJson.length(); i++) {
            Placement placement = parsePlacement(placementsJson.getJSONObject(i));
            // A repeated id replaces the earlier placement but keeps that placement's position in
            // the order.
            placements.put(placement.id, placement);
            JSONObject auction = placementsJson.getJSONObject(i).optJSONObject("auction");
            if (auction != null) {
                // Defaults to a 3000 ms timeout when the auction object has none.
                auctions.put(placement.id, new PlacementConfig(auction.optLong("timeout_ms", 3000)));
            }
        }

        parameters = toMap(json.optJSONObject("parameters"));
        // Null when "exchange_url" is absent.
        exchangeUrl = json.optString("exchange_url", null);
        // A "defaults" value that is not an object throws, failing the configuration.
        defaults = json.has("defaults") ? json.getJSONObject("defaults") : new JSONObject();
    }

    private static Placement parsePlacement(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        // Without a "name", the placement is named after its id, e.g. 1001 gives "1001".
        String name = json.optString("name", String.valueOf(id));
        // The ad type is case-insensitive, e.g. "rewarded" gives REWARDED.
        String adType = json.getString("ad_type").toUpperCase(Locale.ENGLISH);
        Constants.AdType type;
        try {
            type = Constants.AdType.valueOf(adType);
        } catch (IllegalArgumentException e) {
            // An unknown ad type fails the whole configuration rather than skipping this one
            // placement.
            throw new JSONException("Unknown ad type " + adType + " in placement " + id);
        }

        List<NetworkModel> waterfall = new ArrayList<>();
        JSONArray waterfallJson = json.getJSONArray("waterfall");
        for (int i = 0; i < waterfallJson.length(); i++) {
            JSONObject instance = waterfallJson.getJSONObject(i);
            waterfall.add(new NetworkModel(
                    instance.getString("network").toLowerCase(Locale.ENGLISH),
                    -1,
                    instance.optBoolean("programmatic") ? NetworkModel.MediationType.PROGRAMMATIC_MEDIATION
                            : NetworkModel.MediationType.TRADITIONAL_MEDIATION,
                    String.valueOf(id),
                    instance.getString("instance_id"),
                    Collections.emptyList(),
                    toMap(instance.optJSONObject("instance_data")),
                    instance.optDouble("pricing_value", 0)));
        }

        // The single ad unit's id is the placement id as text.
        AdUnit adUnit = new AdUnit(name, String.valueOf(id), Collections.emptyList(), waterfall,
                Collections.<String, Object>emptyMap());
        return new Placement(id, name, type, Collections.singletonList(adUnit));
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // A null object, meaning an optional field was left out, gives an empty map. Values stay
        // as org.json returns them, including nested JSONObject and JSONArray values.
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        }
        return map;
    }
}
