/*
 * Stand-in for com.tapjoy.TJPlacement: one placement request. Content is available for a placement the
 * inventory lists, or for a programmatic request whose auction data is non-empty; it can be shown once.
 */
package com.tapjoy;

import android.text.TextUtils;

import java.util.HashMap;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private String mediationName;
    private String adapterVersion;
    private HashMap<String, String> auctionData;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    /** Success with content (then content ready), success without content (no fill), or failure. */
    public synchronized void requestContent() {
        final TJPlacement placement = this;
        if (!Tapjoy.isConnected() || TextUtils.isEmpty(name)) {
            final TJError error = new TJError(-1, Tapjoy.isConnected() ? "No placement name" : "Not connected");
            Tapjoy.post(() -> listener.onRequestFailure(placement, error));
            return;
        }
        contentAvailable = auctionData != null ? hasBid(auctionData) : standin.Inventory.has("tapjoy", name);
        Tapjoy.log("request " + name + " via " + mediationName + " " + adapterVersion + ": "
                + (contentAvailable ? "content" : "no content"));
        Tapjoy.post(() -> listener.onRequestSuccess(placement));
        if (contentAvailable) {
            Tapjoy.post(() -> listener.onContentReady(placement));
        }
    }

    public synchronized boolean isContentAvailable() {
        return contentAvailable;
    }

    /**
     * Shows the content once: show, then video start and completion to the global video listener (read when
     * they run, so one set in onContentShow is told), a click, and the dismiss, these once the content has played.
     */
    public synchronized void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        final TJPlacement placement = this;
        Tapjoy.post(() -> listener.onContentShow(placement));
        // Start and completion both arrive after the play time here, whereas the real SDK reports
        // onVideoStart when the video begins.
        Tapjoy.play(() -> {
            TJVideoListener video = Tapjoy.videoListener();
            if (video != null) {
                video.onVideoStart();
                video.onVideoComplete();
            }
        });
        Tapjoy.play(() -> listener.onClick(placement));
        Tapjoy.play(() -> listener.onContentDismiss(placement));
    }

    private static boolean hasBid(HashMap<String, String> auctionData) {
        for (String value : auctionData.values()) {
            if (!TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
