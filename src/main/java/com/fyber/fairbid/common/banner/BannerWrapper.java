package com.fyber.fairbid.common.banner;

import android.view.View;

/**
 * A loaded banner of a network: its view and size.
 */
public interface BannerWrapper {

    interface OnSizeChangeListener {
        /**
         * A height of -1 means the full height.
         */
        void onSizeChange(int width, int height);
    }

    /**
     * The network's banner view, whose size getAdWidth and getAdHeight give.
     */
    View getRealBannerView();

    int getAdWidth();

    /**
     * -1 means MATCH_PARENT.
     */
    int getAdHeight();

    boolean destroyBanner(boolean force);

    boolean isUsingFullWidth();

    void setSizeChangeListener(OnSizeChangeListener listener);
}
