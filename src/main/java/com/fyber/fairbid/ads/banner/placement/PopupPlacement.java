/*
 * Shows a banner view in a PopupWindow anchored to the activity's root view, at the bottom or top
 * according to the layout's gravity. attach stores the activity and either re-shows an existing
 * popup or sets pendingShow. create builds the popup only while pendingShow is set, so attach must
 * come first. After the first show, a one-shot layout listener registers for decor view width
 * changes and for dismissal. Those callbacks, the global layout listener and the banner's size
 * callback all lead to updatePosition, which recomputes offsets and size; detach dismisses the
 * popup, and onDismiss removes the window listeners.
 */
package com.fyber.fairbid.ads.banner.placement;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.internal.DisplayUtils;
import com.fyber.fairbid.internal.WindowUtils;
import com.fyber.fairbid.internal.notch.NotchUtils;
import com.fyber.inneractive.sdk.util.k;

public final class PopupPlacement implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener, BannerPlacement {
    private final BannerLayout layout;
    private PopupWindow popupWindow;
    /**
     * System UI visibility flags copied from the activity in create and reapplied to the popup
     * content on every banner size change while it shows.
     */
    private int uiFlags;
    /**
     * Set by attach when no popup exists yet and cleared by detach; create builds only while it is
     * true and clears it after the first show, so a second create call is a no-op.
     */
    private boolean pendingShow = false;
    private Activity activity;
    private BannerView banner;
    /**
     * Notch height in pixels, or -1 without a notch; -1 makes create read the decor view's flags,
     * skips the forced unclipping in updatePosition, and counts as 0 in getYOffset.
     */
    private final int notchHeight;
    /**
     * True after the banner reported a MATCH_PARENT height, which makes getBannerHeight return the
     * full root view height.
     */
    private boolean fullHeight = false;
    /**
     * Insets in pixels, read only for edge-to-edge windows (in create, and in onLayoutChange on
     * width changes); otherwise they stay 0 and drop out of getYOffset.
     */
    private int bottomInset = 0;
    private int topInset = 0;

    public PopupPlacement(@NonNull BannerView bannerView, BannerLayout layout) {
        this.banner = bannerView;
        this.layout = layout;

        // notch size when a notch is present, -1 otherwise
        notchHeight = NotchUtils.hasNotch(banner.getContext()) ? NotchUtils.getNotchSize(banner.getContext())[1] : -1;
    }

