/*
 * Adapts a SparseArray of menu items to a list. Positions index the array in key order, and each
 * key serves as both the list item id and the menu id. getView builds or reuses a plain TextView
 * for each row. A click calls onItemSelected, whose default stores the id and redraws the list so
 * that only the matching row is highlighted. A subclass that overrides onItemSelected keeps the
 * highlight only if it still calls selectItem.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the side menu's items, keyed by their menu ids. A click selects the item and hands its
 * id to onItemSelected.
 */
public abstract class AbstractMenuAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<MenuItem> items;
    /**
     * Starts at -1, so no row is highlighted before the first selection unless an item is keyed
     * -1.
     */
    private int selectedId = -1;

    public AbstractMenuAdapter(Context context, SparseArray<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    public void onItemSelected(int id) {
        selectItem(id);
    }

    public void selectItem(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the menu id, not the position.
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a TextView row is reused; any other recycled view is replaced.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        final int id = items.keyAt(position);
        MenuItem item = items.valueAt(position);
        // 12 dp converted to pixels; for example, 36 px at a density of 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setText(item.text);
        row.setTextColor(Color.WHITE);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        // Every row sets its background again because rows are reused; otherwise a recycled row
        // could keep an old highlight.
        row.setBackgroundColor(id == selectedId ? Color.rgb(90, 30, 60) : Color.TRANSPARENT);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final id is captured per row, so the click reports the id of the row that
                // was bound.
                onItemSelected(id);
            }
        });
        return row;
    }
}
