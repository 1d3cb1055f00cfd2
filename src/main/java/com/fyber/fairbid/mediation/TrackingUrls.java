package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The URLs pinged for a fill: on impression, on click and (rewarded) on completion; each may be empty.
 */
public final class TrackingUrls {

    /**
     * Shared by every fill without tracking; empty strings, not null, stand for "no URL".
     */
    public static final TrackingUrls EMPTY = new TrackingUrls("", "", "");

    public final String impressionUrl;
    public final String clickUrl;
    public final String completionUrl;

    public TrackingUrls(String impressionUrl, String clickUrl, String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    /**
     * Reads the keys "impression", "click" and "completion"; EMPTY for a null object.
     */
    @NonNull
    public static TrackingUrls fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return EMPTY;
        }
        // optString gives "" for a missing key, so no field built here is null. A non-string value
        // is turned into its string form.
        return new TrackingUrls(json.optString("impression"), json.optString("click"), json.optString("completion"));
    }
}
