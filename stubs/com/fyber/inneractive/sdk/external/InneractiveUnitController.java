/*
 * Stand-in for the companion ad SDK's unit controller (com.fyber.inneractive.sdk.external.InneractiveUnitController):
 * shows the content of its ad spot and reports the ad's events to its listener L. The content is rendered in a
 * WebView; a tap on it is a click, a followed link opens in an external app.
 */
package com.fyber.inneractive.sdk.external;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fyber.inneractive.sdk.spot.AdContent;
import com.fyber.inneractive.sdk.spot.AdSpot;

public abstract class InneractiveUnitController<L> {

    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    protected L eventsListener;
    protected AdSpot adSpot;
    protected boolean destroyed;

    public void setEventsListener(L listener) {
        this.eventsListener = listener;
    }

    public void setAdSpot(AdSpot spot) {
        this.adSpot = spot;
    }

    public AdSpot getAdSpot() {
        return adSpot;
    }

    /** Releases the controller: no more events, and its spot is no longer registered. */
    public void destroy() {
        destroyed = true;
        eventsListener = null;
        if (adSpot != null) {
            InneractiveAdSpotManager.get().unbindSpot(adSpot);
        }
    }

    /** The content to show, or null once destroyed or without a loaded spot. */
    protected AdContent content() {
        return destroyed || adSpot == null ? null : adSpot.getAdContent();
    }

    protected static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    protected final WebView createAdView(final Context context, AdContent content, final Runnable onClick,
                                         final Runnable onOpenExternal) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                onOpenExternal.run();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {
                    // no app handles the link: it stays unopened
                }
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onClick.run();
            }
            return false;
        });
        view.loadDataWithBaseURL(null, content.html, "text/html", "UTF-8", null);
        return view;
    }
}
