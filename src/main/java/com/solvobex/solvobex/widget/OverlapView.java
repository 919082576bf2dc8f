package com.solvobex.solvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The dimmed area under the expanded "more" grid; a tap on it hides the grid.
 */
public class OverlapView extends View {

    public interface HideOverlapListener {
        void onOverlapHided();
    }

    private HideOverlapListener mListener;

    public OverlapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOverlapListener(HideOverlapListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // swallow every touch so the views below the overlap do not get it
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mListener != null) {
            mListener.onOverlapHided();
            return true;
        }
        return handled;
    }
}
