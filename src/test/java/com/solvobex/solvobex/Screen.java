package com.solvobex.solvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What the tests do on the app's screens, as a user's finger and eyes, and how they wait for the stand-in. */
public final class Screen {

    private Screen() {
    }

    /** MainActivity as a user opens it, with the tab of that bottom button chosen. */
    public static MainActivity openTab(int button) {
        // Builds a fresh MainActivity and runs it through resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // Runs the work the click posted, such as the tab switch, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the looper for a second, drawing the screen as frames do (this drives scroll animations). */
    public static void settle(Activity activity) {
        settle(activity.getWindow().getDecorView());
    }

    /** The same, drawing only the view (a whole screen with tabs trips Robolectric's legacy canvas). */
    public static void settle(View v) {
        // A 720x1280 bitmap, the test screen's pixel size, is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms make one second of looper time, each round followed by a draw.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            v.draw(canvas);
        }
    }

    /**
     * down is the gesture's start time, and it must be the same for every event of one gesture.
     */
    public static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A vertical finger drag from fromY to toY that rests before lifting (no fling). */
    public static void drag(View v, float fromY, float toY) {
        float x = v.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, fromY));
        // Two moves, to halfway and then to the end, make the view treat this as a drag rather
        // than a tap.
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, toY));
        // Two seconds of rest and a repeated move at the same point bring the velocity to zero, so
        // lifting does not fling.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, toY));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, toY));
    }

    /** Drags the list up, as a reader does, until done (ten times at most). */
    public static void dragToEnd(View list, BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            // Each drag goes from 90% to 10% of the list's height; on an 800 px list that is from
            // 720 to 80.
            drag(list, list.getHeight() * 0.9f, list.getHeight() * 0.1f);
            settle(list);
        }
    }

    public static void dragToTop(View list) {
        // Stops once the list cannot scroll further up, or after ten drags.
        for (int i = 0; i < 10 && list.canScrollVertically(-1); i++) {
            drag(list, list.getHeight() * 0.1f, list.getHeight() * 0.9f);
            settle(list);
        }
    }

    /** A quick horizontal swipe across the view. */
    public static void swipe(View v, float fromX, float toX) {
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, fromX, y));
        // Ten moves 10 ms apart make a fast swipe that can fling, unlike drag. From 600 to 100
        // each move is 50 px.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y));
        }
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, toX, y));
        // Assumes the view's context is an Activity.
        settle((Activity) v.getContext());
    }

    /** Pulls the list of a RefreshableView down far enough to refresh and lets go; returns the header's text. */
    public static String pull(ViewGroup refreshable) {
        // The header is the first child, and its own first child is a TextView holding the state
        // text.
        View header = refreshable.getChildAt(0);
        // Drags 100 + 2 × header height pixels. A 60 px header gives a drag from 100 to 320.
        drag(refreshable, 100, 200 + 2 * header.getHeight());
        return text(((ViewGroup) header).getChildAt(0));
    }

    /** The top margin of a RefreshableView's header: 0 while refreshing, below 0 once hidden again. */
    public static int headerTop(ViewGroup refreshable) {
        // Assumes the header's layout params are MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) refreshable.getChildAt(0).getLayoutParams()).topMargin;
    }

    /** Pulls to refresh, sees the header stay while refreshing, and waits for the refresh to end. */
    public static void pullToRefresh(ViewGroup refreshable) {
        pull(refreshable);
        // A top margin of 0 means the header stays fully shown while refreshing.
        assertEquals(0, headerTop(refreshable));
        PortalStub.await(() -> headerTop(refreshable) < 0);
    }

    /** Runs the action while the app's requests go to a closed port. */
    public static void portalDown(Runnable action) {
        String port = System.getProperty("http.proxyPort");
        // Nothing listens on port 1, so every request fails. The proxy host stays set.
        System.setProperty("http.proxyPort", "1");
        try {
            action.run();
        } finally {
            // The earlier port is put back even if the action throws.
            System.setProperty("http.proxyPort", port);
        }
    }

    /** The page a ViewPager shows. */
    public static View shownPage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll position. With
            // 720 px pages and scrollX 720, that is the second page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    public static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    public static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The text of view id in each row the list shows. */
    public static List<String> rows(ListView list, int id) {
        // Idles first, so rows for newly arrived data are laid out before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without that view, such as headers or footers, are skipped.
            TextView tv = list.getChildAt(i).findViewById(id);
            if (tv != null) {
                texts.add(tv.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row at position of the list. */
    public static void tapRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child indexes count from the first visible row, so position 5 with first visible 3 is
        // child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Types a comment into the screen's comment bar and sends it. */
    public static void comment(Activity a, String comment) {
        TextView edit = a.findViewById(R.id.commentSendET);
        // The field gets focus first, as a user's tap would give it.
        edit.requestFocus();
        edit.setText(comment);
        a.findViewById(R.id.commentSendTV).performClick();
    }

    /** Chooses the item of the title bar's menu. */
    public static void menu(Activity a, int item) {
        a.findViewById(R.id.titleBarRightFL).performClick();
        // Takes the latest alert dialog, so the click must be what opened it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Opens the screen while the portal is down and waits for its failed load to end; then: does the title bar's menu open? */
    public static boolean menuOpensAfterAFailedLoad(Class<? extends Activity> type, Intent intent) {
        Activity[] screen = new Activity[1];
        // The screen is built and its load awaited while requests fail. The latest dialog is taken
        // to be the load's own, and must close before the wait ends.
        portalDown(() -> {
            screen[0] = Robolectric.buildActivity(type, intent).setup().get();
            PortalStub.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen[0].findViewById(R.id.titleBarRightFL).performClick();
        // A new latest dialog after the click means the menu opened. The same dialog means it did
        // not.
        return ShadowAlertDialog.getLatestAlertDialog() != before;
    }

    /** The page's policy lets only the page's own script run: it names that script's hash, and nothing else. */
    public static void assertOnlyItsOwnScriptRuns(String html) throws Exception {
        // The script must come last, just before the closing tags. Since . does not match line
        // breaks, the script must be on one line.
        Matcher script = Pattern.compile("<script>(.*)</script></body></html>$").matcher(html);
        assertTrue(script.find());
        // The script text is hashed as UTF-8 and its Base64 compared with the policy at the very
        // start of the page.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(script.group(1).getBytes(StandardCharsets.UTF_8));
        assertTrue(html.startsWith("<html><head><meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'sha256-"
                + Base64.getEncoder().encodeToString(hash) + "'\"/>"));
    }

    /** The intent of the activity started next from a screen, checked to be of the type. */
    public static Intent assertStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing intent is compared as null, so the failure names the expected class instead of
        // throwing.
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Starts the next activity with the exact intent the screen sent.
        return Robolectric.buildActivity(type, assertStarted(from, type)).setup().get();
    }

    /** Waits for the condition, letting delayed tasks (image loads, reloads) run too. */
    public static void awaitIdling(BooleanSupplier condition) {
        PortalStub.await(() -> {
            // Advancing the looper clock by 100 ms each round lets delayed posts run, which plain
            // idling does not.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    public static void awaitToast(String text) {
        // Only the latest toast counts; a matching toast followed by another does not.
        PortalStub.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A handler that keeps the stand-in's answer in box[0]. */
    public static Handler into(Message[] box) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because the looper recycles the original after handleMessage
                // returns.
                box[0] = Message.obtain(msg);
            }
        };
    }

    public static Message answer(Message[] box) {
        // Waits up to await's 10 seconds for the first answer.
        PortalStub.await(() -> box[0] != null);
        return box[0];
    }
}
