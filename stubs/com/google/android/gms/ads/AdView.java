/*
 * Stand-in for com.google.android.gms.ads.AdView: a banner view measured to its AdSize. loadAd fills an ad unit
 * that the mediation configuration names (standin.Inventory, key "admob") with a plain solid-colour creative and
 * reports onAdLoaded, otherwise onAdFailedToLoad(ERROR_CODE_NO_FILL); callbacks are posted to the main Looper.
 * A click on a loaded creative opens the ad and leaves the application (onAdOpened, onAdLeftApplication).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.Inventory;

public class AdView extends FrameLayout {
    private static final int CREATIVE_COLOR = 0xFF3A7BD5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener = new AdListener();
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener != null ? adListener : new AdListener();
    }

    public void loadAd(AdRequest request) {
        // Missing size, unit id or request fails through the listener with
        // ERROR_CODE_INVALID_REQUEST, whereas the public AdView throws IllegalStateException when
        // the size or unit id is unset.
        if (destroyed || adSize == null || adUnitId == null || request == null) {
            handler.post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST));
        } else if (Inventory.has("admob", adUnitId)) {
            handler.post(() -> {
                if (destroyed) {
                    return;
                }
                View creative = new View(getContext());
                creative.setBackgroundColor(CREATIVE_COLOR);
                setOnClickListener(v -> {
                    listener.onAdOpened();
                    listener.onAdLeftApplication();
                });
                removeAllViews();
                addView(creative, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdLoaded();
            });
        } else {
            handler.post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        listener = new AdListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            int width = resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec);
            int height = resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
