/*
 * Stand-in for the companion ad SDK's event fields (com.fyber.inneractive.sdk.events.EventField), read from the
 * ad-response headers; same header naming as network.ResponseHeader (e.g. "returned-ad-type").
 */
package com.fyber.inneractive.sdk.events;

import java.util.Locale;

public enum EventField {
    RETURNED_AD_TYPE, AD_NETWORK, SESSION_ID, CONTENT_ID, AD_UNIT_DISPLAY_TYPE;

    public final String key = name().toLowerCase(Locale.ROOT).replace('_', '-');
}
