/*
 * Covers the News tab of MainActivity under Robolectric against the portal PortalStub runs for the
 * class. It checks the five channel titles and the pager they drive, the grid of all channels, and
 * the text, picture and video lists. The lists are paged, refreshed and used to open a post. Other
 * tests cover portal failures and an activity destroyed before its answers arrive. startNews waits
 * for the channel titles and stores the activity in main, and showChannel picks a page and waits
 * for its progress bar to go, so later checks see loaded content.
 */
package com.solvobex.solvobex.ui.news;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.SectionCacheUtil;

import java.util.function.IntSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The News tab of MainActivity: channels, channel lists, picture and video news. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTabTest {

    /**
     * Set by startNews and read by showChannel, pageAndRefresh and assertOpens, so startNews must
     * run first in any test that uses them.
     */
    private MainActivity main;

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /** MainActivity with the News tab chosen, once the channel titles are there. */
    private LinearLayout startNews() {
        main = openTab(R.id.homeNewsBtn);
        LinearLayout titles = main.findViewById(R.id.newsTitleLL);
        // The portal lists five channels, so fewer titles mean the channel answer has not been
        // applied yet.
        PortalStub.await(() -> titles.getChildCount() == 5);
        settle(main);
        return titles;
    }

    /** The channel page the pager shows, once its first answer is shown. */
    private View showChannel(LinearLayout titles, int index) {
        // Channel 3 is the picture channel, with its own layout and the picPB progress bar, while
        // the others share the commonPB layout. settle runs before the wait and again after it, so
        // both the page change and the list's layout after the answer have finished.
        titles.getChildAt(index).performClick();
        settle(main);
        View page = shownPage(main.findViewById(R.id.newsVP));
        View spinner = page.findViewById(index == 3 ? R.id.picPB : R.id.commonPB);
        PortalStub.await(() -> spinner.getVisibility() == View.GONE);
        settle(main);
        return page;
    }

    /** Drags the list to its end until the next page came, then back to the top and pulls: the first page again. */
    private void pageAndRefresh(View list, ViewGroup refreshable, IntSupplier count, int firstPage, int all) {
        // firstPage and all are item counts, for example 11 and 13 for the local channel.
        dragToEnd(list, () -> count.getAsInt() != firstPage);
        PortalStub.await(() -> count.getAsInt() == all);
        dragToTop(list);
        // After the pull, the count falling back to firstPage shows that the first page replaced
        // the paged list, and a negative header top shows the refresh header scrolled out of sight
        // again.
        assertEquals("正在刷新…", pull(refreshable));
        PortalStub.await(() -> count.getAsInt() == firstPage);
        settle(main);
        assertTrue(headerTop(refreshable) < 0);
    }

    private void assertOpens(String postId, String channel) {
        // The extras must use the same keys the article screen reads.
        Intent intent = assertStarted(main, NewsDetailActivity.class);
        assertEquals(postId, intent.getStringExtra("WXC_News_detail_postid"));
        assertEquals(channel, intent.getStringExtra("WXC_News_detail_post_channel"));
    }

    @Test
    public void leavingBeforeTheChannelsAndSectionsArriveEndsQuietly() {
        // Switching to the forum tab starts its section load, and the activity is destroyed before
        // the answers arrive. The test waits until SectionCacheUtil holds both the news and the
        // forum sections, then drains the looper so late callbacks run on the destroyed activity.
        // It passes if none of them throws.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        controller.get().findViewById(R.id.homeForumBtn).performClick();
        controller.pause().stop().destroy();
        PortalStub.await(() -> SectionCacheUtil.instance().newsSectionItems() != null
                && SectionCacheUtil.instance().forumSectionItems() != null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void channelsFillTheTitleBarAndThePager() {
        LinearLayout titles = startNews();
        ViewPager pager = main.findViewById(R.id.newsVP);
        String[] names = {"本地", "财经", "体育", "图片", "视频"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(titles.getChildAt(i)));
        }
        assertEquals(5, pager.getAdapter().getCount());
        // Channel 0 is selected before any click.
        assertTrue(titles.getChildAt(0).isSelected());

        titles.getChildAt(2).performClick();
        settle(main);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(titles.getChildAt(2).isSelected());
        assertFalse(titles.getChildAt(0).isSelected());
        // A swipe from x 600 to x 100 moves one page forward, from 2 to 3, and the selected title
        // follows it.
        swipe(pager, 600, 100);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(titles.getChildAt(3).isSelected());
        assertFalse(titles.getChildAt(2).isSelected());

        // the arrow opens the grid of all channels, the current one marked; choosing one pages there
        View overlap = main.findViewById(R.id.newsOverlapFL);
        GridView grid = main.findViewById(R.id.newsMoreCataGV);
        main.findViewById(R.id.newsMoreIV).performClick();
        settle(main);
        assertEquals(View.VISIBLE, overlap.getVisibility());
        // The current channel, 3 after the swipe, is the only grid cell drawn in colorPrimary.
        int marked = main.getResources().getColor(R.color.colorPrimary);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid.getChildAt(i)));
            assertEquals(i == 3, ((TextView) grid.getChildAt(i)).getCurrentTextColor() == marked);
        }
        // Choosing cell 1 pages there and hides the overlay.
        shadowOf(grid).performItemClick(1);
        settle(main);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(titles.getChildAt(1).isSelected());
        assertEquals(View.GONE, overlap.getVisibility());

        main.findViewById(R.id.newsMoreIV).performClick();
        // Clicking newsMoreOV hides the overlay as well.
        main.findViewById(R.id.newsMoreOV).performClick();
        assertEquals(View.GONE, overlap.getVisibility());

        // back closes the grid without asking to quit
        main.findViewById(R.id.newsMoreIV).performClick();
        main.onBackPressed();
        assertEquals(View.GONE, overlap.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void channelListShowsRefreshesPagesAndOpensAPost() {
        View page = showChannel(startNews(), 0);
        ListView list = page.findViewById(R.id.commonLV);
        // Row 0 uses the single-thumbnail layout and row 1 the three-thumbnail layout, so both row
        // kinds are checked. One more page adds two posts, going from 11 to 13.
        assertEquals(11, list.getCount()); // ten posts and the footer
        View row = list.getChildAt(0);
        assertEquals("运河公园新增儿童乐园", text(row, R.id.newsTitleTV));
        assertEquals("2016-03-09 19:52", text(row, R.id.newsDateTV));
        assertEquals("(884 reads)", text(row, R.id.newsReadCountTV));
        assertEquals(View.VISIBLE, row.findViewById(R.id.newsThumbnailIV).getVisibility());
        assertEquals("市图书馆延长开放时间", text(list.getChildAt(1), R.id.newsTitleTV));
        assertNotNull(list.getChildAt(1).findViewById(R.id.newsThumbnail3IV));
        pageAndRefresh(list, page.findViewById(R.id.commonRV), list::getCount, 11, 13);

        // Item 1 is the second post, id 111 in the local channel.
        shadowOf(list).performItemClick(1);
        assertOpens("111", "local");
    }

    @Test
    public void pictureNewsShowsTwoColumnsRefreshesPagesAndOpensAnArticle() {
        View page = showChannel(startNews(), 3);
        MultiColumnListView list = page.findViewById(R.id.picLV);
        // The adapter count here has no footer: 6 pictures, and 8 after paging. For example, a
        // picture 300 px wide must be 480 * 300 / 200 = 720 px high.
        assertEquals(6, list.getAdapter().getCount());
        // newest first, side by side; picture 8's pic_height 480 scaled by picture width / 200
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("组图：太湖日出（8）", text(first, R.id.picNewsTV));
        assertEquals("组图：春雨中的古运河（7）", text(second, R.id.picNewsTV));
        // Two columns: the second item starts at half the list width.
        assertEquals(list.getWidth() / 2, second.getLeft());
        View picture = first.findViewById(R.id.picNewsIV);
        assertEquals((int) (480f * picture.getWidth() / 200), picture.getHeight());
        pageAndRefresh(list, page.findViewById(R.id.picRV), () -> list.getAdapter().getCount(), 6, 8);

        long down = SystemClock.uptimeMillis();
        // Raw touch events 10 px into the second column near the top land on the second item, post
        // 141.
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, second.getLeft() + 10, 10));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, second.getLeft() + 10, 10));
        assertOpens("141", "pic");
    }

    @Test
    public void videoNewsShowsRefreshesPagesAndOpensAnArticle() {
        View page = showChannel(startNews(), 4);
        ListView list = page.findViewById(R.id.commonLV);
        // One more page adds a single video, going from 7 to 8.
        assertEquals(7, list.getCount()); // six videos and the footer
        View row = list.getChildAt(0);
        assertEquals("视频：无锡一分钟（第7集）", text(row, R.id.newsVideoTitleTV));
        assertEquals("722", text(row, R.id.newsVideoCountTV));
        assertEquals("02:18", text(row, R.id.newsVideoTimeTV));
        assertEquals("0", text(row, R.id.newsVideoCommentTV));
        assertNotNull(((ImageView) row.findViewById(R.id.newsVideoIV)).getDrawable());
        pageAndRefresh(list, page.findViewById(R.id.commonRV), list::getCount, 7, 8);

        // Item 1 is the second video, id 152.
        shadowOf(list).performItemClick(1);
        assertOpens("152", "video");
    }

    @Test
    public void aFailedLoadEndsTheRefreshAndTheSpinner() {
        LinearLayout titles = startNews();
        View page = showChannel(titles, 0);
        ListView list = page.findViewById(R.id.commonLV);
        ViewGroup refreshable = page.findViewById(R.id.commonRV);
        // A one-element array lets the lambda hand the video page out of portalDown.
        View[] videos = new View[1];
        portalDown(() -> {
            assertEquals("正在刷新…", pull(refreshable));
            PortalStub.await(() -> headerTop(refreshable) < 0);
            assertEquals(11, list.getCount());

            // first loads that fail: the spinner goes (showChannel waits for it), the header stays for a pull
            showChannel(titles, 2);
            videos[0] = showChannel(titles, 4);
            assertEquals(View.VISIBLE, ((ViewGroup) videos[0].findViewById(R.id.commonRV)).getChildAt(0).getVisibility());
            ViewGroup pictures = main.findViewById(R.id.picRV);
            PortalStub.await(() -> ((View) pictures.getParent()).findViewById(R.id.picPB).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, pictures.getChildAt(0).getVisibility());
        });

        // the portal back: a pull shows the first page, and a drag up on the empty picture list is no crash
        ListView videoList = videos[0].findViewById(R.id.commonLV);
        // Once portalDown returns the portal answers again, and pulling the failed video list
        // loads its first page of 7 items.
        pullToRefresh(videos[0].findViewById(R.id.commonRV));
        assertEquals(7, videoList.getCount());
        View pictures = showChannel(titles, 3);
        MultiColumnListView pictureList = pictures.findViewById(R.id.picLV);
        // A drag up from 90% to 10% of the height on the still-empty picture list, before a pull
        // loads its 6 items.
        drag(pictureList, pictureList.getHeight() * 0.9f, pictureList.getHeight() * 0.1f);
        pullToRefresh(pictures.findViewById(R.id.picRV));
        assertEquals(6, pictureList.getAdapter().getCount());
    }
}
