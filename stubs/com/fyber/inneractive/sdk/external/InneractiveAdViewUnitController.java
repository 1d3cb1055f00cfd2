/*
 * Stand-in for the companion ad SDK's banner unit controller
 * (com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController). bindView adds the ad view, 50 dp high and
 * either the group's full width or 320 dp wide, to a ViewGroup; the impression is reported once, after the view is
 * first attached to a window.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fyber.inneractive.sdk.spot.AdContent;
import com.fyber.inneractive.sdk.util.ContextHolder;

public final class InneractiveAdViewUnitController extends InneractiveUnitController<InneractiveAdViewEventsListener> {
    private static final int WIDTH_DP = 320;
    private static final int HEIGHT_DP = 50;

    private final boolean fullWidth;
    private WebView adView;
    private boolean impressionSent;

    public InneractiveAdViewUnitController(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void bindView(ViewGroup group) {
        AdContent content = content();
        if (content == null) {
            if (eventsListener != null) {
                eventsListener.onAdEnteredErrorState(adSpot, new AdDisplayError("No ad content to show"));
            }
            return;
        }
        Context context = group.getContext();
        if (adView == null) {
            adView = createAdView(context, content, () -> {
                if (eventsListener != null) {
                    eventsListener.onAdClicked(adSpot);
                }
            }, () -> {
                if (eventsListener != null) {
                    eventsListener.onAdWillOpenExternalApp(adSpot);
                }
            });
            adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.post(() -> {
                        if (!impressionSent && eventsListener != null) {
                            impressionSent = true;
                            eventsListener.onAdImpression(adSpot);
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        } else if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        group.addView(adView, new ViewGroup.LayoutParams(
                fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : dp(context, WIDTH_DP), dp(context, HEIGHT_DP)));
    }

    public void unbindView(ViewGroup group) {
        if (adView != null && adView.getParent() == group) {
            group.removeView(adView);
        }
    }

    /** The ad's height in px: the laid-out view's, else the banner height; 0 without content. */
    public int getAdContentHeight() {
        if (adView != null && adView.getHeight() > 0) {
            return adView.getHeight();
        }
        Context context = adView != null ? adView.getContext() : ContextHolder.getContext();
        return content() == null || context == null ? 0 : dp(context, HEIGHT_DP);
    }

    @Override
    public void destroy() {
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        super.destroy();
    }
}
