/*
 * Stand-in for the companion ad SDK's application-context holder (com.fyber.inneractive.sdk.util.ContextHolder).
 * The context is the running application, read from the framework's ActivityThread.
 */
package com.fyber.inneractive.sdk.util;

import android.content.Context;

public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    public static Context getContext() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app != null) {
                    context = ((Context) app).getApplicationContext();
                }
            } catch (Exception e) {
                return null;
            }
        }
        return context;
    }
}
