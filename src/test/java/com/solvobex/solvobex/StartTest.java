package com.solvobex.solvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solvobex.solvobex.ui.WelcomeActivity;
import com.solvobex.solvobex.utils.SectionCacheUtil;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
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
    public void welcomeLeadsToMainWithNewsTabSelected() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        PortalStub.await(() -> SectionCacheUtil.instance().forumSectionItems() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // the welcome screen stays for two seconds
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        int[] tabs = {R.id.homeNewsBtn, R.id.homeForumBtn, R.id.homeBlogBtn, R.id.homeMineBtn};
        String[] labels = {"新闻", "论坛", "博客", "我的"};
        for (int i = 0; i < tabs.length; i++) {
            TextView label = main.findViewById(tabs[i]).findViewById(R.id.homeBottomTV);
            assertEquals(labels[i], label.getText().toString());
            assertEquals(i == 0, label.isSelected());
        }
    }
}
