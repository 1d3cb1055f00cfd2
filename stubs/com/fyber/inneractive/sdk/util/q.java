/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.util.q (null-safe weak-reference unwrap).
 */
package com.fyber.inneractive.sdk.util;

import java.lang.ref.WeakReference;

public final class q {
    private q() {
    }

    public static <T> T a(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }
}
