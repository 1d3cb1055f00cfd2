/*
 * Every positional call goes through sectionOf, which turns the list position into a section and a
 * position inside it. One shared observer forwards each section's data changes as changes of the
 * whole list.
 */
package com.fyber.fairbid.sdk.testsuite.lists;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.Collections;
import java.util.List;

/**
 * A list adapter showing its sections one after the other. Each section keeps its own view types, shifted
 * past those of the sections before it; negative types (header and footer rows) are passed on as they are.
 */
public final class CompositeAdapter extends BaseAdapter {
    /**
     * Starting empty lets the first setSections unregister from nothing, and getCount returns 0
     * before any sections are set.
     */
    private List<ListAdapter> sections = Collections.emptyList();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void setSections(List<ListAdapter> sections) {
        // Unregistering from the old sections first stops a dropped section from still notifying
        // this adapter.
        for (ListAdapter section : this.sections) {
            section.unregisterDataSetObserver(observer);
        }
        this.sections = sections;
        for (ListAdapter section : sections) {
            section.registerDataSetObserver(observer);
        }
        notifyDataSetChanged();
    }

    /**
     * The index of the section holding the position; position[0] becomes the position inside that section.
     */
    private int sectionOf(int[] position) {
        // Sections are walked in order, subtracting their counts. With sections of 3 and 5 rows,
        // position 4 skips the first (4 < 3 fails, leaving 1), then 1 < 5 picks section 1, row 1.
        for (int i = 0; i < sections.size(); i++) {
            int count = sections.get(i).getCount();
            if (position[0] < count) {
                return i;
            }
            position[0] -= count;
        }
        // Reached when the position is at or past the total count.
        throw new IndexOutOfBoundsException("No row at this position");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter section : sections) {
            count += section.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = {position};
        return sections.get(sectionOf(local)).getItem(local[0]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it follows the row's place and not its item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = {position};
        // View types are unique across sections, so a recycled convertView always comes from a row
        // of the same section and type.
        return sections.get(sectionOf(local)).getView(local[0], convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any section may hold disabled rows; isEnabled asks the section for each one.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = {position};
        return sections.get(sectionOf(local)).isEnabled(local[0]);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = {position};
        int section = sectionOf(local);
        int type = sections.get(section).getItemViewType(local[0]);
        if (type < 0) {
            return type;
        }
        // For example, a type 0 in section 1 after a section with 2 view types becomes type 2.
        for (int i = 0; i < section; i++) {
            type += sections.get(i).getViewTypeCount();
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter section : sections) {
            count += section.getViewTypeCount();
        }
        // ListView needs at least one view type. With no sections the sum is 0, so 1 is returned.
        return Math.max(count, 1);
    }
}
