/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.util.k (screen size in pixels, read from
 * the application's display metrics; 0 while no context is known).
 */
package com.fyber.inneractive.sdk.util;

import android.content.Context;

public final class k {
    private k() {
    }

    /** Screen width in px. */
    public static int q() {
        Context context = ContextHolder.getContext();
        return context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in px. */
    public static int p() {
        Context context = ContextHolder.getContext();
        return context == null ? 0 : context.getResources().getDisplayMetrics().heightPixels;
    }
}
