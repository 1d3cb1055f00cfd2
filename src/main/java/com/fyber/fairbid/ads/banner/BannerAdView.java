/*
 * Drives one placement's banner through the mediation manager: each load or refresh builds a
 * MediationRequest, makes it the view's controller and submits it, and the result, delivered on
 * the UI executor, is shown through manager.show and then its display event stream. Only the
 * latest controller's outcome is used; older ones are marked destroyed. After each handled outcome
 * a refresh is scheduled on a main-looper handler, and destroy cancels the current controller,
 * clears the handler and removes the banner.
 */
package com.fyber.fairbid.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.placement.BannerView;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * The banner of one placement. load requests the placement's banner and shows it in this view. While the view
 * is attached, the banner is refreshed every refresh interval of the configuration; a refresh that fails keeps
 * the banner on screen. The view's listener hears onLoad when a load brings a banner and onError when it does
 * not (or when it was cancelled); refreshes are not reported to it, nor to the app's listener except their
 * impressions and clicks.
 */
public final class BannerAdView extends BannerView {

    private final int placementId;
    /**
     * One main-looper handler holds at most one pending refresh, since scheduling clears all its
     * callbacks first.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read when a request is built, so options set after a load apply from the next request on.
     */
    private BannerOptions bannerOptions = new BannerOptions();
    private BannerListener bannerListener;

    public BannerAdView(@NonNull Activity activity, int placementId) {
        super(activity);
        this.placementId = placementId;
    }

    public void setBannerOptions(@NonNull BannerOptions bannerOptions) {
        this.bannerOptions = bannerOptions;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * Requests a banner for the placement; the outcome of a request still running is dropped.
     */
    public void load(int placementId) {
        request(placementId, false);
    }

    private void request(final int placementId, final boolean refresh) {
        final MediationManager manager = MediationManager.getInstance();
        // Once destroyed, or before the SDK has a manager, a load does nothing and nobody is told.
        if (destroyed.get() || manager == null) {
            return;
        }
        final MediationRequest request = new MediationRequest(Constants.AdType.BANNER, placementId);
        request.bannerLayout = bannerOptions.internalOptions;
        request.isAutoRequest = refresh;
        request.skipDisplayListener = refresh;
        // The controller is replaced before submitting, so any result of an earlier request fails
        // the current != controller check and is dropped.
        final Controller current = new Controller(request);
        controller = current;
        manager.submitRequest(request);
        request.addResultListener(new SettableFuture.Listener<NetworkResult>() {
            @Override
            public void onComplete(NetworkResult result, Throwable error) {
                // The request is marked destroyed so its ad is not used elsewhere.
                if (destroyed.get() || current != controller) {
                    // destroyed, or a newer request took its place
                    request.destroyed = true;
                    return;
                }
                if (current.cancelled) {
                    request.destroyed = true;
                    // Cancellation is reported only for a load; a cancelled refresh stays silent.
                    if (!refresh) {
                        notifyError(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR,
                                "Banner request cancelled", RequestFailure.UNKNOWN)));
                    }
                    return;
                }
                // A result only means an ad is ready; the banner itself comes later through the
                // display event stream.
                AdDisplay adDisplay = result != null ? manager.show(Constants.AdType.BANNER, placementId, null) : null;
                if (adDisplay != null) {
                    adDisplay.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
                        @Override
                        public void onEvent(DisplayResult displayResult) {
                            onDisplayResult(current, displayResult);
                        }
                    }, manager.uiThreadExecutorService);
                    return;
                }
                if (result == null) {
                    Logger.debug("BannerAdView - no banner for placement " + placementId + ": " + error);
                    // An IllegalArgumentException is reported as CONFIGURATION_ERROR, any other
                    // error or none as NO_FILL, with "No fill" as the message when there is no
                    // error.
                    DisplayResult failure = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR,
                            error != null ? error.getMessage() : "No fill", error instanceof IllegalArgumentException
                            ? RequestFailure.CONFIGURATION_ERROR : RequestFailure.NO_FILL));
                    if (!refresh) {
                        // Refresh failures stay out of the manager's display events as well as the
                        // listeners.
                        manager.displayEvents.onDisplayResult(Constants.AdType.BANNER, placementId, failure);
                    }
                    onDisplayResult(current, failure);
                }
            }
        }, manager.uiThreadExecutorService);
    }

    private void onDisplayResult(Controller current, DisplayResult result) {
        if (destroyed.get() || current != controller) {
            return;
        }
        MediationRequest request = current.request;
        // A failed refresh skips setBanner, so the banner already shown stays.
        if (result.isSuccess && result.bannerWrapper != null) {
            setBanner(result.bannerWrapper);
            if (!request.skipDisplayListener && bannerListener != null) {
                bannerListener.onLoad(Integer.toString(placementId));
            }
        } else if (!request.skipDisplayListener) {
            notifyError(result);
        }
        // Both success and failure schedule the next refresh.
        scheduleRefresh(current);
    }

    private void scheduleRefresh(final Controller current) {
        // An interval of 0 or less turns refreshing off.
        if (current.request.refreshInterval <= 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the timer fires: if a newer request took over, the request was
                // cancelled or the view is detached, no refresh runs and none is scheduled until
                // the next load.
                if (current == controller && !current.cancelled && isAttachedToWindow()) {
                    request(placementId, true);
                }
            }
        }, current.request.refreshInterval * 1000L);
    }

    private void notifyError(final DisplayResult result) {
        if (bannerListener != null) {
            // The error reads the DisplayResult's message and failure each time it is asked.
            bannerListener.onError(Integer.toString(placementId), new BannerError() {
                @Override
                public String getErrorMessage() {
                    return result.getErrorMessage();
                }

                @Override
                public RequestFailure getFailure() {
                    return result.getRequestFailure();
                }
            });
        }
    }

    /**
     * Stops the requests and refreshes and destroys the banner; the view cannot load again.
     */
    public void destroy() {
        // compareAndSet lets only the first call proceed, so repeated destroys are harmless.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        Controller current = controller;
        if (current != null) {
            // Marking the controller cancelled and its request destroyed makes an outcome still in
            // flight be dropped.
            current.cancelled = true;
            current.request.destroyed = true;
        }
        handler.removeCallbacksAndMessages(null);
        removeBanner();
    }
}
