/*
 * Holds one exchange bid response: the ad id read from the auction JSON, the price, markup,
 * config, response headers, metadata and request id, with the network name fixed to the
 * marketplace.
 */
package com.fyber.fairbid.ads.cache;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.model.ad.AdMetadata;

public final class AdResponse {

    public final String adId;
    private final long sessionTimeout;
    public final double price;
    public final String markup;
    public final com.fyber.inneractive.sdk.k.a config;
    public final Map<String, String> headers;
    public final AdMetadata metadata;
    public final String requestId;
    /** An exchange response is a marketplace fill. */
    public final String networkName = Network.FYBERMARKETPLACE.getCanonicalName();

    public AdResponse(JSONObject auction, double price, String markup, com.fyber.inneractive.sdk.k.a config, Map<String, String> headers, AdMetadata metadata, String requestId) throws JSONException {

        // getString throws JSONException when the auction has no id, and the constructor passes it
        // on.
        adId = auction.getString("id");

        long parseResult;
        try {
            // A missing header makes Long.parseLong(null) throw NumberFormatException just as a
            // non-numeric value does, so both fall back to 20; a header of "90" gives 90.
            parseResult = Long.parseLong(headers.get("X-IA-SESSION-TIMEOUT"));
        } catch (NumberFormatException ignored) {
            parseResult = 20;
        }
        sessionTimeout = parseResult;

        this.price = price;
        this.markup = markup;
        this.config = config;
        this.headers = headers;
        this.metadata = metadata;
        this.requestId = requestId;
    }
}
