/*
 * Lists placements and lazily creates one holder per placement name in getRowItem, choosing a
 * banner or full-screen holder by ad type. bindRow fills the icon, type label and name and, when
 * actions are visible, binds the holder to the row so its request and show buttons work.
 * setPlacements replaces the list and drops all holders, so the fetch state of earlier holders is
 * lost; releaseBanners lets the owner destroy live banners. Two view types keep banner rows and
 * full-screen rows from being recycled into each other's layout.
 */
package com.fyber.fairbid.sdk.testsuite.placements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.adapter.BaseListAdapter;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link android.widget.BaseAdapter} implementation to display the traditional placement types (full screen,
 * mediated rewarded videos and banner).
 */
public final class PlacementAdapter extends BaseListAdapter {
    /**
     * View-type ids; BaseAdapter needs them in the range 0 to getViewTypeCount() minus one.
     */
    private static final int ITEM_FULL_SCREEN = 0;
    private static final int ITEM_BANNER = 1;
    /**
     * Passed to each holder when it is created, so it must be set before the first getRowItem
     * call; existing holders keep the value they got.
     */
    public PlacementController controller;
    private List<PlacementController.Placement> placements = Collections.emptyList();
    /**
     * Keyed by placement name, so two placements with the same name share one holder and its fetch
     * state.
     */
    private Map<String, PlacementHolder> holders = Collections.emptyMap();
    private boolean actionsVisible = false;

    public PlacementAdapter(final LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected final View createRowView(final LayoutInflater inflater,
                                       final int viewType,
                                       final ViewGroup parent) {
        switch (viewType) {
            case ITEM_FULL_SCREEN:
                return inflater.inflate(R.layout.fb_row_full_screen_placement, parent, false);
            case ITEM_BANNER:
                return inflater.inflate(R.layout.fb_row_banner_placement, parent, false);
        }
        return null;
    }

    @Override
    protected final Object getRowItem(final int position) {
        final PlacementController.Placement placement = placements.get(position);
        // Reusing the holder keeps its fetch and banner state while rows scroll out and back in.
        PlacementHolder holder = holders.get(placement.name);
        if (holder == null) {
            if (placement.adType == Constants.AdType.BANNER) {
                holder = new BannerPlacementHolder(placement, controller);
            } else {
                holder = new FullScreenPlacementHolder(placement, controller);
            }
            holders.put(placement.name, holder);
        }
        return holder;
    }

    /**
     * Reaches only holders created so far, that is, placements whose rows were requested since the
     * last setPlacements.
     */
    public final void releaseBanners() {
        for (PlacementHolder holder : holders.values()) {
            if (holder instanceof BannerPlacementHolder) {
                ((BannerPlacementHolder) holder).releaseBanner();
            }
        }
    }

    @Override
    protected final void bindRow(final View row, final Object holder) {
        final PlacementHolder placementHolder = (PlacementHolder) holder;
        final PlacementController.Placement placement = placementHolder.getPlacement();
        final ImageView icon = row.findViewById(R.id.placement_icon);
        final TextView type = row.findViewById(R.id.placement_type);
        switch (placement.adType) {
            case REWARDED:
                icon.setImageResource(R.drawable.fb_ic_rewarded);
                type.setText(R.string.fb_ts_network_placement_type_rewarded);
                break;
            case INTERSTITIAL:
                icon.setImageResource(R.drawable.fb_ic_interstitial);
                type.setText(R.string.fb_ts_network_placement_type_interstitial);
                break;
            case BANNER:
                icon.setImageResource(R.drawable.fb_ic_banner);
                type.setText(R.string.fb_ts_network_placement_type_banner);
        }
        final TextView name = row.findViewById(R.id.placement_name);
        name.setText(placement.name);

        // The holder is bound only when actions are shown; a hidden row keeps whatever holder tag
        // it had.
        if (actionsVisible) {
            row.findViewById(R.id.placement_actions).setVisibility(View.VISIBLE);
            placementHolder.bind(row);
        } else {
            row.findViewById(R.id.placement_actions).setVisibility(View.GONE);
        }
    }

    public final void setPlacements(final List<PlacementController.Placement> placements) {
        this.placements = placements;
        // A fresh map is needed because the initial empty map is immutable and the old holders
        // belong to the previous list.
        this.holders = new HashMap<>();
        notifyDataSetChanged();
    }

    public final void setActionsVisible(final boolean actionsVisible) {
        this.actionsVisible = actionsVisible;
        // Refreshing makes every visible row rebind, which shows or hides the action area and
        // binds holders.
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return placements.size();
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final int getItemViewType(final int position) {
        final PlacementController.Placement placement = placements.get(position);
        if (placement.adType == Constants.AdType.BANNER) {
            return ITEM_BANNER;
        } else {
            return ITEM_FULL_SCREEN;
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Matches the two view-type constants.
        return 2;
    }
}
