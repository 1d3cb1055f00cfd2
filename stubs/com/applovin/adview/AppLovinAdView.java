/*
 * Stand-in for com.applovin.adview.AppLovinAdView: a banner view for one zone, sized by its AppLovinAdSize (dp
 * times the display density; a width of 0 or less fills the parent) and drawn as a plain solid colour.
 * loadNextAd loads through the SDK's ad service; once an ad is in, it is displayed and a tap on the view is
 * reported as a click. With auto-destroy on, the view destroys itself when it leaves the window.
 */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Sizes itself and relays load, display and click events without rendering anything, unlike the
 * AppLovin view, which draws the loaded ad's creative.
 */
public class AppLovinAdView extends View {
    private final AppLovinSdk sdk;
    private final AppLovinAdSize size;
    private final String zoneId;
    private boolean autoDestroy = true;
    private boolean destroyed;
    private AppLovinAd ad;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        this(sdk, size, null, context);
    }

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.size = size;
        this.zoneId = zoneId;
        // A fixed colour stands where the real view would show the ad.
        setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        setLayoutParams(new ViewGroup.LayoutParams(
                size.getWidth() > 0 ? dpToPx(size.getWidth()) : ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(size.getHeight())));
        setOnClickListener(v -> {
            if (ad != null && clickListener != null) {
                clickListener.adClicked(ad);
            }
        });
    }

    public void setAutoDestroy(boolean autoDestroy) {
        this.autoDestroy = autoDestroy;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public AppLovinAdSize getSize() {
        return size;
    }

    public void loadNextAd() {
        if (destroyed) {
            return;
        }
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd received) {
                if (destroyed) {
                    return;
                }
                ad = received;
                if (loadListener != null) {
                    loadListener.adReceived(received);
                }
                if (displayListener != null) {
                    displayListener.adDisplayed(received);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (!destroyed && loadListener != null) {
                    loadListener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        loadListener = null;
        clickListener = null;
        displayListener = null;
        setOnClickListener(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoDestroy) {
            destroy();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = size.getWidth() > 0 ? dpToPx(size.getWidth()) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(dpToPx(size.getHeight()), heightMeasureSpec));
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
