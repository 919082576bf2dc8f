/*
 * Base list adapter that holds a list of items and answers count, item and id from it. Subclasses
 * only supply getView and inflate their rows through mInflater.
 */
package com.solvobex.solvobex.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器的基类，子类只需实现getView
 */
public abstract class SLCommonAdapter<T> extends BaseAdapter {

    protected LayoutInflater mInflater;
    private ArrayList<T> mItems;

    public SLCommonAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list object rather than a copy, so later changes to it show in the
     * adapter; this does not call notifyDataSetChanged.
     */
    public void setItems(ArrayList<T> items) {
        mItems = items;
    }

    public void addItems(ArrayList<T> items) {
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
