package com.solvobex.solvobex.ui.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Frames and finger gestures on the news screens. */
final class Screen {

    private Screen() {
    }

    /** Runs the looper for a second, drawing the screen as frames do (this drives scroll animations). */
    static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A vertical finger drag over a fraction of the view's height that rests before lifting (no fling). */
    static void drag(View v, float from, float to) {
        float x = v.getWidth() / 2f, fromY = v.getHeight() * from, toY = v.getHeight() * to;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, fromY));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, toY));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, toY));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, toY));
        settle((Activity) v.getContext());
    }

    /** Drags the list up, as a reader does, until it has loaded more. */
    static void dragToEnd(View list, IntSupplier count) {
        int before = count.getAsInt();
        for (int i = 0; i < 8 && count.getAsInt() == before; i++) {
            drag(list, 0.9f, 0.1f);
        }
    }

    static void dragToTop(View list) {
        for (int i = 0; i < 8 && list.canScrollVertically(-1); i++) {
            drag(list, 0.1f, 0.9f);
        }
    }

    /** A quick horizontal swipe across the view. */
    static void swipe(View v, float fromX, float toX) {
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, fromX, y));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y));
        }
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, toX, y));
        settle((Activity) v.getContext());
    }

    /** The page a ViewPager shows. */
    static View shownPage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }
}
