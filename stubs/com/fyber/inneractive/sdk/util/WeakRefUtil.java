/*
 * Stand-in for the companion ad SDK's weak-reference helper (com.fyber.inneractive.sdk.util.WeakRefUtil).
 */
package com.fyber.inneractive.sdk.util;

import java.lang.ref.WeakReference;

public final class WeakRefUtil {
    private WeakRefUtil() {
    }

    /** The referent, or null when the reference itself is null. */
    public static <T> T get(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }
}
