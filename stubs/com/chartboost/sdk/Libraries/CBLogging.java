/*
 * Stand-in for com.chartboost.sdk.Libraries.CBLogging: the log levels Chartboost.setLoggingLevel takes.
 */
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    private CBLogging() {
    }

    public enum Level {
        NONE, ALL
    }
}
