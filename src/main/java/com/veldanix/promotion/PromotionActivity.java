/*
 * Builds its whole screen in code from the Intent extras that Promotion.loadAndShow fills, so no
 * layout resource is involved: a full-size content view, the title pinned to the bottom and the
 * close button pinned to the top end of one FrameLayout. The static closedCallback is the only
 * state shared with Promotion. onDestroy releases Promotion's in-progress flag only when the
 * activity is really finishing, and then takes and clears the callback before calling it. openLink
 * is also used by Square for taps on its tile.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fyber.fairbid.sdk.R;

/**
 * Shows a loaded promotion full screen: its video, or else its image, with its title and a close
 * button. A tap on the promotion opens its link. When the activity closes, the closed callback
 * given to Promotion.loadAndShow is called once.
 */
public class PromotionActivity extends Activity
{
    /**
     * Promotion writes these extras under the same keys; if a key changes on only one side, the
     * getter here returns null, so the video or title is silently dropped.
     */
    static final String EXTRA_TITLE = "veldanix.promotion.title";
    static final String EXTRA_IMAGE = "veldanix.promotion.image";
    static final String EXTRA_CLICK_URL = "veldanix.promotion.click";
    static final String EXTRA_VIDEO_URL = "veldanix.promotion.video";

    /** Set by Promotion before it starts this activity; a callback cannot travel in the Intent. */
    static PromotionClosedCallback closedCallback;

    public interface PromotionClosedCallback
    {
        void OnCallback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        View content;
        // Promotion always puts this extra, as a null String when the JSON had no video, so
        // getStringExtra returns null and the image branch is taken.
        String video = intent.getStringExtra(EXTRA_VIDEO_URL);
        if (video != null)
        {
            VideoView videoView = new VideoView(this);
            videoView.setVideoURI(Uri.parse(video));
            videoView.start();
            content = videoView;
        }
        else
        {
            byte[] image = intent.getByteArrayExtra(EXTRA_IMAGE);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Promotion has already checked that the bytes decode, but an Intent without the image
            // extra would otherwise crash here; the view then just stays empty.
            if (image != null)
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            content = imageView;
        }
        final String clickUrl = intent.getStringExtra(EXTRA_CLICK_URL);
        // A null clickUrl is passed through as is, and openLink returns at once for it.
        content.setOnClickListener(v -> openLink(this, clickUrl));
        // Added first, so the title and the close button, added later, are drawn above the
        // content.
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        TextView title = new TextView(this);
        title.setText(intent.getStringExtra(EXTRA_TITLE));
        title.setTextColor(Color.WHITE);
        root.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        Button close = new Button(this);
        close.setText(R.string.veldanix_promotion_close);
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onDestroy also runs when the activity is recreated on a configuration change such as
        // rotation; returning then keeps the in-progress flag set and the callback stored for the
        // new instance.
        if (!isFinishing())
            return;
        Promotion.finished();
        // The field is read into a local and cleared before the call, so the callback runs at most
        // once for each value Promotion sets.
        PromotionClosedCallback callback = closedCallback;
        closedCallback = null;
        if (callback != null)
            callback.OnCallback();
    }

    /** Opens a promotion's link (the promoted app's store page) outside the game. */
    static void openLink(Activity activity, String url)
    {
        if (url == null)
            return;
        try
        {
            // FLAG_ACTIVITY_NEW_TASK opens the link in its own task; if no installed app handles
            // the URI, the ActivityNotFoundException is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (ActivityNotFoundException e)
        {
            Log.w("PromoNativeSDK", "No app opens " + url);
        }
    }
}
