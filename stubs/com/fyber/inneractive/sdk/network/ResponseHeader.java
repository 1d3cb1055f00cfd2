/*
 * Stand-in for the companion ad SDK's ad-response headers (com.fyber.inneractive.sdk.network.ResponseHeader).
 * The stand-in's header name is the constant's name in lower case with '-' for '_' (e.g. "ad-timeout").
 */
package com.fyber.inneractive.sdk.network;

import java.util.Locale;

public enum ResponseHeader {
    SESSION_ID, AD_DOMAIN, CREATIVE_ID, CAMPAIGN_ID, AD_NETWORK, AD_TIMEOUT;

    public final String key = name().toLowerCase(Locale.ROOT).replace('_', '-');
}
