package com.solvobex.solvobex.ui.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.ui.BlogsFragment;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlogListTest {

    private MainActivity main;
    private ListView list;
    private RefreshableView refresh;

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    private void openBlogsTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.homeBlogBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BlogsFragment) root = f.getView();
        }
        list = root.findViewById(R.id.commonLV);
        refresh = root.findViewById(R.id.commonRV);
        PortalStub.await(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, to, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        long u = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_MOVE, 100, to, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 100, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pull() {
        int d = 2 * refresh.getChildAt(0).getHeight() + 100;
        drag(refresh, 200, 200 + d);
    }

    private int headerTop() {
        return ((LinearLayout.LayoutParams) refresh.getChildAt(0).getLayoutParams()).topMargin;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsPostsOpensThemPagesAndRefreshes() {
        openBlogsTab();
        assertEquals(11, list.getCount()); // ten posts and the footer
        View row = list.getChildAt(0);
        assertEquals("老人与运河", text(row, R.id.newsTitleTV));
        assertEquals("2016-03-06 23:00", text(row, R.id.newsDateTV));
        assertEquals("wangfang", text(row, R.id.newsReadCountTV));
        assertNotNull(list.getChildAt(2).findViewById(R.id.newsThumbnail3IV)); // 蠡湖的雾 has three pictures

        list.performItemClick(row, 0, 0);
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(BlogPostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("412", post.getStringExtra("WXC_Blog_detail_postid"));
        row.findViewById(R.id.newsReadCountTV).performClick();
        Intent blogger = shadowOf(main).getNextStartedActivity();
        assertEquals(BlogMineActivity.class.getName(), blogger.getComponent().getClassName());
        assertEquals("1003", blogger.getStringExtra("WXC_Blog_detail_userid"));
        assertEquals("2002", blogger.getStringExtra("WXC_Blog_detail_postid"));

        // drag to the end: the next page starts at the current count
        for (int i = 0; i < 5 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, 1000, 200);
        }
        PortalStub.await(() -> list.getCount() == 13);
        assertEquals("沿着古运河走一走", ((BlogPostItem) list.getItemAtPosition(11)).title);

        // back at the top, a pull reloads the first page
        for (int i = 0; i < 5 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            drag(list, 200, 1000);
        }
        pull();
        PortalStub.await(() -> list.getCount() == 11);
        assertTrue(headerTop() < 0);
    }

    @Test
    public void aFailedRefreshEndsTheRefresh() {
        openBlogsTab();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            pull();
            TextView status = (TextView) ((ViewGroup) refresh.getChildAt(0)).getChildAt(0);
            assertEquals("正在刷新…", status.getText().toString());
            PortalStub.await(() -> headerTop() < 0);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
