package com.fyber.fairbid.ads;

import androidx.annotation.NonNull;

/**
 * A banner size in dp; a width of -1 spans the full width of the screen, a height of 0 is left to the network.
 */
public final class CreativeSize {

    /**
     * A width, not a dp value: marks a size that spans the screen.
     */
    public static final int FULL_WIDTH = -1;

    public static final CreativeSize BANNER_320_50 = new CreativeSize(320, 50);
    public static final CreativeSize BANNER_HEIGHT_50 = new CreativeSize(FULL_WIDTH, 50);
    public static final CreativeSize BANNER_HEIGHT_90 = new CreativeSize(FULL_WIDTH, 90);
    public static final CreativeSize SMART_BANNER = new CreativeSize(FULL_WIDTH, 0);

    public final int width;
    public final int height;

    public CreativeSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, BANNER_320_50 prints "320x50" and BANNER_HEIGHT_50 prints "full widthx50".
        return (width == FULL_WIDTH ? "full width" : String.valueOf(width)) + "x" + height;
    }
}
