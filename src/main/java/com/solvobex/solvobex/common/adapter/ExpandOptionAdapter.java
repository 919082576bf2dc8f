/*
 * A list adapter that shows a list of option titles as TextViews and highlights the title at
 * mCurrentIndex. The caller changes the highlight with setCurrentIndex. getView reads the index
 * only when it draws rows, so a new index shows up only after the list redraws.
 */
package com.solvobex.solvobex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

public class ExpandOptionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mTitles;

    /**
     * Defaults to 0, so the first title is highlighted until setCurrentIndex is called.
     */
    private int mCurrentIndex = 0;

    public ExpandOptionAdapter(Context context, ArrayList<String> mItems) {
        this.mContext = context;
        this.mTitles = mItems;
    }

    public void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        // A null title list gives zero rows instead of throwing.
        return (mTitles == null) ? 0 : mTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = mTitles.get(position);
        TextView indicator = null;
        if (title == null) {
            return null;
        } else {
            // Text size is set only when a row is inflated, and reused rows keep it. The root of
            // the inflated layout must be a TextView, or the cast throws ClassCastException.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_more_expand_item, parent, false);
                indicator = (TextView) convertView;
                indicator.setTextSize(WindowUtils.getScalePX(mContext, 18));
            }
            indicator = (TextView) convertView;
            indicator.setText(title);

            // Both branches set the text colour and the background. This is needed because a
            // reused row may still show the other state.
            if (position == mCurrentIndex) {
                indicator.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                indicator.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                indicator.setTextColor(mContext.getResources().getColor(R.color.grey));
                indicator.setBackgroundResource(R.drawable.expand_title_text_bg_normal);
            }
        }

        return convertView;
    }
}
