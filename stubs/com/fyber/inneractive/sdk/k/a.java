/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.k.a (the returned ad type of an ad
 * response, a creative content type).
 */
package com.fyber.inneractive.sdk.k;

import com.fyber.inneractive.sdk.response.ContentType;

public enum a implements ContentType {
    RETURNED_ADTYPE_HTML, RETURNED_ADTYPE_MRAID, RETURNED_ADTYPE_VAST
}
