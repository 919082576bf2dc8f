/*
 * Drives the app from launch in Robolectric, starting with WelcomeActivity. Once the forum section
 * cache is filled, the main looper is moved ahead two seconds, and the welcome screen starts
 * MainActivity and finishes. The captured intent then builds MainActivity. Its four bottom tabs
 * are clicked in a fixed order, and the test checks which tab is selected and which fragment is
 * visible. A back press confirmed in the dialog must clear the current user and finish the
 * activity. A second test recreates MainActivity after a tab click and expects one visible
 * NewsFragment. PortalStub is started once before the class's tests and stopped after them.
 */
package com.solvobex.solvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.ui.BlogsFragment;
import com.solvobex.solvobex.ui.ForumFragment;
import com.solvobex.solvobex.ui.MineFragment;
import com.solvobex.solvobex.ui.NewsFragment;
import com.solvobex.solvobex.ui.WelcomeActivity;
import com.solvobex.solvobex.utils.SectionCacheUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// the welcome screen measures its two seconds with System.currentTimeMillis(): on the looper's clock
@Config(instrumentedPackages = "com.solvobex.solvobex.ui.WelcomeActivity")
public class StartTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    @Test
    public void welcomeLeadsToMainWhoseTabsSwitchAndBackQuits() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The section cache is filled asynchronously, so the test waits on the shared
        // SectionCacheUtil instance and then drains the main looper; only work that is still
        // delayed stays queued.
        PortalStub.await(() -> SectionCacheUtil.instance().forumSectionItems() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // the welcome screen stays for two seconds
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        // The peek above leaves the queue untouched, so getNextStartedActivity below still finds
        // the intent started once the two seconds have run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // MainActivity is built from the exact intent the welcome screen started, extras included.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        int[] tabs = {R.id.homeNewsBtn, R.id.homeForumBtn, R.id.homeBlogBtn, R.id.homeMineBtn};
        String[] labels = {"新闻", "论坛", "博客", "我的"};
        for (int i = 0; i < tabs.length; i++) {
            TextView label = main.findViewById(tabs[i]).findViewById(R.id.homeBottomTV);
            assertEquals(labels[i], label.getText().toString());
            // Only index 0, the first tab, is selected at start.
            assertEquals(i == 0, label.isSelected());
        }

        Class<?>[] pages = {NewsFragment.class, ForumFragment.class, BlogsFragment.class, MineFragment.class};
        // The sequence visits every tab, returns to the first and then picks the last again, so it
        // covers switching back to fragments that were already created.
        for (int chosen : new int[]{1, 2, 3, 0, 3}) {
            main.findViewById(tabs[chosen]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(i == chosen, main.findViewById(tabs[i]).findViewById(R.id.homeBottomTV).isSelected());
            }
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                // Fragments stay in the manager once added, so the check covers each of them: only
                // the one of the chosen tab's class may be visible.
                assertEquals(pages[chosen].isInstance(page), page.isVisible());
            }
        }

        // A non-null user is set first, so the null check after confirming proves the exit path
        // cleared it.
        WXCityApplication.getInstance().setCurrentUser(new UserItem());
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否决定退出应用？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click posts its work, so the looper is drained before checking the user and
        // finishing state.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(WXCityApplication.getInstance().currentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRecreatedMainShowsTheNewsTabOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.homeForumBtn).performClick();
        controller.recreate(); // as after a rotation, with the saved state
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation only one fragment exists: the forum fragment added by the click is not
        // restored next to the news fragment.
        List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, pages.size());
        assertTrue(pages.get(0) instanceof NewsFragment && pages.get(0).isVisible());
    }
}
