/*
 * Flattens a list of sections into the single position range a ListView uses. getCount adds up the
 * row counts. locate turns a position back into a section and row by subtracting each section's
 * rows in turn. The position-based adapter and click methods route through locate to the
 * section-based methods that subclasses supply. Each lookup walks the sections from the start.
 */
package com.selbenex.uygulamapaylas;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections of rows: subclasses give the sections, and list positions are
 * mapped to (section, row) for them.
 */
public abstract class SectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int getSectionCount();

    public abstract int getRowCount(int section);

    public abstract boolean isEnabled(int section, int row);

    public abstract View getView(int section, int row, View convertView, ViewGroup parent);

    public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
        return false;
    }

    /**
     * The section and the row within it of a list position, or null past the last row.
     */
    private int[] locate(int position) {
        // With sections of 2 and 3 rows, position 3 passes section 0 (3 − 2 = 1) and gives section
        // 1, row 1. Position 5 or more runs off the end and gives null.
        for (int section = 0; section < getSectionCount(); section++) {
            int rows = getRowCount(section);
            if (position < rows)
                return new int[]{section, position};
            position -= rows;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++)
            count += getRowCount(section);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return locate(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the flat positions, not values from the subclass.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, so rows the subclass
        // disables cannot be picked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] place = locate(position);
        // A position past the last row counts as disabled.
        return place != null && isEnabled(place[0], place[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        return getView(place[0], place[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] place = locate(position);
        if (place != null)
            onItemClick(parent, view, place[0], place[1], id);
    }
}
