package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONException;

import java.io.IOException;

/**
 * Fetches, shows and removes the square over the current activity. The square is a view added to
 * the activity's decor view at the transform given in pixels; all view work runs on the UI thread.
 */
public class SquareHelper
{
    private static final SquareHelper instance = new SquareHelper();

    private Activity activity;
    private Square square;
    private View view;
    private int x, y;
    /**
     * WRAP_CONTENT until SetSquareTransform gives a size. x, y and rotation start at 0.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private float rotation;

    public static SquareHelper GetInstance()
    {
        return instance;
    }

    public void SetActivity(Activity activity)
    {
        this.activity = activity;
    }

    /** Keeps the transform for the next ShowSquare and applies it to a square already shown. */
    public void SetSquareTransform(final int x, final int y, final int width, final int height, final float rotation)
    {
        // These fields are written only on the UI thread, which is also where ShowSquare and
        // applyTransform read them.
        activity.runOnUiThread(() -> {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            if (view != null)
                applyTransform();
        });
    }

    /** Fetches a square on a background thread; the callback gets the result on the main thread. */
    public void FetchSquare(Activity activity, final Square.OnSquareLoadedCallback callback)
    {
        // The application context lets the background load run without holding the activity.
        final Context context = activity.getApplicationContext();
        Utils.runInBackground(() -> {
            try
            {
                final Square loaded = Square.load(context);
                Utils.runOnMainThread(() -> {
                    // Stored on the main thread, where ShowSquare and DestroySquare also use it. A
                    // later fetch replaces a square that has not been shown yet.
                    square = loaded;
                    callback.OnSquareLoaded(Square.OnSquareLoadedCallback.SquareLoadResult.LOADED);
                });
            }
            catch (IOException | JSONException e)
            {
                Log.w("PromoNativeSDK", "Square failed to load: " + e.getMessage());
                Utils.runOnMainThread(() -> callback.OnSquareLoaded(Square.OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED));
            }
        });
    }

    /** Shows the fetched square over the activity; does nothing if none is fetched or it is shown. */
    public void ShowSquare()
    {
        final Activity host = activity;
        host.runOnUiThread(() -> {
            // Returns when nothing has been fetched, or when a view is already shown, so a second
            // call never adds a second view.
            if (square == null || view != null)
                return;
            view = square.createView(host);
            ((ViewGroup) host.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(width, height));
            // applyTransform casts the params back to the FrameLayout.LayoutParams set just above.
            // It places the view with margins measured from the decor view's top-left corner.
            applyTransform();
        });
    }

    /** Removes the square from the screen and drops it; the next one has to be fetched. */
    public void DestroySquare()
    {
        activity.runOnUiThread(() -> {
            // The parent is checked first, so a view that is already detached is simply dropped.
            if (view != null && view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            view = null;
            // After this, ShowSquare does nothing until FetchSquare succeeds again.
            square = null;
        });
    }

    /**
     * Only called while view is set. Rotation turns the view about its centre, which is the
     * default pivot.
     */
    private void applyTransform()
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
        view.setRotation(rotation);
    }
}
