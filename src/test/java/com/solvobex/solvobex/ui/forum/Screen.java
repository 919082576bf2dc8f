package com.solvobex.solvobex.ui.forum;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvobex.solvobex.PortalStub;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A finger on the forum screens, what their lists show, and a portal that stops answering. */
final class Screen {

    /** Pulls to refresh while the app's requests go to a closed port, until the refresh ends. */
    static void pullToRefreshWithPortalDown(ViewGroup refreshable) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            pullToRefresh(refreshable);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    private static void send(View v, long down, long at, int action, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Pulls the list inside a RefreshableView down far enough to refresh, lets go, and waits for the refresh to end. */
    static void pullToRefresh(ViewGroup refreshable) {
        int d = 2 * refreshable.getChildAt(0).getMeasuredHeight() + 60;
        long t = SystemClock.uptimeMillis();
        send(refreshable, t, t, MotionEvent.ACTION_DOWN, 20);
        send(refreshable, t, t + 50, MotionEvent.ACTION_MOVE, 20 + d / 2f);
        send(refreshable, t, t + 100, MotionEvent.ACTION_MOVE, 20 + d);
        send(refreshable, t, t + 150, MotionEvent.ACTION_UP, 20 + d);
        assertFalse(refreshEnded(refreshable));
        PortalStub.await(() -> refreshEnded(refreshable));
    }

    /** Is the header of a RefreshableView hidden above its top again. */
    private static boolean refreshEnded(ViewGroup refreshable) {
        return ((ViewGroup.MarginLayoutParams) refreshable.getChildAt(0).getLayoutParams()).topMargin < 0;
    }

    /** Slow upward drags on the list, without fling, until its last row (the footer) shows. */
    static void dragToEnd(ListView list) {
        for (int i = 0; i < 10 && list.getLastVisiblePosition() != list.getCount() - 1; i++) {
            float from = list.getHeight() * 0.8f, to = list.getHeight() * 0.2f;
            long t = SystemClock.uptimeMillis();
            send(list, t, t, MotionEvent.ACTION_DOWN, from);
            for (int s = 1; s <= 5; s++) {
                send(list, t, t + 40 * s, MotionEvent.ACTION_MOVE, from - (from - to) * s / 5);
            }
            send(list, t, t + 1000, MotionEvent.ACTION_MOVE, to);
            send(list, t, t + 1050, MotionEvent.ACTION_UP, to);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of view id in each row the list shows. */
    static List<String> rows(ListView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(id);
            if (tv != null) {
                texts.add(tv.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row at position of the list. */
    static void tapRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
