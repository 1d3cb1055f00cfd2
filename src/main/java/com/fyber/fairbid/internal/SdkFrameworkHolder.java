package com.fyber.fairbid.internal;

/**
 * The framework a plugin wrapper runs the SDK in (e.g. "unity3d"); null for a plain Android app.
 */
public final class SdkFrameworkHolder {

    /**
     * Volatile, so a value set on one thread is seen by the others.
     */
    public static volatile String framework;
    /** The plugin wrapper's version, with framework. */
    public static volatile String version;

    private SdkFrameworkHolder() {
    }
}
