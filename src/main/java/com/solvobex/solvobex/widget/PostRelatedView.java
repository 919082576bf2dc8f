/*
 * Shows a list of related posts, one row per item with the title and a "datetime    author" line,
 * each followed by a divider. A null list hides the whole view. An empty list shows it with no
 * rows.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.RelatedPostItem;

import java.util.ArrayList;

public class PostRelatedView extends LinearLayout {

    private LinearLayout mMainLL;
    private LayoutInflater mInflater;

    public PostRelatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_related_post, this);

        mMainLL = (LinearLayout) findViewById(R.id.relatedPostLL);

    }

    public void setRelatedPosts(ArrayList<RelatedPostItem> list) {
        if (list == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            mMainLL.removeAllViews(); // 再次设置时换掉原来的

            for (RelatedPostItem item : list) {
                // The row is inflated with a null parent, so the layout params from its root are
                // ignored and the explicit params in addView are used instead.
                View itemLL = mInflater.inflate(R.layout.view_related_post, null);
                TextView title = (TextView) itemLL.findViewById(R.id.relatedPostTitleTV);
                TextView info = (TextView) itemLL.findViewById(R.id.relatedPostInfoTV);
                title.setText(item.title);
                // Four spaces separate the datetime and the author, for example "2h ago    Amy".
                info.setText(String.format("%s    %s", item.datetime, item.author));
                mMainLL.addView(itemLL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // A divider 1 pixel high, in the divider color, is added after every row,
                // including the last.
                View divider = new View(getContext());
                divider.setBackgroundColor(getResources().getColor(R.color.divider));
                mMainLL.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            }

            requestLayout();
        }
    }
}
