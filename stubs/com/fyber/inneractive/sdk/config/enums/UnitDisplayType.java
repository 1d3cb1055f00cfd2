/*
 * Stand-in for the companion ad SDK's unit display type (com.fyber.inneractive.sdk.config.enums.UnitDisplayType).
 */
package com.fyber.inneractive.sdk.config.enums;

import java.util.Locale;

public enum UnitDisplayType {
    BANNER, INTERSTITIAL, REWARDED, DEFAULT;

    /** The type whose name matches value (any case); DEFAULT for a missing or unknown value. */
    public static UnitDisplayType fromValue(String value) {
        if (value != null) {
            for (UnitDisplayType type : values()) {
                if (type.name().equals(value.toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return DEFAULT;
    }
}
