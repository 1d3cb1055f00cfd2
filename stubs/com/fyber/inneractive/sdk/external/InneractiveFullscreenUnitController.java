/*
 * Stand-in for the companion ad SDK's full-screen unit controller
 * (com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController). show() starts
 * InneractiveFullscreenAdActivity, which renders the content through attach(): the impression is reported then,
 * and with video content controllers added the playback runs one tick a second over the video's duration (a
 * creative without a duration completes at once). Closing the activity reports the dismissal.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity;
import com.fyber.inneractive.sdk.spot.AdContent;

import java.util.ArrayList;
import java.util.List;

public final class InneractiveFullscreenUnitController
        extends InneractiveUnitController<InneractiveFullscreenAdEventsListener> {

    private final List<InneractiveFullscreenVideoContentController> contentControllers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private boolean impressionSent;
    private Runnable playback;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        contentControllers.add(controller);
    }

    public void show(Context context) {
        if (content() == null || context == null) {
            error("No ad content to show");
            return;
        }
        if (activity != null) {
            error("The ad is already showing");
            return;
        }
        Intent intent = new Intent(context, InneractiveFullscreenAdActivity.class)
                .putExtra(InneractiveFullscreenAdActivity.EXTRA_SPOT_ID, InneractiveAdSpotManager.get().bindSpot(adSpot));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            error("The full-screen activity is not declared");
        }
    }

    /** Called by the activity: the view showing the content (null when there is none), reporting the impression. */
    public View attach(Activity activity) {
        AdContent content = content();
        if (content == null) {
            return null;
        }
        this.activity = activity;
        View view = createAdView(activity, content, () -> {
            if (eventsListener != null) {
                eventsListener.onAdClicked(adSpot);
            }
        }, () -> {
            if (eventsListener != null) {
                eventsListener.onAdWillOpenExternalApp(adSpot);
            }
        });
        if (!impressionSent) {
            impressionSent = true;
            if (eventsListener != null) {
                eventsListener.onAdImpression(adSpot);
            }
            if (!contentControllers.isEmpty()) {
                // Playback starts after the impression has been handled, as the video starts after it shows.
                playback = () -> play(content.videoDurationSeconds, 0);
                handler.post(playback);
            }
        }
        return view;
    }

    /** Called by the activity when it closes. */
    public void detach(Activity activity) {
        if (this.activity != activity) {
            return;
        }
        this.activity = null;
        handler.removeCallbacks(playback);
        if (eventsListener != null) {
            eventsListener.onAdDismissed(adSpot);
        }
    }

    private void play(final int duration, final int position) {
        for (InneractiveFullscreenVideoContentController controller : contentControllers) {
            if (controller.listener != null) {
                if (position > 0) {
                    controller.listener.onProgress(duration, position);
                }
                if (position >= duration) {
                    controller.listener.onCompleted();
                }
            }
        }
        if (position < duration) {
            playback = () -> play(duration, position + 1);
            handler.postDelayed(playback, DateUtils.SECOND_IN_MILLIS);
        }
    }

    private void error(String message) {
        if (eventsListener != null) {
            eventsListener.onAdEnteredErrorState(adSpot, new AdDisplayError(message));
        }
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(playback);
        super.destroy();
        if (activity != null) {
            activity.finish();
        }
    }
}
