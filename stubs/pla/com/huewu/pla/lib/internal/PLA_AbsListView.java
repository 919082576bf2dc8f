/*
 * Vertical drags past the touch slop become scrolling clamped between 0 and mContentHeight minus
 * the view height, taking the gesture from the parent and reporting touch-scroll and then idle. A
 * release without a drag clicks the visible child under the finger, using the child index as
 * position. Visible positions are the child indices whose bounds overlap the scrolled viewport.
 */
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * Stand-in for PLA_AbsListView of the PinterestLikeAdapterView library (com.huewu.pla),
 * written for this app: only the members the app calls.
 * A view group scrolled vertically by dragging (no fling, no scrollbars) whose child i is
 * the view of position i (adapter items, then footers); subclasses lay them out and set
 * mContentHeight.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    protected int mContentHeight;   // laid out height of all children, paddings included

    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        invokeOnItemScrollListener();
    }

    public int getFirstVisiblePosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isChildVisible(getChildAt(i))) {
                return i;
            }
        }
        return 0;
    }

    public int getLastVisiblePosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (isChildVisible(getChildAt(i))) {
                return i;
            }
        }
        return getFirstVisiblePosition() - 1;
    }

    private boolean isChildVisible(View child) {
        return child.getVisibility() != GONE && child.getBottom() > child.getTop()
                && child.getBottom() > getScrollY() && child.getTop() < getScrollY() + getHeight();
    }

    protected int getMaxScrollY() {
        return Math.max(0, mContentHeight - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        invokeOnItemScrollListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
        // keep the scroll position inside the (maybe shorter) new content
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
        invokeOnItemScrollListener();
    }

    protected abstract void layoutChildren();

    // tells canScrollVertically (RefreshableView asks it) how far the content goes
    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(mContentHeight, getHeight());
    }

    protected void invokeOnItemScrollListener() {
        if (mOnScrollListener != null) {
            int first = getFirstVisiblePosition();
            mOnScrollListener.onScroll(this, first, getLastVisiblePosition() - first + 1, getCount());
        }
    }

    protected void reportScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                if (mDragging) {
                    scrollBy(0, (int) (mLastY - ev.getY()));
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    performTap(ev.getX(), ev.getY() + getScrollY());
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                mDragging = false;
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            mDragging = true;
            mLastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    // tap on a child: item click with its position
    private void performTap(float x, float y) {
        if (Math.abs(x - mDownX) > mTouchSlop) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                performItemClick(child, i, getItemIdAtPosition(i));
                return;
            }
        }
    }

    public long getItemIdAtPosition(int position) {
        ListAdapter adapter = getAdapter();
        // Positions outside the adapter, footers included, and a missing adapter give -1 here,
        // whereas Android's AdapterView gives INVALID_ROW_ID, which is Long.MIN_VALUE, for a
        // missing adapter or a negative position.
        return adapter != null && position >= 0 && position < adapter.getCount()
                ? adapter.getItemId(position) : -1;
    }
}
