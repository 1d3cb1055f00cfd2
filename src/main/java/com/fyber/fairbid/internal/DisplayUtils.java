package com.fyber.fairbid.internal;

import android.content.Context;

/**
 * Converts dp to px with the display density of a context.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 3 dp at density 2.625 is 7.875, so 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
