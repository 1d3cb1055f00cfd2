package com.fyber.fairbid.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The child object under key, or an empty object when there is none; never null.
     */
    @NonNull
    public static JSONObject optObject(@NonNull JSONObject json, String key) {
        // A key holding a non-object value also yields a new empty object, one not linked to json.
        JSONObject child = json.optJSONObject(key);
        return child != null ? child : new JSONObject();
    }
}
