package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * A square: a small cross-promotion tile fetched from the promotion server, shown by SquareHelper
 * over the game. A tap opens the promoted app's link.
 */
public class Square
{
    public interface OnSquareLoadedCallback
    {
        void OnSquareLoaded(SquareLoadResult result);

        enum SquareLoadResult
        {
            LOADED,
            LOAD_FAILED
        }
    }

    private final String title;
    private final String clickUrl;
    /**
     * Decoded once at load time. Every createView shares this bitmap.
     */
    private final Bitmap image;

    private Square(String title, String clickUrl, Bitmap image)
    {
        this.title = title;
        this.clickUrl = clickUrl;
        this.image = image;
    }

    /** Fetches the square for this app and its image; blocking, so called off the main thread. */
    static Square load(Context context) throws IOException, JSONException
    {
        JSONObject square = Utils.requestJson(context, "square");
        byte[] bytes = Utils.download(square.getString("image"));
        // decodeByteArray returns null for bytes it cannot read. Load turns that into an
        // IOException, so callers handle a single failure type.
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null)
            throw new IOException("Square image cannot be decoded");
        // The title may be empty because optString is used. "click" is required, and getString
        // throws JSONException when it is missing.
        return new Square(square.optString("title"), square.getString("click"), image);
    }

    View createView(final Activity activity)
    {
        ImageView view = new ImageView(activity);
        // FIT_XY stretches the image to the size SquareHelper sets, ignoring its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(image);
        view.setContentDescription(title);
        view.setOnClickListener(v -> PromotionActivity.openLink(activity, clickUrl));
        return view;
    }
}
