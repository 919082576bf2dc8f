/*
 * Tests the blogs tab of MainActivity on a fixed screen. It covers row contents, clicks that open
 * a post or the blogger's home, paging by dragging to the end, and pull-to-refresh, including
 * refreshes while the portal is down. showBlogsTab opens the tab and stores the list and refresh
 * views in fields that the tests and their lambdas share. openBlogsTab also waits until the list
 * has an adapter and drains the main looper, so rows are laid out before they are read.
 */
package com.solvobex.solvobex.ui.blog;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.ui.BlogsFragment;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

    private View showBlogsTab() {
        main = openTab(R.id.homeBlogBtn);
        View root = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The tab's fragment is picked out by type, because the manager also holds the news
            // fragment created at start.
            if (f instanceof BlogsFragment) root = f.getView();
        }
        list = root.findViewById(R.id.commonLV);
        refresh = root.findViewById(R.id.commonRV);
        return root;
    }

    private void openBlogsTab() {
        showBlogsTab();
        PortalStub.await(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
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

        // A row click starts the post screen with that row's post id. A click on the row's author
        // field starts the blogger's home with both a user id and a post id.
        list.performItemClick(row, 0, 0);
        Intent post = assertStarted(main, BlogPostDetailActivity.class);
        assertEquals("412", post.getStringExtra("WXC_Blog_detail_postid"));
        row.findViewById(R.id.newsReadCountTV).performClick();
        Intent blogger = assertStarted(main, BlogMineActivity.class);
        assertEquals("1003", blogger.getStringExtra("WXC_Blog_detail_userid"));
        assertEquals("2002", blogger.getStringExtra("WXC_Blog_detail_postid"));

        // drag to the end: the next page starts at the current count
        dragToEnd(list, () -> list.getLastVisiblePosition() >= list.getCount() - 1);
        // Starting from 11 rows, the next page adds two posts, giving 13 with the footer; position
        // 11 is the first post of the new page.
        PortalStub.await(() -> list.getCount() == 13);
        assertEquals("沿着古运河走一走", ((BlogPostItem) list.getItemAtPosition(11)).title);

        // back at the top, a pull reloads the first page
        dragToTop(list);
        // pull returns the refresh header's text. When the first page reloads, the count falls
        // back to 11, and a negative header top shows the header has slid back out of view.
        pull(refresh);
        PortalStub.await(() -> list.getCount() == 11);
        assertTrue(headerTop(refresh) < 0);
    }

    @Test
    public void aFailedRefreshEndsTheRefresh() {
        openBlogsTab();
        // portalDown runs the block while requests fail. The refresh header still shows its
        // refreshing text and must hide again.
        portalDown(() -> {
            assertEquals("正在刷新…", pull(refresh));
            PortalStub.await(() -> headerTop(refresh) < 0);
        });

        // a failed first load: a pull then brings the posts, and the spinner goes
        View[] root = new View[1];
        portalDown(() -> {
            // The tab is opened inside portalDown so its first load fails; the wait is for the
            // refresh view's first child to become visible.
            root[0] = showBlogsTab();
            PortalStub.await(() -> refresh.getChildAt(0).getVisibility() == View.VISIBLE);
        });
        pull(refresh);
        PortalStub.await(() -> list.getCount() == 11);
        // After a successful pull the progress bar of the failed first load must be gone.
        assertEquals(View.GONE, root[0].findViewById(R.id.commonPB).getVisibility());
    }
}
