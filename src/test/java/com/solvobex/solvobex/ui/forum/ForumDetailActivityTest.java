/*
 * Robolectric tests of ForumDetailActivity. Each test builds the screen from an intent carrying a
 * post id and a section id, and waits until the reply rows reach an expected count. It then checks
 * the header text, the HTML put into the body WebView, the reply row colours, the reply send flow,
 * the options menu and the image bridge of the page. PortalStub is started once for the whole
 * class, so every test here runs against that one instance and its logins. The static helpers from
 * Screen read texts, drive the menu and await toasts.
 */
package com.solvobex.solvobex.ui.forum;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.ImageShowActivity;
import com.solvobex.solvobex.utils.WebAppInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumDetailActivityTest {

    /**
     * Set by each call to open, so the assertions that follow read views of the screen opened
     * last.
     */
    private ForumDetailActivity activity;

    /**
     * Started once rather than per test. The tests that add data (a reply to post 331) use post
     * ids that no other test in this class opens.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /** Opens a post as the forum lists do, and waits for its replies. */
    private LinearLayout open(String postid, int replies) {
        // The extras use the keys the forum lists use. The section id is fixed at "11" for every
        // post opened here.
        Intent intent = new Intent(WXCityApplication.getInstance(), ForumDetailActivity.class);
        intent.putExtra("WXC_Forum_detail_postid", postid);
        intent.putExtra("WXC_Forum_detail_post_subid", "11");
        // setup() drives the activity through create, start and resume, so its loads have begun
        // before the rows are looked up.
        activity = Robolectric.buildActivity(ForumDetailActivity.class, intent).setup().get();
        LinearLayout rows = activity.findViewById(R.id.forumPostLL);
        // Replies come in after setup returns, so the row count is awaited rather than asserted at
        // once.
        PortalStub.await(() -> rows.getChildCount() == replies);
        return rows;
    }

    @Test
    public void thePostItsBodyAndItsRepliesInAlternateRows() throws Exception {
        LinearLayout rows = open("306", 2);
        assertEquals("今天的晚霞太美了", text(activity, R.id.postDetailTitleTV));
        // The info line packs the author, time, reply count and read count into one text, so each
        // part is checked as a substring, with the whole text as the failure message.
        String info = text(activity, R.id.postDetailInfoTV);
        for (String part : new String[]{"xiaoming", "2016-03-03 15:00", "2条回复", "(428 reads)"}) {
            assertTrue(info, info.contains(part));
        }
        WebView body = activity.findViewById(R.id.detailWebView);
        // The body goes in through loadDataWithBaseURL, and the shadow keeps the data of the last
        // such call.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("今天的晚霞太美了 欢迎大家交流。"));
        assertOnlyItsOwnScriptRuns(shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals("lihua", text(rows.getChildAt(0), R.id.forumCommentNameTV));
        assertEquals("(0 跟帖)", text(rows.getChildAt(1), R.id.forumCommentReplyCountTV));
        // Rows alternate: row 0 carries a white ColorDrawable and row 1 has no background at all,
        // so the second check is for null rather than another colour.
        int white = activity.getResources().getColor(R.color.white);
        assertEquals(white, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        assertNull(rows.getChildAt(1).getBackground());
    }

    @Test
    public void withoutAPostTheScreenClosesAtOnce() {
        // Built with no intent and only created: the screen must already be finishing after
        // onCreate.
        ActivityController<ForumDetailActivity> controller = Robolectric.buildActivity(ForumDetailActivity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aReplyNeedsLoginAndTextAndShowsOnceSent() {
        // The current user is cleared because other tests in this class log in and JUnit fixes no
        // test order.
        WXCityApplication.getInstance().setCurrentUser(null);
        LinearLayout rows = open("331", 2);
        View send = activity.findViewById(R.id.commentSendTV);
        send.performClick();
        // With no user, the click gives a toast and starts LoginActivity for a result. That start
        // is taken from the shadow's queue here.
        assertEquals("当前用户未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        PortalStub.login("lihua");
        // Once logged in, an empty comment is refused locally, and its toast can be read at once.
        send.performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        comment(activity, "机位收藏了");
        // The sent reply is appended after the two existing ones, so it becomes row index 2 of
        // three.
        PortalStub.await(() -> rows.getChildCount() == 3);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals("机位收藏了", text(rows.getChildAt(2), R.id.forumCommentTitleTV));
        assertEquals("lihua", text(rows.getChildAt(2), R.id.forumCommentNameTV));
    }

    @Test
    public void theMenuSharesAndBookmarksThePost() {
        PortalStub.login("xiaoming");
        open("303", 3);
        assertFalse(menuOpensAfterAFailedLoad(ForumDetailActivity.class, activity.getIntent()));
        menu(activity, 0);
        // Sharing goes through a chooser, so the share intent is unwrapped from the chooser's
        // EXTRA_INTENT before its text is read. The link carries the subid and postid this screen
        // was opened with.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.news-portal.example/bbs/view.php?subid=11&postid=303", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(activity, 1);
        // The bookmark toast comes only after the portal answers, so it is awaited rather than
        // read as the local checks are.
        awaitToast("加入书签成功");
    }

    @Test
    public void aTapOnAnImageOfTheBodyOpensTheImageViewer() {
        open("301", 1);
        WebView body = activity.findViewById(R.id.detailWebView);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        // The loaded page wires its images to the JavaScript interface registered as AndroidWXC.
        assertTrue(html.contains("AndroidWXC.showImages"));
        // what the page's script hands over for a tap on the second image
        List<String> urls = new ArrayList<>();
        // Each img src is collected in page order, giving the list the script would pass.
        Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            urls.add(m.group(1));
        }
        ((WebAppInterface) shadowOf(body).getJavascriptInterface("AndroidWXC")).showImages("1", String.join(";", urls));

        ImageShowActivity images = follow(activity, ImageShowActivity.class);
        // The viewer's counter is set on the main looper, so it is idled before reading. Index 1
        // of 2 images shows as "2 / 2".
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 2", text(images, R.id.imageShowTV));
    }
}
