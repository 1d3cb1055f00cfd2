package com.fyber.fairbid.auction;

import com.fyber.fairbid.http.HttpUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Container for the response itself from the exchange, as well as the headers of the exchange. */
public final class AuctionHttpResponse {
    final JSONObject body;
    public final Map<String, String> headers;

    public AuctionHttpResponse(Map<String, List<String>> headers, JSONObject body) {
        // Each header name keeps a single string, built by HttpUtils.flattenHeaders from its list
        // of values.
        this.headers = HttpUtils.flattenHeaders(headers);
        this.body = body;
    }
}
