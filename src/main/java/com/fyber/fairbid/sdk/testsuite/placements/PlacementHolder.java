/*
 * Base holder that outlives row views. bind ties the holder to a recycled row: it detaches the
 * holder that a view tag links to that row, looks up the buttons, label and spinner, calls the
 * subclass's bindViews, and then applies the placement's enabled flag. Subclasses keep fetch state
 * in their own fields and use the views set here; onRecycle is the hook run when another holder
 * takes over the row.
 */
package com.fyber.fairbid.sdk.testsuite.placements;

import android.view.View;

import com.fyber.fairbid.common.concurrency.ExecutorProvider;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;

import java.util.concurrent.Executor;

/**
 * Local representation of a traditional placement in the test suite.
 * <p>
 * Per-represented item holder.
 */
abstract class PlacementHolder {
    /**
     * Shared by all holders for their fetch and display listeners.
     */
    static Executor executor = ExecutorProvider.getExecutor();
    protected final PlacementController.Placement placement;
    final PlacementController controller;
    protected View itemView;
    View showButton;
    View requestButton;

    private View requestLabel;
    private View requestProgress;

    PlacementHolder(final PlacementController.Placement placement, final PlacementController controller) {
        this.placement = placement;
        this.controller = controller;
    }

    /**
     * Needs a bound row, since the label and spinner views are null otherwise; INVISIBLE keeps
     * each view's layout space, so the button does not change size.
     */
    final void setLoading(final boolean loading) {
        if (loading) {
            requestLabel.setVisibility(View.INVISIBLE);
            requestProgress.setVisibility(View.VISIBLE);
        } else {
            requestLabel.setVisibility(View.VISIBLE);
            requestProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bind this holder to the {@code row} {@link android.view.View}.
     *
     * @param row the row {@link android.view.View} to bind to
     */
    final void bind(final View row) {
        // This holder was on another row: clearing that row's tag stops a later bind of that row
        // from recycling this holder.
        if (itemView != null && itemView != row) {
            itemView.setTag(R.id.fb_ts_traditional_placement_holder_key, null);
        }
        final PlacementHolder other =
                (PlacementHolder) row.getTag(R.id.fb_ts_traditional_placement_holder_key);
        // Another holder owns the row: its onRecycle runs while its views are still set, then its
        // view references are nulled so its pending listeners see it as unbound.
        if (other != null && other != this) {
            other.onRecycle();
            other.itemView = null;
            other.requestButton = null;
            other.showButton = null;
            other.requestLabel = null;
            other.requestProgress = null;
        }

        this.itemView = row;
        this.requestButton = row.findViewById(R.id.request);
        this.showButton = row.findViewById(R.id.show);
        this.requestLabel = row.findViewById(R.id.request_label);
        this.requestProgress = row.findViewById(R.id.request_progress);
        row.setTag(R.id.fb_ts_traditional_placement_holder_key, this);

        bindViews(row);

        // Runs after bindViews so a disabled placement overrides the subclass's button state; the
        // enabled branch resets only the request button and leaves the show button as bindViews
        // set it.
        if (!placement.enabled) {
            requestButton.setEnabled(false);
            requestButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
            showButton.setEnabled(false);
            showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
        } else {
            requestButton.setEnabled(true);
            requestButton.setBackgroundResource(R.drawable.fb_ts_button_background_default);
        }
    }

    protected abstract void bindViews(final View row);

    /**
     * Called when this instance will no longer be used. Subclasses can use this function to
     * implement decommissioning logic such as disposing allocated objects, stopping in-flight
     * processes, etc.
     */
    protected void onRecycle() {
    }

    final PlacementController.Placement getPlacement() {
        return placement;
    }

}
