/*
 * Pull-to-refresh container that behaves like RefreshableView but takes its own listener interface
 * and forwards each refresh to it. The id is passed through unchanged and keys where the last
 * refresh time is stored.
 */
package com.solvobex.solvobex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RefreshableView around a MultiColumnListView (the pictures page), with its own listener type.
 */
public class GridRefreshableView extends RefreshableView {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    public GridRefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final PullToRefreshListener listener, int id) {
        super.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        }, id);
    }
}