    @Override
    public final void detach(BannerView bannerView) {
        // Clearing the flag stops a later create from building a popup; the popup object is kept,
        // so a later attach can show it again.
        pendingShow = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public final void attach(BannerView bannerView, Activity activity) {
        this.activity = activity;

        //if the popup is already created...
        if (popupWindow != null) {
            //...show it, listening again for the window's layout changes, which its dismissal stopped
            activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            showPopup(bannerView, WindowUtils.isEdgeToEdge(activity.getWindow()) || NotchUtils.hasNotch(activity));
        } else {
            //set it to be shown after it's ready
            pendingShow = true;
        }
    }

    @Override
    public final void create(BannerView bannerView) {
        //if the popup is allowed to be created and not yet existing...
        if (!pendingShow || bannerView.destroyed.get() || (popupWindow != null && popupWindow.isShowing())) {
            return;
        }

        // Initial size comes from layout.view when set, otherwise from the banner's ad size;
        // updatePosition corrects it once real widths are known.
        popupWindow = new PopupWindow(bannerView, getBannerWidth(bannerView), getBannerHeight(bannerView));

        bannerView.setOnSizeChangeListener(new BannerWrapper.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int width, int height) {
                fullHeight = height == ViewGroup.LayoutParams.MATCH_PARENT;
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.getContentView().setSystemUiVisibility(uiFlags);
                    updatePosition();
                }
            }
        });

        // no animations
        popupWindow.setAnimationStyle(0);

        // with a notch take the window's system UI visibility, otherwise the decor view's
        uiFlags = notchHeight >= 0 ? activity.getWindow().getAttributes().systemUiVisibility : activity.getWindow().getDecorView().getSystemUiVisibility();

        // set an initial ui flags for the first show
        popupWindow.getContentView().setSystemUiVisibility(uiFlags);

        boolean edgeToEdge = WindowUtils.isEdgeToEdge(activity.getWindow()) || NotchUtils.hasNotch(activity);
        // Sub-panel is the default type; only non-edge-to-edge windows on API 28 and up use an
        // attached-dialog window.
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        if (edgeToEdge) {
            bottomInset = WindowUtils.getBottomInset(getWindowRootView());
            topInset = WindowUtils.getTopInset(getWindowRootView());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            }
        }

        // setWindowLayoutType exists only from API 23, so older devices keep the PopupWindow's
        // default type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setWindowLayoutType(type);
        }

        //listen for layout changes of the window
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        showPopup(bannerView, edgeToEdge);
        pendingShow = false;
    }

    @Override
    public final void onDismiss() {
        // Undoes the registrations made while showing; the null checks let a dismissal after the
        // window is gone pass without touching it.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            if (activity.getWindow().getDecorView().getRootView() != null) {
                activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public final void onGlobalLayout() {
        //keep the popup in place when the window layout changes
        if (popupWindow.isShowing()) {
            updatePosition();
        }
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Reacts only when the decor view width changes, for example from 1080 to 2340;
        // height-only changes are ignored here.
        if (popupWindow.isShowing() && (oldRight - oldLeft) != (right - left)) {
            // Only edge-to-edge windows re-read the insets here; a notch alone does not trigger
            // the refresh, unlike in create.
            if ((activity != null && WindowUtils.isEdgeToEdge(activity.getWindow()))) {
                bottomInset = WindowUtils.getBottomInset(getWindowRootView());
                topInset = WindowUtils.getTopInset(getWindowRootView());
            }
            updatePosition();
        }
    }

    private void showPopup(BannerView banner, boolean edgeToEdge) {
        // With gravity BOTTOM, a 150 px banner, no insets and no notch, yOffset is -150:
        // showAsDropDown places the popup below the root view's bottom edge, and -150 lifts it to
        // sit flush on it.
        int xOffset = getXOffset(banner.isFullWidth()), yOffset = getYOffset(banner);

        popupWindow.setTouchable(true);
        // Turning clipping off lets the popup extend past the screen bounds, so the inset-adjusted
        // offsets are used as given instead of being pulled inside.
        if (edgeToEdge) {
            popupWindow.setClippingEnabled(false);
        }
        popupWindow.showAsDropDown(getWindowRootView(), xOffset, yOffset);
        ViewGroup rootView = null;

        //use the parent of the popup's content view, otherwise the banner's root view
        if (popupWindow != null && popupWindow.getContentView() != null && popupWindow.getContentView().getParent() != null && popupWindow.getContentView().getParent() instanceof ViewGroup) {
            rootView = (ViewGroup) popupWindow.getContentView().getParent();
        } else {
            if (banner.getRootView() instanceof ViewGroup) {
                rootView = (ViewGroup) banner.getRootView();
            }
        }

        if (rootView != null) {
            rootView.setId(android.R.id.content);

            // One-shot listener: it waits for the first layout giving the container a nonzero
            // width, then removes itself, so the decor view and dismiss listeners are registered
            // once per show and the first updatePosition uses real sizes.
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                            //listen for changes to the window
                            activity.getWindow().getDecorView().addOnLayoutChangeListener(PopupPlacement.this);
                            popupWindow.setOnDismissListener(PopupPlacement.this);
                            updatePosition();
                        }
                    }
                }
            });
        }
    }

    private void updatePosition() {
        int xOffset, yOffset, w, h;

        boolean fullWidth = banner.isFullWidth();
        yOffset = getYOffset(banner);
        xOffset = getXOffset(fullWidth);

        {
            // Width example: popup 728, root view 1080, banner 728 gives 728; a 600 px root view
            // gives 600. A full-width banner, or a MATCH_PARENT popup on a measured root view,
            // takes the whole root width.
            w = popupWindow.getWidth();
            int screenWidth = getScreenWidth();
            // try a best effort getting good width
            if (fullWidth || (w == WindowManager.LayoutParams.MATCH_PARENT && screenWidth > 0)) {
                w = screenWidth;
            } else {
                w = Math.min(Math.min(w, screenWidth), getBannerWidth(banner));
            }

            h = getBannerHeight(banner);
        }

        // Skips the update while the activity is finishing or has not been supplied, so no popup
        // window is touched for a closing activity.
        if (canShowPopup()) {
            if (notchHeight >= 0) {
                popupWindow.setClippingEnabled(false);
            }
            popupWindow.update(getWindowRootView(), xOffset, yOffset, w, h);
        }
    }

    /**
     * Falls back to k.q() only when any link from activity to root view is null, such as before
     * attach.
     */
    private int getScreenWidth() {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null && activity.getWindow().getDecorView().getRootView() != null) {
            return activity.getWindow().getDecorView().getRootView().getWidth();
        } else {
            return k.q();
        }
    }

    private int getScreenHeight() {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null && activity.getWindow().getDecorView().getRootView() != null) {
            return activity.getWindow().getDecorView().getRootView().getHeight();
        } else {
            return k.p();
        }
    }

    /**
     * layout.view, when set, overrides the banner's own reported width.
     */
    private int getBannerWidth(BannerView banner) {
        if (layout.view == null) {
            return banner.getAdWidth();
        }

        return layout.view.getWidth();
    }

    /**
     * Order: full height wins, then layout.view's height, then the ad's height; any result of 0 or
     * less, as before layout, becomes 50 dp converted with DisplayUtils.dpToPx.
     */
    private int getBannerHeight(BannerView banner) {
        if (fullHeight) {
            return getScreenHeight();
        }

        int height;
        if (layout.view == null) {
            height = banner.getAdHeight();
        } else {
            height = layout.view.getHeight();
        }

        if (height <= 0) {
            height = DisplayUtils.dpToPx(activity, 50);
        }

        return height;
    }

    /**
     * Centers a fixed-width banner: root width 1080 and banner 728 give (1080 - 728) / 2 = 176.
     */
    private int getXOffset(boolean fullWidth) {
        return fullWidth ? 0 : ((getScreenWidth() - getBannerWidth(banner)) / 2);
    }

    private int getYOffset(BannerView banner) {
        // The notch counts only in portrait, taken as a root view taller than wide; -1 (no notch)
        // becomes 0.
        boolean isPortrait = getScreenHeight() > getScreenWidth();
        int notchHeight = isPortrait ? Math.max(0, this.notchHeight) : 0;

        int yOff;
        // Bottom example: banner 150, bottomInset 48, notch 80 gives -150 - 48 + 80 = -118. Top
        // example: root height 2000, topInset 60, notch 80 gives -2000 + 60 - 80 = -2020.
        if (layout.gravity == Gravity.BOTTOM) {
            yOff = -getBannerHeight(banner) - bottomInset + notchHeight;
        } else {
            yOff = -getScreenHeight() + topInset - notchHeight;
        }
        return yOff;
    }

    private boolean canShowPopup() {
        return activity != null && !activity.isFinishing() && popupWindow != null;
    }

    /**
     * Needs attach to have set activity; create and showPopup run only after attach, and
     * updatePosition reaches this only after canShowPopup.
     */
    private View getWindowRootView() {
        return activity.getWindow().getDecorView().getRootView();
    }

}
