/*
 * Stand-in for com.vungle.warren.AdConfig: the playback options passed to com.vungle.warren.Vungle.playAd.
 */
package com.vungle.warren;

/**
 * Neither option changes playback in this stub, unlike Vungle, which plays muted when asked.
 */
public class AdConfig {
    boolean muted;
    boolean autoRotate;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }
}
