/*
 * Supplies a ListView with one row per forum post, inflating view_index_common and keeping its
 * four TextViews in a ViewHolder stored as the row's tag, so recycled rows skip the findViewById
 * lookups. The list is held by reference: setItems replaces it, addItems appends to it, and
 * getCount reports zero until a list has been set.
 */
package com.solvobex.solvobex.ui.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.ForumPostItem;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

public class ForumIndexPostAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<ForumPostItem> mItems;
    private Context mContext;

    public ForumIndexPostAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<ForumPostItem> items) {
        mItems = items;
    }

    /**
     * Requires setItems to have run first, since mItems starts out null.
     */
    public void addItems(ArrayList<ForumPostItem> items) {
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws when mItems is null or position is outside 0 to getCount() - 1, so callers must
        // check the position first.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_index_common, null);
            holder = new ViewHolder();
            holder.titleTV = (TextView) convertView.findViewById(R.id.forumIndexTitleTV);
            // Base sizes of 18, 14, 13 and 12 for title, sender, date and read count are passed
            // through WindowUtils.getScalePX, once per newly inflated row.
            holder.titleTV.setTextSize(WindowUtils.getScalePX(mContext, 18));
            holder.senderTV = (TextView) convertView.findViewById(R.id.forumIndexSenderTV);
            holder.senderTV.setTextSize(WindowUtils.getScalePX(mContext, 14));
            holder.dateTV = (TextView) convertView.findViewById(R.id.forumIndexDateTV);
            holder.dateTV.setTextSize(WindowUtils.getScalePX(mContext, 13));
            holder.readTV = (TextView) convertView.findViewById(R.id.forumIndexReadTV);
            holder.readTV.setTextSize(WindowUtils.getScalePX(mContext, 12));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ForumPostItem item = (ForumPostItem) getItem(position);
        // A null entry leaves a recycled row showing the text of whatever post it held before.
        if (item != null) {
            holder.titleTV.setText(item.title);
            holder.senderTV.setText(item.username);
            holder.dateTV.setText(item.dateline);
            // A view value of 42 is shown as "(42 reads)".
            holder.readTV.setText(String.format("(%s reads)", item.view));
        }


        return convertView;
    }

    private class ViewHolder {
        TextView titleTV;
        TextView senderTV;
        TextView readTV;
        TextView dateTV;
    }
}
