/*
 * Combines several adapters into one list and puts a title row before each section, in the order
 * the sections were added. Each position query walks the sections in order. Position 0 of a
 * section is its header, positions 1..count map to the section adapter at position minus one, and
 * any other position has the section size subtracted before the walk moves on. Headers use view
 * type 0, and each section's own types follow in a block offset by the types of the sections
 * before it.
 */
package com.solvobex.solvobex.ui.blog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.PixelConverter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 把多个带标题的分段放在一个列表中，每段由自己的适配器提供
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final Context mContext;
    /**
     * A LinkedHashMap keeps sections in insertion order; adding an existing title replaces its
     * adapter in place instead of adding a second section.
     */
    private final LinkedHashMap<String, Adapter> mSections = new LinkedHashMap<>();

    public SeparatedListAdapter(Context context) {
        mContext = context;
    }

    public void addSection(String title, Adapter adapter) {
        mSections.put(title, adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : mSections.values()) {
            // The +1 counts each section's header, so two sections of 3 and 0 items give 5 rows.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
            int size = section.getValue().getCount() + 1;
            if (position == 0) {
                return section.getKey();
            }
            // With section A of 2 items and B of 3, position 4 skips A's size of 3, becomes 1 in
            // B, and returns B's item 0.
            if (position < size) {
                return section.getValue().getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 to reserve type 0 for headers; the total must cover every value that
        // getItemViewType can return.
        int count = 1;
        for (Adapter adapter : mSections.values()) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : mSections.values()) {
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                // Offset by the types of the earlier sections: if A has 2 view types and B has 1,
                // A's rows get types 1 and 2 and B's rows get type 3.
                return type + adapter.getItemViewType(position - 1);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers cannot be clicked, so the list has to ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
            Adapter adapter = section.getValue();
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // The cast relies on the list only passing back a view of this row's type, and
                // type 0 belongs to headers alone.
                TextView header = (TextView) convertView;
                if (header == null) {
                    header = new TextView(mContext);
                    int padding = PixelConverter.dip2px(mContext, 8);
                    header.setPadding(padding, padding, padding, padding);
                    header.setBackgroundResource(R.color.divider);
                }
                header.setText(section.getKey());
                return header;
            }
            if (position < size) {
                // convertView comes from a row of the same offset type, and each offset type
                // belongs to a single section, so the section's adapter gets back one of its own
                // views.
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
