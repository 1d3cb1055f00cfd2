/*
 * Serializes the wrapped JSONObject on each getBody call, so later changes to the object show up;
 * the non-empty text makes HttpClient send a POST.
 */
package com.fyber.fairbid.http.request;

import org.json.JSONObject;

public final class JsonRequestBody implements RequestBody {

    private JSONObject json;

    protected JsonRequestBody() {
    }

    public JsonRequestBody(JSONObject json) {
        this.json = json;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getContentType() {
        return "application/json; charset=UTF-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getBody() {
        return this.json.toString();
    }
}
