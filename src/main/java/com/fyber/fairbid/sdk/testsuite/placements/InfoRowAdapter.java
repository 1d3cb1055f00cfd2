/*
 * Shows a list of InfoRow items through BaseListAdapter, inflating the same two-line layout for
 * every row and filling title, color, subtitle and icon in bindRow. Items and count are read from
 * the list given to the constructor.
 */
package com.fyber.fairbid.sdk.testsuite.placements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.adapter.BaseListAdapter;

import java.util.List;

/**
 * {@link android.widget.BaseAdapter} implementation for presentation of {@link InfoRow}s in lists.
 */
public final class InfoRowAdapter extends BaseListAdapter {
    /**
     * Held by reference and read on each getCount and getRowItem call.
     */
    private final List<InfoRow> rows;

    public InfoRowAdapter(@NonNull final LayoutInflater inflater,
                          @NonNull final List<InfoRow> rows) {
        super(inflater);
        this.rows = rows;
    }

    @Override
    protected final View createRowView(final LayoutInflater inflater,
                                       final int viewType,
                                       final ViewGroup parent) {
        return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
    }

    @Override
    public final Object getRowItem(final int position) {
        return rows.get(position);
    }

    @Override
    protected final void bindRow(final View row, final Object item) {
        final InfoRow infoRow = (InfoRow) item;
        final TextView firstLine = row.findViewById(R.id.text_first_line);
        firstLine.setText(infoRow.titleRes);
        // Highlighted rows take the fb_ts_sad color instead of the list primary color.
        final @ColorInt int color = firstLine.getResources().getColor(infoRow.highlighted ? R.color.fb_ts_sad : R.color.fb_ts_list_primary);
        firstLine.setTextColor(color);
        final TextView secondLine = row.findViewById(R.id.text_second_line);
        // Both branches set the visibility because recycled rows keep the previous state; GONE
        // makes the missing subtitle take no space.
        if (infoRow.hasSubtitle) {
            secondLine.setText(infoRow.subtitle);
            secondLine.setVisibility(View.VISIBLE);
        } else {
            secondLine.setVisibility(View.GONE);
        }
        final ImageView icon = row.findViewById(R.id.primary_icon);
        icon.setImageResource(infoRow.iconRes);
    }

    @Override
    public final int getCount() {
        return rows.size();
    }

    @Override
    public final long getItemId(final int position) {
        // The position doubles as the id, so ids are stable only while the list order stays the
        // same.
        return position;
    }
}
