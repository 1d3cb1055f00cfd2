/*
 * Stand-in for the companion ad SDK's returned ad type (com.fyber.inneractive.sdk.response.ReturnedAdType), as
 * carried by the numeric returned-ad-type header of an ad response: 1 HTML, 2 MRAID, 3 VAST, 4 PMN.
 */
package com.fyber.inneractive.sdk.response;

public enum ReturnedAdType {
    RETURNED_ADTYPE_HTML(1), RETURNED_ADTYPE_MRAID(2), RETURNED_ADTYPE_VAST(3), RETURNED_ADTYPE_PMN(4);

    private final int value;

    ReturnedAdType(int value) {
        this.value = value;
    }

    /** The type with this header value, or null when the value is unknown. */
    public static ReturnedAdType fromValue(int value) {
        for (ReturnedAdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
