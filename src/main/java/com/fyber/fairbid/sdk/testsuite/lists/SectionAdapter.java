package com.fyber.fairbid.sdk.testsuite.lists;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * One section of a list: its header rows, the rows of its adapter, then its footer rows.
 */
public final class SectionAdapter extends HeaderViewListAdapter {

    public SectionAdapter(ArrayList<ListView.FixedViewInfo> headers, ArrayList<ListView.FixedViewInfo> footers,
                          ListAdapter adapter) {
        // Header and footer rows are fixed views; HeaderViewListAdapter gives them a negative view
        // type, which CompositeAdapter passes on unshifted.
        super(headers, footers, adapter);
    }
}
