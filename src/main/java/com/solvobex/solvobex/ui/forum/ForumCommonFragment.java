/*
 * Shows a list of forum categories handed in through setCategories, and tapping one starts
 * ForumPostActivity with that category's title and subid as extras. onCreateView builds a ListView
 * backed by CategoryAdapter. The adapter and the click listener both read the shared mCategories
 * list at the moment they need it. setCategories does not notify the adapter, so new categories
 * appear only when the list next asks the adapter for its rows.
 */
package com.solvobex.solvobex.ui.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.ForumSectionItem.ForumCategoryItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

/**
 *
 * Lists forum categories; tapping one opens its posts
 */

public class ForumCommonFragment extends SLFragment {
    private LayoutInflater mInflater;
    /**
     * Shared by the adapter and the click listener. It stays null until setCategories runs, and
     * the adapter treats null as an empty list.
     */
    private ArrayList<ForumCategoryItem> mCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mInflater = inflater;
        ListView lv = (ListView) inflater.inflate(R.layout.layout_common_list, container, false);

        CategoryAdapter adapter = new CategoryAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position indexes mCategories directly, matching getItem. A null entry opens
                // nothing.
                ForumCategoryItem item = mCategories.get(position);
                if(item != null){
                    Intent intent = new Intent(ForumCommonFragment.this.getContext(), ForumPostActivity.class);
                    intent.putExtra(Constants.FORUM_POST_CATEGORY_TITLE, item.title);
                    intent.putExtra(Constants.FORUM_POST_SUBID, item.subid);

                    startActivity(intent);
                }
            }
        });

        return lv;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    /**
     * List adapter
     */

    private class CategoryAdapter extends BaseAdapter {
        public int getCount(){
            // A null list yields zero rows, so the ListView can be drawn before any categories
            // arrive.
            return mCategories == null ? 0 : mCategories.size();
        }

        public Object getItem(int position){
            return mCategories.get(position);
        }

        public long getItemId(int position){
            // Row ids are just positions; no stable id comes from the category itself.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            if(convertView == null){
                // The 16x16 icon size is set only when a row is first inflated; recycled rows keep
                // it.
                convertView = mInflater.inflate(R.layout.view_action_row, null);
                ImageView iv = convertView.findViewById(R.id.actionRowIconIV);
                iv.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 16, 16));
            }

            ForumCategoryItem item = (ForumCategoryItem)getItem(position);
            if(item != null){
                TextView titleTV = convertView.findViewById(R.id.actionRowTitleTV);
                // Text size is reapplied on every bind, scaled from 18 by WindowUtils.getScalePX.
                titleTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));
                titleTV.setText(item.title);
            }

            return convertView;
        }
    }

    /**
     * Stores the caller's list reference as is and does not refresh the adapter.
     */
    public void setCategories(ArrayList<ForumCategoryItem> categories){
        mCategories = categories;
    }
}
