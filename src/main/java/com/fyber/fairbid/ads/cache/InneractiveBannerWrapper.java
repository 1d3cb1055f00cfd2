/*
 * Wraps a unit controller's banner in a centering FrameLayout that banner placement code can host.
 * The constructor binds the controller to that frame. Size queries report a MATCH_PARENT width and
 * the controller's content height. notifySizeChange, called by the events listener on expand,
 * collapse and resize, passes the same pair to the registered size listener. destroyBanner either
 * unbinds the view or, when full, tears down the controller and clears its owner's references.
 */
package com.fyber.fairbid.ads.cache;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;

public final class InneractiveBannerWrapper implements BannerWrapper {

    public InneractiveAdViewUnitController unitController;
    private OnSizeChangeListener sizeChangeListener;
    private final FrameLayout bannerView;
    /**
     * The cached ad that created this wrapper; a full destroy clears it.
     */
    private InneractiveCachedAd owner;
    private boolean destroyed = false;

    public InneractiveBannerWrapper(Context ctx, InneractiveAdViewUnitController unitController, InneractiveCachedAd owner) {
        bannerView = new CenteredFrameLayout(ctx);
        this.unitController = unitController;
        this.owner = owner;

        this.unitController.bindView(bannerView);
    }

    @Override
    public final View getRealBannerView() {
        return bannerView;
    }

    @Override
    public final int getAdWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public final int getAdHeight() {
        if (unitController != null) {
            return unitController.getAdContentHeight();
        } else {
            return 0;
        }
    }

    @Override
    public final void setSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    @Override
    public final boolean destroyBanner(boolean full) {
        // Returns false only once a full destroy has nulled unitController; a partial destroy
        // keeps the controller, so repeating it returns true again.
        if (this.unitController != null) {
            if (full) {
                if (this.owner != null) {
                    // Only the wrapper still stored in the owner's wrapper field tears the owner
                    // down; any other wrapper just drops its owner link.
                    if (this.owner.wrapper == this) {
                        if (this.owner.unitController != null) {
                            InneractiveAdSpot spot = this.owner.unitController.getAdSpot();
                            if (spot != null) {
                                spot.destroy();
                            }
                        }
                        // The spot is destroyed before this point because it is reached through
                        // the owner's controller, which is cleared here.
                        this.owner.eventsListener = null;
                        this.owner.unitController = null;
                        this.owner.typedAd = null;
                        this.owner.expiryListener = null;
                        this.owner.requesterRef = null;
                    }
                    this.owner = null;
                }
            }

            // A full destroy ends the controller; a partial one only unbinds the frame and leaves
            // the controller alive.
            if (full) {
                unitController.destroy();
                unitController = null;
            } else {
                unitController.unbindView(bannerView);
            }
            this.destroyed = true;
            return true;
        }
        return false;
    }

    @Override
    public final boolean isUsingFullWidth() {
        return true;
    }

    /**
     * Does nothing when no listener is registered or after a full destroy has nulled the
     * controller.
     */
    public final void notifySizeChange() {
        if (this.sizeChangeListener != null && this.unitController != null) {
            this.sizeChangeListener.onSizeChange(ViewGroup.LayoutParams.MATCH_PARENT, this.unitController.getAdContentHeight());
        }
    }

    private static final class CenteredFrameLayout extends FrameLayout {
        public CenteredFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            // Called when a child is added with params that are not FrameLayout.LayoutParams;
            // forcing CENTER centers such children in the frame.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) super.generateLayoutParams(p);
            layoutParams.gravity = Gravity.CENTER;
            return layoutParams;
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);

            // when a height is given, measure to exactly the given size
            if (heightMeasuredSize > 0) {
                // For example, AT_MOST 1080 x 150 becomes EXACTLY 1080 x 150, so the frame fills
                // the offered box and centers its child; with a height of 0 the specs pass through
                // unchanged.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasuredSize, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasuredSize, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
