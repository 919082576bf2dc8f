package com.solvobex.solvobex.ui.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens a post as the blog list and the blogger's rows do. */
    static BlogPostDetailActivity openPost(String postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlogPostDetailActivity.class);
        intent.putExtra("WXC_Blog_detail_postid", postId);
        intent.putExtra("WXC_Blog_detail_post_date", "201603");
        BlogPostDetailActivity post = Robolectric.buildActivity(BlogPostDetailActivity.class, intent).setup().get();
        PortalStub.await(() -> text(post, R.id.blogHeadNameTV).length() > 0);
        return post;
    }

    private static BlogCommentActivity openComments(BlogPostDetailActivity post) {
        post.findViewById(R.id.commentMoreLL).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        BlogCommentActivity page = Robolectric.buildActivity(BlogCommentActivity.class, intent).setup().get();
        PortalStub.await(() -> page.findViewById(R.id.commentNoDataTV).getVisibility() == View.VISIBLE
                || ((ListView) page.findViewById(R.id.commentLV)).getAdapter() != null);
        return page;
    }

    private static void send(Activity a, String comment) {
        ((EditText) a.findViewById(R.id.commentSendET)).setText(comment);
        a.findViewById(R.id.commentSendTV).performClick();
    }

    /** Waits, letting delayed reloads run too. */
    private static void awaitText(Activity a, int id, String expected) {
        PortalStub.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return expected.equals(text(a, id));
        });
    }

    private static String startedActivity(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void postShowsBloggerBodyAndCommentsAndTakesBackTheCount() {
        PortalStub.login("lihua");
        BlogPostDetailActivity post = openPost("401");
        assertEquals("xiaoming", text(post, R.id.blogHeadNameTV));
        assertEquals("1918", text(post, R.id.blogHeadReadTV));
        assertEquals("记录无锡的街巷、运河与美食。", text(post, R.id.blogHeadBriefTV));
        ImageView avatar = post.findViewById(R.id.blogHeadAvatarIV);
        PortalStub.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the image loader hands over in batches
            return avatar.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals("沿着古运河走一走", text(post, R.id.postDetailTitleTV));
        assertTrue(text(post, R.id.postDetailInfoTV).startsWith("xiaoming        2016-03-01 20:00        2条回复"));
        WebView body = post.findViewById(R.id.blogDetailWebView);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<p>沿着古运河走一走。</p>"));
        assertEquals("2条评论", text(post, R.id.commentMoreTV));

        send(post, "运河边的早点也不错");
        awaitText(post, R.id.commentMoreTV, "3条评论");
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        BlogCommentActivity page = openComments(post);
        send(page, "再来一条");
        ListView list = page.findViewById(R.id.commentLV);
        PortalStub.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return list.getAdapter().getCount() == 5; // the count header and four comments
        });
        page.findViewById(R.id.titleBarLeftFL).performClick();
        assertTrue(page.isFinishing());
        shadowOf(post).receiveResult(page.getIntent(), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        assertEquals("4条评论", text(post, R.id.commentMoreTV));
    }

    @Test
    public void headerAndMenuLeadOn() {
        PortalStub.login("lihua");
        BlogPostDetailActivity post = openPost("405");
        post.findViewById(R.id.blogHeadQQLL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(post.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MessageReplyDialogFragment);

        post.findViewById(R.id.blogHeadNameTV).performClick();
        Intent home = shadowOf(post).getNextStartedActivity();
        assertEquals(BlogMineActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("1001", home.getStringExtra("WXC_Blog_detail_userid"));
        assertEquals("2001", home.getStringExtra("WXC_Blog_detail_postid"));

        post.findViewById(R.id.titleBarRightFL).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.news-portal.example/blog/2001/405.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        post.findViewById(R.id.titleBarRightFL).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        PortalStub.await(() -> "加入书签成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commentsPageShowsCommentsOrNoneAndReloadsAfterSending() {
        PortalStub.login("lihua");
        BlogCommentActivity page = openComments(openPost("408"));
        assertEquals("太湖日出", text(page, R.id.postDetailTitleTV));
        assertEquals("wangfang", text(page, R.id.postDetailSourceTV));
        assertEquals("2016-03-04 23:00", text(page, R.id.postDetailDateTV));
        ListView list = page.findViewById(R.id.commentLV);
        assertEquals("热门评论(3)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());

        BlogCommentActivity empty = openComments(openPost("402"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.commentNoDataTV).getVisibility());
        send(empty, "排骨真香");
        ListView emptyList = empty.findViewById(R.id.commentLV);
        PortalStub.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return emptyList.getAdapter() != null;
        });
        assertEquals(View.GONE, empty.findViewById(R.id.commentNoDataTV).getVisibility());
        assertEquals(2, emptyList.getAdapter().getCount());
    }

    @Test
    public void loggedOutCommentsAndMessagesOpenTheLoginScreen() {
        BlogPostDetailActivity post = openPost("403");
        send(post, "你好");
        assertEquals("当前用户未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedActivity(post));
        post.findViewById(R.id.blogHeadQQLL).performClick();
        assertEquals(LoginActivity.class.getName(), startedActivity(post));

        BlogCommentActivity page = openComments(post);
        send(page, "你好");
        assertEquals(LoginActivity.class.getName(), startedActivity(page));
    }

    @Test
    public void anEmptyCommentAndAMessageToOneselfAreRefused() {
        PortalStub.login("xiaoming");
        BlogPostDetailActivity post = openPost("404");
        send(post, "");
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("1条评论", text(post, R.id.commentMoreTV));
        post.findViewById(R.id.blogHeadQQLL).performClick();
        assertEquals("不能给自己发送悄悄话", ShadowToast.getTextOfLatestToast());
        assertNull(post.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
