package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.veldanix.promotion.Unity3d.PromotionLoadError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen promotion: fetched from the promotion server for this app and shown in
 * PromotionActivity. One promotion at a time: a call made while another promotion is loading or
 * showing fails with ALREADY_IN_PROGRESS.
 */
public class Promotion
{
    /**
     * Set when a load starts. It is cleared by a failed load or by finished(). While it is set,
     * every loadAndShow fails with ALREADY_IN_PROGRESS.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean();

    public interface PromotionLoadCallback
    {
        void OnPromotionLoaded(boolean isVideo);

        void OnPromotionFailedToLoad(PromotionLoadError error);
    }

    /**
     * Loads the promotion on a background thread; on the main thread the load callback gets the
     * result and, once loaded, PromotionActivity is started. The closed callback is called when
     * the user closes it.
     */
    public static void loadAndShow(final Activity activity, final PromotionLoadCallback loadCallback,
                                   final PromotionActivity.PromotionClosedCallback closedCallback)
    {
        final Intent intent = new Intent(activity, PromotionActivity.class);
        // The check and the set happen in one atomic step, so two calls at the same moment cannot
        // both start a load.
        if (!inProgress.compareAndSet(false, true))
        {
            Utils.runOnMainThread(() -> loadCallback.OnPromotionFailedToLoad(PromotionLoadError.ALREADY_IN_PROGRESS));
            return;
        }
        Utils.runInBackground(() -> {
            try
            {
                JSONObject promotion = Utils.requestJson(activity, "promotion");
                byte[] image = Utils.download(promotion.getString("image"));
                // The image is decoded here only to reject unreadable bytes before the activity
                // starts. The bitmap is dropped, and PromotionActivity decodes the bytes again.
                if (BitmapFactory.decodeByteArray(image, 0, image.length) == null)
                    throw new IOException("Promotion image cannot be decoded");
                // Null when the key is absent. That null makes PromotionActivity show the image
                // and reports isVideo as false.
                final String video = promotion.optString("video", null);
                intent.putExtra(PromotionActivity.EXTRA_TITLE, promotion.optString("title"))
                        .putExtra(PromotionActivity.EXTRA_IMAGE, image)
                        .putExtra(PromotionActivity.EXTRA_CLICK_URL, promotion.getString("click"))
                        .putExtra(PromotionActivity.EXTRA_VIDEO_URL, video);
                Utils.runOnMainThread(() -> {
                    // Set before startActivity, so the callback is already in place by the time
                    // PromotionActivity can close.
                    PromotionActivity.closedCallback = closedCallback;
                    loadCallback.OnPromotionLoaded(video != null);
                    activity.startActivity(intent);
                });
            }
            catch (IOException | JSONException e)
            {
                Log.w("PromoNativeSDK", "Promotion failed to load: " + e.getMessage());
                Utils.runOnMainThread(() -> {
                    // Cleared before the failure is reported, so the callback is free to start
                    // another load.
                    inProgress.set(false);
                    loadCallback.OnPromotionFailedToLoad(PromotionLoadError.UNDEFINED_ERROR);
                });
            }
        });
    }

    /** Called when PromotionActivity closes, so the next promotion can be loaded. */
    static void finished()
    {
        inProgress.set(false);
    }
}
