/*
 * Robolectric tests of ForumPostActivity, which shows one category as a TabHost with three tabs
 * kept in step with a ViewPager. Each page of the pager is a ForumPostFragment of type all, sticky
 * or wenda. A test opens a category by intent, finds a page's fragment by its type and waits for
 * its list. It then drives the tabs and the pager, loads further pages and refreshes, loads with
 * the portal down, and walks the new-post dialog through login, a recreate and a cancel. The
 * RealTabHost shadows are installed for TabHost and its TabSpec. The fixed qualifiers give one
 * screen size, so the visible list positions the paging test relies on stay the same.
 */
package com.solvobex.solvobex.ui.forum;

import static com.solvobex.solvobex.Screen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.RealTabHost;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.ui.LoginActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ForumPostActivityTest {

    // The controller is kept as well as the activity, because some tests drive the lifecycle after
    // setup (pause, stop, start, recreate).
    private ActivityController<ForumPostActivity> controller;
    private ForumPostActivity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /** Opens a category as ForumCommonFragment does. */
    private void open(String title, String subid) {
        Intent intent = new Intent(WXCityApplication.getInstance(), ForumPostActivity.class);
        intent.putExtra("WXC_Forum_post_category_title", title);
        intent.putExtra("WXC_Forum_post_subid", subid);
        // Each call replaces both fields. A test that calls open twice works from then on with the
        // second category only.
        controller = Robolectric.buildActivity(ForumPostActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The page of that type. */
    private View page(String type) {
        // Idling the looper for up to a second lets the pager attach its fragments before they are
        // searched by type.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForumPostFragment && type.equals(((ForumPostFragment) f).getType())) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** The list of the page of that type, once its first posts are shown. */
    private ListView list(String type) {
        ListView list = page(type).findViewById(R.id.commonLV);
        // A count above 1 means at least one post besides the footer row that follows the posts
        // (see the count of 11 below). An empty tab shows 0 rows and is waited on differently.
        PortalStub.await(() -> list.getCount() > 1);
        return list;
    }

    private List<String> titles(ListView list) {
        return rows(list, R.id.forumIndexTitleTV);
    }

    @Test
    public void tabsAndPagerFollowEachOtherAndEachListsItsPosts() {
        open("无锡杂谈", "11");
        assertEquals("无锡杂谈", text(activity, R.id.titleBarCenterTV));
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        ViewPager pager = activity.findViewById(R.id.postVP);
        // The tab labels are read from the standard title view of each tab widget child, in pager
        // order.
        for (int i = 0; i < 3; i++) {
            assertEquals(asList("全部", "精华", "问答").get(i),
                    text(tabs.getTabWidget().getChildTabViewAt(i), android.R.id.title));
        }
        ListView all = list("all");
        assertEquals(11, all.getCount()); // ten posts and the footer
        assertEquals("记一次太湖骑行", titles(all).get(0));

        // A tab click must move the pager, and further down, moving the pager must move the tab:
        // both directions are checked.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(asList("【置顶】三月活动汇总", "【置顶】本版版规"), titles(list("sticky")));

        pager.setCurrentItem(2);
        assertEquals(2, tabs.getCurrentTab());
        ListView wenda = list("wenda");
        assertEquals(asList("问：周末带娃去哪玩？", "问：地铁卡在哪充值？", "问：哪里能办居住证？"), titles(wenda));
        // Row 2 of the wenda list is its third post, id 303. The subid is passed through from the
        // category intent.
        tapRow(wenda, 2);
        Intent detail = assertStarted(activity, ForumDetailActivity.class);
        assertEquals("303", detail.getStringExtra("WXC_Forum_detail_postid"));
        assertEquals("11", detail.getStringExtra("WXC_Forum_detail_post_subid"));
    }

    @Test
    public void theNextPageFollowsTheLastPostAndPullingDownReloads() {
        open("无锡杂谈", "11");
        ListView all = list("all");
        // This holds when the last visible position is the last adapter position, the footer row.
        BooleanSupplier atEnd = () -> all.getLastVisiblePosition() == all.getCount() - 1;
        dragToEnd(all, atEnd);
        // Reaching the footer loads the next page: the count goes from 11 to 13, that is twelve
        // posts plus the footer.
        PortalStub.await(() -> all.getCount() == 13);
        dragToEnd(all, atEnd);
        List<String> shown = titles(all);
        // The second page ends with the two sticky posts, checked as the last two titles after the
        // second drag.
        assertEquals(asList("【置顶】三月活动汇总", "【置顶】本版版规"), shown.subList(shown.size() - 2, shown.size()));

        all.setSelection(0);
        // The list is back at the top and laid out there before the pull, since the pull starts
        // from its parent view.
        ShadowLooper.idleMainLooper();
        ViewGroup refreshable = (ViewGroup) all.getParent();
        pullToRefresh(refreshable);
        // After the refresh, only the first page is shown again (ten posts and the footer), not
        // the three pages seen before.
        assertEquals(11, all.getCount());
    }

    @Test
    public void aFailedLoadEndsTheRefreshAndAnEmptyTabItsSpinner() {
        open("无锡杂谈", "11");
        ListView all = list("all");
        ViewGroup refreshable = (ViewGroup) all.getParent();
        // With the portal down, the refresh must still end, and the list keeps what it showed
        // before.
        portalDown(() -> pullToRefresh(refreshable));
        assertEquals("记一次太湖骑行", titles(all).get(0));

        open("房产家居", "12"); // no 精华 posts
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        View sticky = page("sticky");
        // On a tab with no posts the spinner is hidden and the list holds no rows at all, not even
        // the footer.
        PortalStub.await(() -> sticky.findViewById(R.id.commonPB).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) sticky.findViewById(R.id.commonLV)).getCount());
    }

    @Test
    public void aNewPostNeedsLoginAndATitleAndHeadsTheListOnceSent() {
        open("房产家居", "12");
        ListView all = list("all");
        // The user is cleared only after the list has loaded, so only the title bar button depends
        // on it.
        WXCityApplication.getInstance().setCurrentUser(null);
        activity.findViewById(R.id.titleBarRightFL).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // With no user, the button starts the login for a result and adds no dialog fragment under
        // the tag "dialog".
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // The result reaches a stopped activity that has saved its state, a point at which
        // FragmentManager refuses a plain commit. The checks after resume expect the login toast
        // and the post dialog.
        controller.pause().saveInstanceState(new Bundle()).stop(); // behind the login screen
        PortalStub.login("xiaoming");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.start().resume();
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView send = dialog.getDialog().findViewById(R.id.forumSendPostTV);
        send.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        // An empty title is refused with a toast, and the dialog stays open for another try.
        assertTrue(dialog.getDialog().isShowing());

        ((EditText) dialog.getDialog().findViewById(R.id.forumSendTitleTV)).setText("小区停车位求租");
        send.performClick();
        awaitToast("发帖成功");
        // One idle lets the dialog be removed. A further second of idling lets the list reload,
        // and the new post is then awaited at the top.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PortalStub.await(() -> "小区停车位求租".equals(titles(all).get(0)));
        // Five rows: the earlier posts of this category, the new one and the footer.
        assertEquals(5, all.getCount());
    }

    @Test
    public void aPostIsSentToItsSectionAfterARecreateAndWhenItsDialogIsClosed() {
        open("摄影天地", "21");
        list("all");
        PortalStub.login("xiaoming");
        activity.findViewById(R.id.titleBarRightFL).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate(); // a rotation while the dialog is open: the pages and the dialog come back
        // recreate makes a new activity instance, so the field is read again. The old reference
        // would point at the destroyed screen.
        activity = controller.get();
        ListView all = list("all");
        // The dialog fragment is found again by its tag in the new fragment manager.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.forumSendTitleTV)).setText("雨后拍荷花");
        dialog.getDialog().findViewById(R.id.forumSendPostTV).performClick();
        awaitToast("发帖成功");
        awaitIdling(() -> "雨后拍荷花".equals(titles(all).get(0)));

        // closed (back twice) before the answer: the post is still sent, and a pull shows it
        activity.findViewById(R.id.titleBarRightFL).performClick();
        ShadowLooper.idleMainLooper();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.forumSendTitleTV)).setText("晨雾里的古桥");
        dialog.getDialog().findViewById(R.id.forumSendPostTV).performClick();
        // The newest dialog since the send click is cancelled first, then the form dialog itself,
        // before any answer is read.
        ShadowDialog.getLatestDialog().cancel();
        dialog.getDialog().cancel();
        pullToRefresh((ViewGroup) all.getParent());
        // Nothing awaits the send answer. The pull's reload is what has to show the post at the
        // top.
        assertEquals("晨雾里的古桥", titles(all).get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas trips over the tabs
    public void aTabChosenRightAfterSendingAPostIsNoCrash() {
        open("美食频道", "22");
        list("all");
        PortalStub.login("xiaoming");
        activity.findViewById(R.id.titleBarRightFL).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.forumSendTitleTV)).setText("求推荐本地小吃");
        dialog.getDialog().findViewById(R.id.forumSendPostTV).performClick();
        awaitToast("发帖成功");
        // within the moment before the 全部 list reloads, the user goes to 问答
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        settle(activity); // the pager scrolls over and lets the 全部 page go
        // The pager ends on the third tab's page.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.postVP)).getCurrentItem());
    }
}
