/*
 * Tests the blog post screen and its comments page with different logged-in users. It covers
 * header and body content, sending comments and carrying the new count back through the activity
 * result, the share and bookmark menu, and the message dialog. It also covers refusals for
 * logged-out users, empty comments and messages to oneself. openPost builds BlogPostDetailActivity
 * from an intent with a post id and a month string, then waits until the header name is filled.
 * openComments clicks the more-comments row, builds the BlogCommentActivity that was started, and
 * waits until either the no-data text shows or the list has an adapter.
 */
package com.solvobex.solvobex.ui.blog;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlogPostTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /** Opens a post as the blog list and the blogger's rows do. */
    static BlogPostDetailActivity openPost(String postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlogPostDetailActivity.class);
        intent.putExtra("WXC_Blog_detail_postid", postId);
        intent.putExtra("WXC_Blog_detail_post_date", "201603");
        BlogPostDetailActivity post = Robolectric.buildActivity(BlogPostDetailActivity.class, intent).setup().get();
        // The header name arrives with the loaded data, so a non-empty name marks the end of the
        // first load.
        PortalStub.await(() -> text(post, R.id.blogHeadNameTV).length() > 0);
        return post;
    }

    private static BlogCommentActivity openComments(BlogPostDetailActivity post) {
        post.findViewById(R.id.commentMoreLL).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        BlogCommentActivity page = Robolectric.buildActivity(BlogCommentActivity.class, intent).setup().get();
        // Either outcome ends the wait: a post without comments shows the no-data text and its
        // list gets no adapter.
        PortalStub.await(() -> page.findViewById(R.id.commentNoDataTV).getVisibility() == View.VISIBLE
                || ((ListView) page.findViewById(R.id.commentLV)).getAdapter() != null);
        return page;
    }

    @Test
    public void postShowsBloggerBodyAndCommentsAndTakesBackTheCount() throws Exception {
        PortalStub.login("lihua");
        BlogPostDetailActivity post = openPost("401");
        assertEquals("xiaoming", text(post, R.id.blogHeadNameTV));
        assertEquals("1918", text(post, R.id.blogHeadReadTV));
        assertEquals("记录无锡的街巷、运河与美食。", text(post, R.id.blogHeadBriefTV));
        ImageView avatar = post.findViewById(R.id.blogHeadAvatarIV);
        awaitIdling(() -> avatar.getDrawable() instanceof BitmapDrawable); // the image loader hands over in batches
        assertEquals("沿着古运河走一走", text(post, R.id.postDetailTitleTV));
        // Author, time and reply count are joined by fixed runs of spaces; startsWith leaves
        // anything after the count untested.
        assertTrue(text(post, R.id.postDetailInfoTV).startsWith("xiaoming        2016-03-01 20:00        2条回复"));
        WebView body = post.findViewById(R.id.blogDetailWebView);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<p>沿着古运河走一走。</p>"));
        assertOnlyItsOwnScriptRuns(shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals("2条评论", text(post, R.id.commentMoreTV));

        // Sending from the post screen raises its own count from two to three, and awaitIdling
        // keeps running looper work until the text matches.
        comment(post, "运河边的早点也不错");
        awaitIdling(() -> "3条评论".equals(text(post, R.id.commentMoreTV)));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        BlogCommentActivity page = openComments(post);
        comment(page, "再来一条");
        ListView list = page.findViewById(R.id.commentLV);
        // One header row plus four comments: the two already there and the two sent in this test.
        awaitIdling(() -> list.getAdapter().getCount() == 5); // the count header and four comments
        page.findViewById(R.id.titleBarLeftFL).performClick();
        assertTrue(page.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the comments
        // page's code and intent are handed to the post screen here; the count must then read
        // four.
        shadowOf(post).receiveResult(page.getIntent(), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        assertEquals("4条评论", text(post, R.id.commentMoreTV));
    }

    @Test
    public void headerAndMenuLeadOn() {
        PortalStub.login("lihua");
        BlogPostDetailActivity post = openPost("405");
        assertFalse(menuOpensAfterAFailedLoad(BlogPostDetailActivity.class, post.getIntent()));
        post.findViewById(R.id.blogHeadQQLL).performClick();
        // The dialog fragment is added through a posted transaction, so the looper is idled before
        // looking it up by its tag.
        ShadowLooper.idleMainLooper();
        assertTrue(post.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MessageReplyDialogFragment);

        post.findViewById(R.id.blogHeadNameTV).performClick();
        Intent home = assertStarted(post, BlogMineActivity.class);
        // The ids come from the header's blogger data: the post id extra differs from the 405 that
        // was opened.
        assertEquals("1001", home.getStringExtra("WXC_Blog_detail_userid"));
        assertEquals("2001", home.getStringExtra("WXC_Blog_detail_postid"));

        menu(post, 0);
        Intent share = shadowOf(post).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser, and the shared text is the post's web
        // address built from the blogger id and the post id.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.news-portal.example/blog/2001/405.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(post, 1);
        awaitToast("加入书签成功");
    }

    @Test
    public void commentsPageShowsCommentsOrNoneAndReloadsAfterSending() {
        PortalStub.login("lihua");
        BlogCommentActivity page = openComments(openPost("408"));
        assertEquals("太湖日出", text(page, R.id.postDetailTitleTV));
        assertEquals("wangfang", text(page, R.id.postDetailSourceTV));
        assertEquals("2016-03-04 23:00", text(page, R.id.postDetailDateTV));
        ListView list = page.findViewById(R.id.commentLV);
        // Row 0 of the adapter is the count header, so three comments make four rows.
        assertEquals("热门评论(3)", text(list.getAdapter().getView(0, null, list)));
        assertEquals(4, list.getAdapter().getCount());

        BlogCommentActivity empty = openComments(openPost("402"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.commentNoDataTV).getVisibility());
        // After the first comment on a post with none, the list gets an adapter and the no-data
        // text hides; the two rows are the header and the new comment.
        comment(empty, "排骨真香");
        ListView emptyList = empty.findViewById(R.id.commentLV);
        awaitIdling(() -> emptyList.getAdapter() != null);
        assertEquals(View.GONE, empty.findViewById(R.id.commentNoDataTV).getVisibility());
        assertEquals(2, emptyList.getAdapter().getCount());
    }

    @Test
    public void loggedOutCommentsAndMessagesOpenTheLoginScreen() {
        BlogPostDetailActivity post = openPost("403");
        // Without a login a comment is refused with a toast and the login screen starts; the
        // message button also starts the login screen.
        comment(post, "你好");
        assertEquals("当前用户未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertStarted(post, LoginActivity.class);
        post.findViewById(R.id.blogHeadQQLL).performClick();
        assertStarted(post, LoginActivity.class);

        BlogCommentActivity page = openComments(post);
        comment(page, "你好");
        assertStarted(page, LoginActivity.class);
    }

    @Test
    public void anEmptyCommentAndAMessageToOneselfAreRefused() {
        PortalStub.login("xiaoming");
        BlogPostDetailActivity post = openPost("404");
        // An empty comment is rejected with a toast and the count stays at one.
        comment(post, "");
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("1条评论", text(post, R.id.commentMoreTV));
        // The logged-in user wrote this post, so the message is refused and no dialog fragment is
        // added.
        post.findViewById(R.id.blogHeadQQLL).performClick();
        assertEquals("不能给自己发送悄悄话", ShadowToast.getTextOfLatestToast());
        assertNull(post.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
