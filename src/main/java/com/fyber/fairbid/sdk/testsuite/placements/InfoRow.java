package com.fyber.fairbid.sdk.testsuite.placements;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * Immutable data for one two-line info row in the list.
 */
public final class InfoRow {
    final String subtitle;
    /**
     * Decides whether the subtitle is shown, independent of whether subtitle is null.
     */
    final boolean hasSubtitle;
    /**
     * A string resource id; iconRes is a drawable resource id.
     */
    final int titleRes;
    final int iconRes;
    /**
     * A highlighted row draws its title in the fb_ts_sad color instead of the primary list color.
     */
    public final boolean highlighted;

    /**
     * Construct a new {@code InfoRow}.
     * @param titleRes the first line to display in this block.
     * @param hasSubtitle the flag indicating whether this {@code InfoRow} has a secondary line
     *                    or not.
     * @param subtitle the secondary line to display in this block.
     */
    public InfoRow(@StringRes final int titleRes,
                   @DrawableRes final int iconRes,
                   final boolean highlighted,
                   final boolean hasSubtitle,
                   final String subtitle) {
        this.subtitle = subtitle;
        this.hasSubtitle = hasSubtitle;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.highlighted = highlighted;
    }
}
