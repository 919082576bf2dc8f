/*
 * Vertical container that puts a status header above its content and lets the user drag the
 * content down from its top to ask for a refresh. onInterceptTouchEvent takes over a downward drag
 * beyond the touch slop. onTouchEvent then moves the header by half the finger distance through
 * pullTo, and on release either starts a refresh or hides the header. The header is positioned by
 * its top margin, so onMeasure and moveHeader must agree that the margin equals mOffset −
 * mHeaderHeight. The owner ends a refresh with finishRefreshing, which also stores the time in the
 * default shared preferences under a key built from the listener id.
 */
package com.solvobex.solvobex.widget.pulltorefresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.utils.PixelConverter;

/**
 * Pull-down-to-refresh container. Its child in XML is the list; a header built here is
 * added above it and kept hidden by a negative top margin until the list, at its top,
 * is dragged down.
 */
public class RefreshableView extends LinearLayout {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    /**
     * DONE means idle with the header hidden, a pull moves between the first two states, and
     * REFRESHING blocks new pulls until finishRefreshing.
     */
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_DONE = 3;

    /**
     * Key prefix; the id is appended so each list keeps its own last refresh time, for example
     * updated_at3.
     */
    private static final String UPDATED_AT = "updated_at";

    private final LinearLayout mHeader;
    private final TextView mDescTV;
    private final TextView mUpdateAtTV;
    private final SharedPreferences mPreferences;
    private final int mTouchSlop;

    private PullToRefreshListener mListener;
    /**
     * Stays -1 until setOnRefreshListener runs, so all such views share the key updated_at-1.
     */
    private int mId = -1;

    private int mStatus = STATUS_DONE;
    private int mHeaderHeight;
    private int mOffset;      // visible part of the header
    private float mDownY;
    /**
     * True once a downward drag past the slop has started with the content at its top; it decides
     * whether this view owns the gesture.
     */
    private boolean mDragging;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Minimum move in pixels before a drag counts as a pull, so taps and small jitters still
        // reach the list.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // header: status text and last refresh time
        int pad = PixelConverter.dip2px(context, 10);
        mHeader = new LinearLayout(context);
        mHeader.setOrientation(VERTICAL);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(pad, pad, pad, pad);
        mDescTV = new TextView(context);
        mDescTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mDescTV.setTextColor(Color.DKGRAY);
        mDescTV.setText("下拉可以刷新");
        mUpdateAtTV = new TextView(context);
        mUpdateAtTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mUpdateAtTV.setTextColor(Color.GRAY);
        mHeader.addView(mDescTV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mHeader.addView(mUpdateAtTV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Index 0 places the header before the children inflated from XML, which are added after
        // the constructor.
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        mListener = listener;
        mId = id;
    }

    /**
     * Hiding the header also turns off pulling, because canPull checks its visibility.
     */
    public void setHeaderVisibility(int visibility) {
        mHeader.setVisibility(visibility);
    }

    /**
     * end of a refresh (also harmless without one): hide the header, remember the time
     */
    public void finishRefreshing() {
        // The time is stored even without a pull, so calling this after any load updates the text
        // shown on the next pull.
        mPreferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).apply();
        // While a finger is still pulling, the header is left to the ongoing drag and its release.
        if (!mDragging) {
            mStatus = STATUS_DONE;
            moveHeader(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the header above the top: top margin = visible part - header height
        measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
        mHeaderHeight = mHeader.getMeasuredHeight();
        ((LayoutParams) mHeader.getLayoutParams()).topMargin = mOffset - mHeaderHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, with the header hidden, or with the view disabled, all touches go to
        // the children.
        if (!canPull()) {
            mDragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move larger than the slop with the content at its top is
                // claimed; upward moves and scrolled lists pass through.
                if (!mDragging && ev.getY() - mDownY > mTouchSlop && isContentAtTop()) {
                    mDragging = true;
                    // Moving the header at once keeps the first frame in step with the finger;
                    // returning true sends the rest of the gesture to onTouchEvent.
                    pullTo(ev.getY());
                }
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
                // nothing below took the touch
                mDownY = ev.getY();
                mDragging = false;
                // Claims the gesture only when a pull is possible, so that later moves arrive
                // here.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                // Same test as in onInterceptTouchEvent, for a touch that no child took.
                if (!mDragging && canPull() && ev.getY() - mDownY > mTouchSlop && isContentAtTop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    pullTo(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Updates to the final finger position so release sees the current status;
                        // a cancel skips this, and release then hides the header.
                        pullTo(ev.getY());
                    }
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * is the list (or whatever scrolls in the child) at its top
     */
    protected boolean isContentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child except the header must be at its top.
            if (child != mHeader && !isAtTop(child)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAtTop(View v) {
        if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            // An empty list counts as at its top; otherwise its first item must be visible and not
            // scrolled under the list's top padding.
            return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getListPaddingTop());
        }
        // A view that can still scroll up is not at its top.
        if (v.canScrollVertically(-1)) {
            return false;
        }
        // A plain container is at its top only if all its descendants are, which finds a list
        // wrapped inside other layouts.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!isAtTop(group.getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canPull() {
        return mStatus != STATUS_REFRESHING && mHeader.getVisibility() == VISIBLE && isEnabled();
    }

    // the header follows half of the finger distance
    private void pullTo(float y) {
        // Half the finger distance: 150 px down shows 75 px of header, and upward moves clamp to
        // 0.
        int offset = Math.max(0, (int) ((y - mDownY) / 2));
        // With a 60 px header, a pull of 120 px or more reaches 60 and switches to
        // release-to-refresh; a height of 0 before measuring never switches.
        int status = offset >= mHeaderHeight && mHeaderHeight > 0
                ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
        if (status != mStatus) {
            // The time text is read once, when a pull starts from idle, not on every step.
            if (mStatus == STATUS_DONE) {
                mUpdateAtTV.setText(lastUpdateText());
            }
            mStatus = status;
            mDescTV.setText(status == STATUS_RELEASE_TO_REFRESH ? "释放立即刷新" : "下拉可以刷新");
        }
        moveHeader(offset);
    }

    private void release(boolean isUp) {
        // A refresh starts only when the finger lifts past the threshold and a listener is set;
        // the header then stays fully shown until finishRefreshing.
        if (isUp && mStatus == STATUS_RELEASE_TO_REFRESH && mListener != null) {
            mStatus = STATUS_REFRESHING;
            mDescTV.setText("正在刷新…");
            moveHeader(mHeaderHeight);
            mListener.onRefresh();
        } else {
            mStatus = STATUS_DONE;
            moveHeader(0);
        }
    }

    private void moveHeader(int offset) {
        // Skipping an unchanged offset avoids a layout request on every move event.
        if (offset == mOffset) {
            return;
        }
        mOffset = offset;
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.topMargin = mOffset - mHeaderHeight;
        mHeader.setLayoutParams(lp);
    }

    private String lastUpdateText() {
        long last = mPreferences.getLong(UPDATED_AT + mId, -1);
        if (last < 0) {
            return "暂未更新过";
        }
        // Whole minutes, rounded down: 90 minutes reads as 1 hour ago, 2000 minutes as 1 day ago,
        // and under a minute as just now.
        long minutes = (System.currentTimeMillis() - last) / 60000;
        if (minutes < 1) {
            return "上次更新于刚刚";
        } else if (minutes < 60) {
            return "上次更新于" + minutes + "分钟前";
        } else if (minutes < 60 * 24) {
            return "上次更新于" + minutes / 60 + "小时前";
        }
        return "上次更新于" + minutes / (60 * 24) + "天前";
    }
}
