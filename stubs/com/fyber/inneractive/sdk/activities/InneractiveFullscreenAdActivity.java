/*
 * Stand-in for the companion ad SDK's full-screen ad activity
 * (com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity). It shows the content of the spot named in
 * its intent through that spot's full-screen unit controller, with a close button (tagged "close") over it; the
 * close button or back closes it.
 */
package com.fyber.inneractive.sdk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.spot.AdSpot;

public class InneractiveFullscreenAdActivity extends Activity {
    public static final String EXTRA_SPOT_ID = "com.fyber.inneractive.sdk.SPOT_ID";

    private InneractiveFullscreenUnitController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSpot spot = InneractiveAdSpotManager.get().getSpot(getIntent().getStringExtra(EXTRA_SPOT_ID));
        if (spot != null && spot.getSelectedUnitController() instanceof InneractiveFullscreenUnitController) {
            controller = (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
        }
        View content = controller == null ? null : controller.attach(this);
        if (content == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24);
        close.setPadding(24, 12, 24, 12);
        close.setTag("close");
        close.setContentDescription("close");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null && !isChangingConfigurations()) {
            controller.detach(this);
        }
    }
}
