/*
 * Sends a map of parameters as a JSON request body with a JSON content type.
 */
package com.fyber.fairbid.http.body;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.request.RequestBody;

import org.json.JSONObject;

import java.util.Map;

/**
 * A POST body of parameters, sent as a JSON object.
 */
public final class ParamsBody implements RequestBody {

    private final Map<String, ?> params;

    public ParamsBody(@NonNull Map<String, ?> params) {
        this.params = params;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getBody() {
        // The JSON is built from the held map on each call, so later changes to the caller's map
        // show up in the body.
        return JSONObject.wrap(params).toString();
    }
}
