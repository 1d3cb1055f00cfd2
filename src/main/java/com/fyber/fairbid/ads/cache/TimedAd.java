/*
 * Carries an ad's id, type, placement, price and metadata plus a one-shot expiry timer. A positive
 * expiryMillis makes the constructor post expiryTask on the main looper. When the task fires it
 * calls whichever listener is set at that moment, so the listener may be assigned after
 * construction. cancelExpiry removes the task and drops the handler.
 */
package com.fyber.fairbid.ads.cache;

import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.model.ad.AdMetadata;

public class TimedAd {

    private final String adId;
    private final String adType;
    private final String placementId;
    private final double price;
    private final long expiryMillis;
    private final AdMetadata metadata;
    private Handler handler;
    public TimedAd.ExpiryCallback listener;
    private Runnable expiryTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onExpired();
            }
        }
    };

    public TimedAd(String adId, String adType, String placementId, double price, long expiryMillis, AdMetadata data) {
        this.adId = adId;
        this.adType = adType;
        this.placementId = placementId;
        this.price = price;
        this.expiryMillis = expiryMillis;
        this.metadata = data;

        // Zero or negative means no timer: handler stays null, cancelExpiry does nothing and the
        // ad never expires; 30000 expires it after 30 seconds.
        if (this.expiryMillis > 0) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(expiryTask, expiryMillis);
        }
    }

    public final void cancelExpiry() {
        if (handler != null) {
            handler.removeCallbacks(expiryTask);
            handler = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A handler still set at collection means cancelExpiry was never called; the warning is
        // logged and the pending task removed.
        if (handler != null) {
            Logger.warn(this + " finalized before being disposed");
            cancelExpiry();
        }
    }

    public interface ExpiryCallback {
        void onExpired();
    }
}
