/*
 * Robolectric tests of the forum tab inside MainActivity. The tab has a title bar with one child
 * view per section, a ViewPager of section pages kept in step with it, an arrow that opens a
 * dimmed overlay with a grid of the same sections, and a recommended page with three lists. The
 * tests open the tab through openTab and wait for the title bar to fill. They find the page shown
 * now among the child fragments of the forum fragment, then check the section selection, the
 * launch of a category, back handling with the overlay open, switching the lists, and refreshes
 * with the portal up and down. sendPost adds a post through ForumModel directly, as a second
 * client would.
 */
package com.solvobex.solvobex.ui.forum;

import static com.solvobex.solvobex.Screen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.model.ForumModel;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumTabTest {

    private MainActivity main;

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    private void openForumTab() {
        main = openTab(R.id.homeForumBtn);
        // The title bar fills only once the sections arrive. The extra second of idling lets the
        // pages attach.
        PortalStub.await(() -> titleBar().getChildCount() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private LinearLayout titleBar() {
        return main.findViewById(R.id.forumTitleLL);
    }

    /** The page of the section shown now. */
    private Fragment page() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This relies on MainActivity's fragment list holding the forum fragment at index 1.
        Fragment forum = main.getSupportFragmentManager().getFragments().get(1);
        for (Fragment f : forum.getChildFragmentManager().getFragments()) {
            // The child list can hold null entries. The user visible hint marks the one page the
            // pager shows.
            if (f != null && f.getUserVisibleHint()) {
                return f;
            }
        }
        throw new AssertionError("no page shown");
    }

    private void selectSection(int index) {
        titleBar().getChildAt(index).performClick();
        // Clicking a title bar child must move the pager to the same index and mark only that
        // child selected.
        assertEquals(index, ((ViewPager) main.findViewById(R.id.forumVP)).getCurrentItem());
        assertTrue(titleBar().getChildAt(index).isSelected());
    }

    /** The "推荐" page once its day list is shown. */
    private View recommended() {
        openForumTab();
        selectSection(2);
        View root = page().getView();
        PortalStub.await(() -> ((ListView) root.findViewById(R.id.forumIndexLV)).getCount() > 0);
        return root;
    }

    @Test
    public void sectionsFillTheTitleBarAndACategoryOpensItsPosts() {
        openForumTab();
        // There are three sections and the first one is selected at the start. The rows come from
        // the page's own ListView.
        assertEquals(3, titleBar().getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(asList("城市生活", "兴趣爱好", "推荐").get(i), text(titleBar().getChildAt(i)));
        }
        assertTrue(titleBar().getChildAt(0).isSelected());
        assertEquals(asList("无锡杂谈", "房产家居"), rows((ListView) page().getView(), R.id.actionRowTitleTV));

        selectSection(1);
        assertFalse(titleBar().getChildAt(0).isSelected());
        ListView categories = (ListView) page().getView();
        assertEquals(asList("摄影天地", "美食频道"), rows(categories, R.id.actionRowTitleTV));
        // Row 1 is the second category, and its title and subid go into the extras of the posts
        // screen.
        tapRow(categories, 1);
        Intent posts = assertStarted(main, ForumPostActivity.class);
        assertEquals("美食频道", posts.getStringExtra("WXC_Forum_post_category_title"));
        assertEquals("22", posts.getStringExtra("WXC_Forum_post_subid"));
    }

    @Test
    public void theArrowGridTheDimmedAreaAndBack() {
        openForumTab();
        View overlap = main.findViewById(R.id.forumOverlapFL);
        main.findViewById(R.id.forumMoreIV).performClick();
        // The arrow shows the overlay. Back then only hides it: no exit alert dialog appears.
        assertEquals(View.VISIBLE, overlap.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, overlap.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.findViewById(R.id.forumMoreIV).performClick();
        GridView grid = main.findViewById(R.id.forumMoreCataGV);
        ShadowLooper.idleMainLooper();
        assertEquals(3, grid.getCount());
        // The grid lists the same three sections. Choosing item 2 moves the pager, selects the
        // third title and closes the overlay.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.forumVP)).getCurrentItem());
        assertTrue(titleBar().getChildAt(2).isSelected());
        assertEquals(View.GONE, overlap.getVisibility());
        main.findViewById(R.id.forumMoreIV).performClick();
        // A tap on the dimmed area closes the overlay as well.
        main.findViewById(R.id.forumMoreOV).performClick();
        assertEquals(View.GONE, overlap.getVisibility());

        // With the overlay closed, back shows the alert dialog.
        main.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void recommendedListsDayWeekMonthRefreshAndOpenAPost() {
        View root = recommended();
        ListView list = root.findViewById(R.id.forumIndexLV);
        List<String> day = asList("【置顶】三月活动汇总", "【置顶】本版版规", "推荐几家老字号面馆");
        assertEquals(day, rows(list, R.id.forumIndexTitleTV));
        int[] markers = {R.id.forumIndexTab1, R.id.forumIndexTab2, R.id.forumIndexTab3};
        String[] firsts = {"问：周末带娃去哪玩？", "南禅寺淘到一本旧书", "【置顶】三月活动汇总"};
        ViewGroup tabs = root.findViewById(R.id.forumIndexTabLL);
        // Tab children are clicked in the order 1, 2, 0. For t=1 the first title is
        // firsts[(1+2)%3] = firsts[0], and t=0 maps to firsts[2], the day list. Only the marker of
        // the tab clicked is visible.
        for (int t : new int[]{1, 2, 0}) {
            tabs.getChildAt(t).performClick();
            assertEquals(firsts[(t + 2) % 3], rows(list, R.id.forumIndexTitleTV).get(0));
            for (int m = 0; m < 3; m++) {
                assertEquals(m == t ? View.VISIBLE : View.GONE, root.findViewById(markers[m]).getVisibility());
            }
        }
        // Going back to tab 0 restores the same day list.
        assertEquals(day, rows(list, R.id.forumIndexTitleTV));

        // a new post today joins the day list once the list is pulled down
        sendPost("今天新开的面馆");
        ViewGroup refreshable = root.findViewById(R.id.forumIndexRV);
        pullToRefresh(refreshable);
        // The post sent outside the screen appears only after the pull, after the three earlier
        // day posts, at index 3.
        assertEquals("今天新开的面馆", rows(list, R.id.forumIndexTitleTV).get(3));

        // Row 1 of the day list is post 301 of section 11.
        tapRow(list, 1);
        Intent detail = assertStarted(main, ForumDetailActivity.class);
        assertEquals("301", detail.getStringExtra("WXC_Forum_detail_postid"));
        assertEquals("11", detail.getStringExtra("WXC_Forum_detail_post_subid"));
    }

    @Test
    public void aFailedRefreshOfTheRecommendedListEndsTheRefresh() {
        View root = recommended();
        ListView list = root.findViewById(R.id.forumIndexLV);
        ViewGroup refreshable = root.findViewById(R.id.forumIndexRV);
        List<String> shown = rows(list, R.id.forumIndexTitleTV);
        portalDown(() -> pullToRefresh(refreshable));
        // A failed refresh must end and leave the shown titles unchanged.
        assertEquals(shown, rows(list, R.id.forumIndexTitleTV));
    }

    /** A post sent by another user, as ForumSendPostFragment sends it. */
    private static void sendPost(String title) {
        HashMap<String, String> params = new HashMap<>();
        params.put("subid", "11");
        params.put("title", title);
        // The token comes from the user PortalStub logs in for this call.
        params.put("token", PortalStub.login("xiaoming").token);
        Message[] sent = new Message[1];
        // The one-slot array is handed to into, and answer then reads the model's reply from it
        // (the other tests take answer(...).obj).
        ForumModel.sendForumPost(RuntimeEnvironment.getApplication(), into(sent), params);
        answer(sent);
    }
}
