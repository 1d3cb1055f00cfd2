/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.h.b (ad-response header keys; same header
 * naming as network.ResponseHeader).
 */
package com.fyber.inneractive.sdk.h;

import java.util.Locale;

public enum b {
    RETURNED_AD_TYPE;

    public final String x = name().toLowerCase(Locale.ROOT).replace('_', '-');
}
