/*
 * Drives the Mine tab of MainActivity and LoginActivity under Robolectric against the HTTP portal
 * that PortalStub starts once for the class. It checks login, logout, refused input, the
 * forgot-password and register links, the privacy page, and the version and rate rows. Tests open
 * screens through the static helpers of Screen and type credentials through login. They then block
 * on PortalStub.await until the asynchronous answers show in the views. The unread count in
 * MessageWatcher is process-wide, so it is reset before each test, and the current user and the
 * shared preferences are read back afterwards.
 */
package com.solvobex.solvobex.ui.mine;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.utils.MessageWatcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab logged out and in, and LoginActivity, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Every test talks to the portal, so it is started once before the first test and stopped
     * after the last.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /**
     * MessageWatcher is a single shared instance, so a count left by an earlier test could
     * otherwise decide the badge checks.
     */
    @Before
    public void noUnreadCountYet() {
        MessageWatcher.instance().setMessageCount(0);
    }

    /**
     * The root can be the tab's logged-out layout or a LoginActivity decor view, because both
     * pages use the same field and button ids.
     */
    private static void login(View root, String name, String password) {
        type(root, R.id.mineULNameET, name);
        type(root, R.id.mineULPasswordET, password);
        root.findViewById(R.id.mineULLoginTV).performClick();
    }

    /**
     * Scans every value in the app's private preferences file, because every login in this class
     * types the same password, and finding it there would mean it was saved.
     */
    private static void assertPasswordNotStored() {
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("wxc_reference", Context.MODE_PRIVATE).getAll().containsValue("secret"));
    }

    /**
     * The message-count view turning visible is the wait condition, so the layouts, name and count
     * of 3 on both the tab and the home badge are checked only after the login answer is shown.
     */
    @Test
    public void loginOnTheMineTabShowsTheUserAndCountAndLogoutEndsTheSession() {
        MainActivity main = openTab(R.id.homeMineBtn);
        View loggedIn = main.findViewById(R.id.mineLoginLayout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mineUnLoginLayout).getVisibility());

        login(main.findViewById(R.id.mineUnLoginLayout), "xiaoming", "secret");
        PortalStub.await(() -> main.findViewById(R.id.mineLMessageTV).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, loggedIn.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mineUnLoginLayout).getVisibility());
        assertEquals("xiaoming", text(main, R.id.mineLNameTV));
        assertEquals("3", text(main, R.id.mineLMessageTV));
        assertEquals("3", text(main, R.id.homeMessageTV));
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeMessageTV).getVisibility());
        ImageView avatar = main.findViewById(R.id.mineLAvatarIV);
        awaitIdling(() -> avatar.getDrawable() instanceof BitmapDrawable); // Volley hands images on in batches

        // Kept before logout because logout clears currentUser, so its token can be replayed
        // afterwards.
        UserItem user = WXCityApplication.getInstance().currentUser();
        main.findViewById(R.id.mineLLogoutTV).performClick();
        PortalStub.await(() -> loggedIn.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mineUnLoginLayout).getVisibility());
        assertNull(WXCityApplication.getInstance().currentUser());
        assertEquals(View.GONE, main.findViewById(R.id.homeMessageTV).getVisibility());

        // next time the name is filled in; the password was not kept
        MainActivity again = openTab(R.id.homeMineBtn);
        // A fresh MainActivity pre-fills the saved name in the logged-out form, while the password
        // field starts empty.
        assertEquals("xiaoming", text(again, R.id.mineULNameET));
        assertEquals("", text(again, R.id.mineULPasswordET));
        assertPasswordNotStored();

        // the old token no longer opens the user's messages
        Message[] box = new Message[1];
        // Putting the old user back makes fetchMessages send its token, and the reply's arg1 must
        // not be MobileWebApi.SUCCESS once the session has ended.
        WXCityApplication.getInstance().setCurrentUser(user);
        ProfileModel.fetchMessages(main, into(box), 0, "unread");
        assertNotEquals(MobileWebApi.SUCCESS, answer(box).arg1);
    }

    /**
     * LoginActivity finishes itself on success, so isFinishing is the wait condition, and the
     * result code is read only after it.
     */
    @Test
    public void loginActivityLogsInAndReturnsOk() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login.getWindow().getDecorView(), "xiaoming", "secret");
        PortalStub.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("xiaoming", WXCityApplication.getInstance().currentUser().name);
        // The count was reset to 0 before this test and no tab is open yet, so the LoginActivity
        // login alone set it to 3.
        assertEquals(3, MessageWatcher.instance().getMessageCount());

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("xiaoming", text(again, R.id.mineULNameET));
        assertEquals("", text(again, R.id.mineULPasswordET));
        assertPasswordNotStored();

        // the Mine tab, first shown after that, shows the user
        MainActivity main = openTab(R.id.homeMineBtn);
        assertEquals("xiaoming", text(main, R.id.mineLNameTV));
        assertEquals("3", text(main, R.id.mineLMessageTV));
        assertEquals("3", text(main, R.id.homeMessageTV));
    }

    /**
     * Both pages get three inputs: an empty name, an empty password and an unknown name. The first
     * two toasts are checked at once, so those refusals come without waiting on the portal. The
     * unknown name needs awaitToast because the portal has to answer first.
     */
    @Test
    public void emptyFieldsAndAnUnknownNameAreRefusedOnBothLoginPages() {
        View[] pages = {
                openTab(R.id.homeMineBtn).findViewById(R.id.mineUnLoginLayout),
                Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView()};
        for (View page : pages) {
            login(page, "", "secret");
            assertEquals("笔名不能为空", ShadowToast.getTextOfLatestToast());
            login(page, "xiaoming", "");
            assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
            login(page, "nobody", "secret");
            awaitToast("用户名或密码错误");
            assertNull(WXCityApplication.getInstance().currentUser());
            // Cleared so the second page cannot pass on a toast left from the first.
            ShadowToast.reset();
        }
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheirPagesOnBothLoginPages() {
        View[] pages = {
                openTab(R.id.homeMineBtn).findViewById(R.id.mineUnLoginLayout),
                Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView()};
        int[] links = {R.id.mineULForgetPasswordTV, R.id.mineULRegisterTV};
        String[] titles = {"忘记密码", "注册"};
        String[] acts = {"forgotpwd", "register"};
        // i runs from 0 to 3: i / 2 picks the page and i % 2 picks the link, so i = 3 clicks
        // register on the LoginActivity page.
        for (int i = 0; i < 2 * links.length; i++) {
            pages[i / 2].findViewById(links[i % 2]).performClick();
            // The application shadow sees activities started from either page, so one call covers
            // MainActivity and LoginActivity alike.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity web = Robolectric.buildActivity(WebContentActivity.class, intent).setup().get();
            assertEquals(titles[i % 2], text(web, R.id.titleBarCenterTV));
            // The WebView is taken by position as the first child of the title bar container, not
            // by id.
            WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
            assertEquals("http://www.news-portal.example/members/passport.php?act=" + acts[i % 2],
                    shadowOf(view).getLastLoadedUrl());
        }
    }

    /**
     * With a user logged in through PortalStub.login, the agreement row starts SecretActivity. Its
     * WebView gets the page through loadDataWithBaseURL, so the test waits until that call is
     * recorded.
     */
    @Test
    public void privacyPageShowsTheStandInsText() {
        PortalStub.login("xiaoming");
        MainActivity main = openTab(R.id.homeMineBtn);
        main.findViewById(R.id.mineLAgreementLL).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity secret = Robolectric.buildActivity(SecretActivity.class, intent).setup().get();
        WebView view = secret.findViewById(R.id.secertWV);
        PortalStub.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("本站尊重并保护所有用户的个人隐私"));
    }

    @Test
    public void versionRowShowsTheVersionAndRateRowOpensTheStore() {
        PortalStub.login("xiaoming");
        MainActivity main = openTab(R.id.homeMineBtn);
        assertEquals("3.0.6", text(main, R.id.mineLVersionTV));
        // Clicking the version row gives a toast at once, with no wait on the portal.
        main.findViewById(R.id.mineLVersionLL).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // The rate row must start an ACTION_VIEW on the store details path, with the app's package
        // name as the id parameter.
        main.findViewById(R.id.mineLRateLL).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri link = store.getData();
        assertEquals("play.google.com", link.getHost());
        assertEquals("/store/apps/details", link.getPath());
        assertEquals("com.solvobex.solvobex", link.getQueryParameter("id"));
    }
}
