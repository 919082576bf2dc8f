/*
 * ImageView that the user zooms by pinch or double tap and pans by dragging. The parent keeps
 * horizontal swipes while the picture is not zoomed or is already at an edge. The drawn matrix is
 * the fit-center base matrix followed by the user matrix. Every change goes through applyMatrix,
 * which combines the two, clamps the result so no gap opens inside the view, and writes the clamp
 * back into the user matrix. A new drawable or a new view size rebuilds the base and resets zoom.
 * Scale is read from the user matrix alone, so 1 means fit-center.
 */
package com.solvobex.solvobex.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView zoomed by pinch or double tap and panned while zoomed.
 * The picture is fit-centered (base matrix), the user's zoom/pan is kept in a second matrix.
 */
public class PhotoView extends ImageView {

    /**
     * Upper limit of the user zoom relative to fit-center.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after mBaseMatrix; it only ever holds uniform scale and
     * translation, which getScale relies on.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused product of the base and user matrices, through which getDisplayRect maps the
     * drawable.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    /**
     * Scratch array for reading matrix entries without allocating.
     */
    private final float[] mValues = new float[9];

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // keep the scale within [1, MAX_SCALE]
                if (scale * factor < 1f) {
                    // Pins the product to the allowed range: at scale 1.6 a factor of 0.5 becomes
                    // 0.625, and at scale 3 a factor of 2 becomes 4/3, giving exactly 4.
                    factor = 1f / scale;
                } else if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                }
                // Scaling about the fingers' focus point keeps the content under them in place;
                // applyMatrix then closes any gap this opens.
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 1.01 allows for float error in scales meant to be 1. A zoomed picture returns to
                // fit-center; otherwise it zooms to 2.5 around the tapped point.
                if (getScale() > 1.01f) {
                    mSuppMatrix.reset();
                } else {
                    mSuppMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // When not zoomed or during a pinch, the drag is left alone so the parent can
                // page.
                if (mScaleDetector.isInProgress() || getScale() <= 1.01f) {
                    return false;
                }
                // dx and dy are the distances scrolled since the last event, so the content moves
                // opposite to them, which is with the finger.
                mSuppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                // at a horizontal edge, let the parent (ViewPager) take the drag
                RectF r = getDisplayRect();
                if (r != null && Math.abs(dx) > Math.abs(dy)
                        && ((dx < 0 && r.left >= -0.5f) || (dx > 0 && r.right <= getViewWidth() + 0.5f))) {
                    disallowParentIntercept(false);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap, once it is known not to start a double tap, counts as a click for
                // any OnClickListener.
                return performClick();
            }
        });
        // Covers a drawable set while the superclass was being built; that earlier call returned
        // early because the matrices did not exist yet.
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a size change refits the picture and drops the
        // zoom.
        updateBaseMatrix();
    }

    /**
     * back to the fit-center size
     */
    public void resetSize() {
        mSuppMatrix.reset();
        applyMatrix();
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // Only MSCALE_X is read, since the user matrix only receives equal X and Y scales.
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // zoomed or pinching: keep the gesture for ourselves
            disallowParentIntercept(getScale() > 1.01f || event.getPointerCount() > 1);
        }
        // Both detectors see every event: the scale detector for pinches, the gesture detector for
        // double taps, scrolls and single taps.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Each gesture ends by handing intercept control back to the parent.
            disallowParentIntercept(false);
        }
        // Consuming every event while a drawable is set lets the detectors see the whole sequence.
        return true;
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's own bounds into view coordinates; the returned RectF is shared and
        // overwritten by the next call.
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        return mRect;
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        // also called by ImageView's constructor (android:src) before our fields exist
        if (d == null || mSuppMatrix == null) {
            return;
        }
        // The MATRIX scale type makes ImageView draw through setImageMatrix instead of its own
        // fitting.
        setScaleType(ScaleType.MATRIX);
        mBaseMatrix.reset();
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // With any zero size, for example before layout, the base stays identity until
        // onSizeChanged calls this again.
        if (dw > 0 && dh > 0 && getViewWidth() > 0 && getViewHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh),
                    new RectF(0, 0, getViewWidth(), getViewHeight()), Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        applyMatrix();
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        // no gap at the edges: center a side smaller than the view, else clamp it
        RectF r = getDisplayRect();
        if (r != null) {
            // Offsets are computed against the content area without padding.
            float dx = offset(r.left, r.right, getViewWidth());
            float dy = offset(r.top, r.bottom, getViewHeight());
            if (dx != 0 || dy != 0) {
                // Writing the correction into the user matrix as well keeps it, so the next
                // gesture starts from the clamped position.
                mSuppMatrix.postTranslate(dx, dy);
                mDrawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(mDrawMatrix);
    }

    private static float offset(float start, float end, int size) {
        float len = end - start;
        // For a view 1000 wide: content 600 wide at left 100 gets (1000 − 600) / 2 − 100 = 100 and
        // so sits from 200 to 800; content 1500 wide at left 50 gets −50; content at left −600
        // ending at 900 gets 100 to close the right gap.
        if (len <= size) {
            return (size - len) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
