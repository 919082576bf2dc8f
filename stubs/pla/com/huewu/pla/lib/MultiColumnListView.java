/*
 * Keeps one child for each adapter position, followed by the footers, and measures items at half
 * the padded width and footers at the full padded width. Each item goes under whichever column is
 * shorter at that moment, with the left column winning a tie. The measured height is therefore the
 * taller column plus all footers and paddings. Any adapter change or new footer rebuilds every
 * child.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.ArrayList;

/**
 * Stand-in for MultiColumnListView of the PinterestLikeAdapterView library (com.huewu.pla),
 * written for this app: only the members the app calls.
 * Two columns; every item goes to the shorter column, footers span both below them.
 * All item views are kept (no recycling): the app's pages are small.
 */
public class MultiColumnListView extends PLA_AbsListView {

    private static final int COLUMN_COUNT = 2;

    private ListAdapter mAdapter;
    private final ArrayList<View> mItemViews = new ArrayList<View>();
    private final ArrayList<Integer> mItemTypes = new ArrayList<Integer>();
    private final ArrayList<View> mFooterViews = new ArrayList<View>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    public MultiColumnListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mItemViews.clear();
        mItemTypes.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        rebuildChildren();
    }

    public void addFooterView(View v) {
        if (!mFooterViews.contains(v)) {
            mFooterViews.add(v);
            rebuildChildren();
        }
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount() + mFooterViews.size();
    }

    // children: the adapter's views (old ones handed back as convertView), then the footers
    private void rebuildChildren() {
        removeAllViewsInLayout();
        ArrayList<View> oldViews = new ArrayList<View>(mItemViews);
        ArrayList<Integer> oldTypes = new ArrayList<Integer>(mItemTypes);
        mItemViews.clear();
        mItemTypes.clear();
        if (mAdapter != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                int type = mAdapter.getItemViewType(i);
                // A position's previous view is handed back as convertView only when that same
                // position still has the same non-negative view type, unlike a ListView recycler,
                // which may give any scrapped view of a type to any position of that type.
                View convert = type >= 0 && i < oldViews.size() && oldTypes.get(i) == type ? oldViews.get(i) : null;
                View child = mAdapter.getView(i, convert, this);
                mItemViews.add(child);
                mItemTypes.add(type);
                addChild(child);
            }
            for (View footer : mFooterViews) {
                addChild(footer);
            }
        }
        requestLayout();
        invalidate();
    }

    private void addChild(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        LayoutParams lp = child.getLayoutParams();
        addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
    }

    private int getColumnWidth(int width) {
        return Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = getColumnWidth(width);
        int itemCount = mItemViews.size();
        int[] columns = new int[COLUMN_COUNT];
        int footers = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            boolean isItem = i < itemCount;
            int childWidth = isItem ? columnWidth : width - getPaddingLeft() - getPaddingRight();
            LayoutParams lp = child.getLayoutParams();
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
            if (isItem) {
                columns[shortest(columns)] += child.getMeasuredHeight();
            } else {
                footers += child.getMeasuredHeight();
            }
        }
        int content = columns[tallest(columns)] + footers + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(content, heightMeasureSpec));
    }

    @Override
    protected void layoutChildren() {
        int columnWidth = getColumnWidth(getWidth());
        int itemCount = mItemViews.size();
        int[] columns = new int[COLUMN_COUNT];
        for (int c = 0; c < COLUMN_COUNT; c++) {
            columns[c] = getPaddingTop();
        }
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            if (i < itemCount) {
                int c = shortest(columns);
                int left = getPaddingLeft() + c * columnWidth;
                child.layout(left, columns[c], left + child.getMeasuredWidth(), columns[c] + h);
                columns[c] += h;
            } else {
                // footers below the longer column
                top = Math.max(top, columns[tallest(columns)]);
                child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + h);
                top += h;
            }
        }
        mContentHeight = Math.max(top, columns[tallest(columns)]) + getPaddingBottom();
    }

    private static int shortest(int[] columns) {
        int index = 0;
        for (int c = 1; c < columns.length; c++) {
            if (columns[c] < columns[index]) {
                index = c;
            }
        }
        return index;
    }

    private static int tallest(int[] columns) {
        int index = 0;
        for (int c = 1; c < columns.length; c++) {
            if (columns[c] > columns[index]) {
                index = c;
            }
        }
        return index;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
