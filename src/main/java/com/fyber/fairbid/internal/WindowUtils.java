package com.fyber.fairbid.internal;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * What a window draws under the system bars, and the insets of those bars, in px (0 while unknown).
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * True when the window lays itself out under the system bars.
     */
    public static boolean isEdgeToEdge(Window window) {
        // Either flag counts on its own: any set bit makes the window edge-to-edge, as
        // FLAG_LAYOUT_NO_LIMITS does.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0
                || (window.getDecorView().getSystemUiVisibility() & layoutFlags) != 0;
    }

    public static boolean hasTranslucentStatusBar(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    /**
     * A view not attached to a window has no root insets, so the result is 0 until it is attached.
     */
    public static int getTopInset(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets != null ? insets.getSystemWindowInsetTop() : 0;
    }

    public static int getBottomInset(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets != null ? insets.getSystemWindowInsetBottom() : 0;
    }

    /**
     * The height of the status bar over the view's window.
     */
    public static int getSystemUiInset(View view) {
        // Same value as getTopInset, so it is also 0 while the view has no insets.
        return getTopInset(view);
    }
}
