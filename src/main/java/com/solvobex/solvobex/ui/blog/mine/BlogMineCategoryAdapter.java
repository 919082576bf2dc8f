/*
 * Lists blog categories two per row, each row built from the items list of one
 * BlogMineCategoryItem. Tapping either half starts BlogMineDocListActivity with that category's id
 * and count plus the user id given to setUserId. The user id is read at tap time, so setUserId
 * only has to run before the first tap. Rows are recycled through a ViewHolder kept in each view's
 * tag, and the second half is shown or hidden on every bind.
 */
package com.solvobex.solvobex.ui.blog.mine;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.BlogMineCategoryItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

public class BlogMineCategoryAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * Read only inside launchBlogDocListActivity, so it may be set after the adapter is attached;
     * until then the extra is null.
     */
    private String mUserId = null;
    /**
     * The caller's list is stored by reference, so the caller's later changes to it show up here
     * after notifyDataSetChanged.
     */
    private ArrayList<BlogMineCategoryItem> mItems = null;

    public BlogMineCategoryAdapter(Context context, ArrayList<BlogMineCategoryItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the ListView never asks for a position in it.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it refers to a different category whenever the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_blog_category, null);

            holder.categoryLL = (LinearLayout)convertView.findViewById(R.id.blogCategoryLL);
            holder.categorySLL = (LinearLayout)convertView.findViewById(R.id.blogCategorySLL);

            holder.categoryNameTV = (TextView)convertView.findViewById(R.id.blogCategoryNameTV);
            holder.categoryNameTV.setTextSize(WindowUtils.getScalePX(mContext, 16));

            holder.categorySNameTV = (TextView)convertView.findViewById(R.id.blogCategorySNameTV);
            holder.categorySNameTV.setTextSize(WindowUtils.getScalePX(mContext, 16));

            holder.categoryCountTV = (TextView)convertView.findViewById(R.id.blogCategoryCountTV);
            holder.categoryCountTV.setTextSize(WindowUtils.getScalePX(mContext, 12));

            holder.categorySCountTV = (TextView)convertView.findViewById(R.id.blogCategorySCountTV);
            holder.categorySCountTV.setTextSize(WindowUtils.getScalePX(mContext, 12));

            convertView.setTag(holder);
        } else {
            // A recycled row comes back with the holder stored when it was inflated, including the
            // text sizes set then.
            holder = (ViewHolder)convertView.getTag();
        }

        BlogMineCategoryItem item = (BlogMineCategoryItem)getItem(position);
        if (item != null) {
            // Index 0 always fills the left half, so each item's list needs at least one entry
            // before this row can be bound.
            final ArrayList<BlogMineCategoryItem.BlogCategoryItem> child = item.items;

            holder.categoryNameTV.setText(child.get(0).title);
            holder.categoryCountTV.setText(String.format("(%s)", child.get(0).count));
            // The click reads catid and count from the captured list when tapped, not when bound.
            holder.categoryLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBlogDocListActivity(child.get(0).catid, child.get(0).count);
                }
            });

            // The right half is shown only when the list has exactly two entries and the second is
            // non-null; with one entry, or with three, it is hidden, and any extra entries are
            // never displayed.
            if (child.size() == 2 && child.get(1) != null) {
                holder.categorySLL.setVisibility(View.VISIBLE);
                holder.categorySLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchBlogDocListActivity(child.get(1).catid, child.get(1).count);
                    }
                });
                holder.categorySNameTV.setText(child.get(1).title);
                holder.categorySCountTV.setText(String.format("(%s)", child.get(1).count));
            } else {
                // INVISIBLE keeps the slot's space in the layout, and clearing the listener stops
                // a recycled row from opening the category it showed before.
                holder.categorySLL.setVisibility(View.INVISIBLE);
                holder.categorySLL.setOnClickListener(null);
            }
        }

        return convertView;
    }

    /**
     * Every extra is a String; count is passed on exactly as it was shown in the row.
     */
    private void launchBlogDocListActivity(String catid, String count) {
        Intent intent = new Intent(mContext, BlogMineDocListActivity.class);
        intent.putExtra(Constants.BLOG_DOC_USER_ID, mUserId);
        intent.putExtra(Constants.BLOG_DOC_CATID, catid);
        intent.putExtra(Constants.BLOG_DOC_COUNT, count);
        mContext.startActivity(intent);
    }

    private class ViewHolder {
        LinearLayout categoryLL;
        TextView categoryNameTV;
        TextView categoryCountTV;
        LinearLayout categorySLL;
        TextView categorySNameTV;
        TextView categorySCountTV;
    }
}
