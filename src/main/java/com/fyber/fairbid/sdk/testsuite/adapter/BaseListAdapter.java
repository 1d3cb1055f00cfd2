package com.fyber.fairbid.sdk.testsuite.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter whose rows are created by view type, then bound to their item; a recycled row is bound again.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    protected BaseListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Called only when there is no row to recycle; viewType comes from getItemViewType.
     */
    protected abstract View createRowView(LayoutInflater inflater, int viewType, ViewGroup parent);

    protected abstract Object getRowItem(int position);

    protected abstract void bindRow(View row, Object item);

    @Override
    public Object getItem(int position) {
        return getRowItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row skips creation but is always bound again, so bindRow must set every view
        // it uses.
        View row = convertView != null ? convertView : createRowView(inflater, getItemViewType(position), parent);
        bindRow(row, getItem(position));
        return row;
    }
}
