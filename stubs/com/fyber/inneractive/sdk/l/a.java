/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.l.a (ad-request URL builder). a() appends to
 * the base URL the query parameters that describe what this SDK can render: api (OpenRTB API frameworks 3,5 =
 * MRAID 1/2) when display ads are on (c_3); protocols (OpenRTB VAST 2/3 and their wrappers) and mimes when video is
 * on (a_5), with WebM added when b is set; lng, the device language.
 */
package com.fyber.inneractive.sdk.l;

import android.net.Uri;

import java.util.Locale;

public final class a {
    private final String base;
    /** VAST video supported. */
    public boolean a_5;
    /** WebM video supported too. */
    public boolean b;
    /** Display (HTML / MRAID) supported. */
    public boolean c_3;

    public a(String base) {
        this.base = base;
    }

    public String a() {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        if (c_3) {
            builder.appendQueryParameter("api", "3,5");
        }
        if (a_5) {
            builder.appendQueryParameter("protocols", "2,3,5,6");
            builder.appendQueryParameter("mimes", b ? "video/mp4,video/webm" : "video/mp4");
        }
        builder.appendQueryParameter("lng", Locale.getDefault().getLanguage());
        return builder.build().toString();
    }
}
