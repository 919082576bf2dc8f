/*
 * Exercises NewsDetailActivity, NewsCommentActivity and ImageShowActivity under Robolectric
 * against the portal PortalStub runs for the class, on a fixed 360 by 640 dp xhdpi screen.
 * Articles are opened by an Intent carrying a post id and a channel, and each test waits until the
 * title is filled. Comments and bookmarks are also read straight from NewsModel and BookmarkModel
 * through listFrom, so what the portal stored is checked as well as the screen. Login goes through
 * PortalStub.login, and asynchronous results are waited for with PortalStub.await.
 */
package com.solvobex.solvobex.ui.news;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BookmarkItem;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.model.BookmarkModel;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.ImageShowActivity;
import com.solvobex.solvobex.utils.WebAppInterface;
import com.solvobex.solvobex.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The article (NewsDetailActivity), its comments (NewsCommentActivity) and the image viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsArticleTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    /** The article as a list opens it, once shown. */
    private static NewsDetailActivity openArticle(String postId, String channel) {
        // The two extra keys are the ones NewsDetailActivity reads. The title turning non-empty is
        // taken as the sign that the article answer was applied.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra("WXC_News_detail_postid", postId).putExtra("WXC_News_detail_post_channel", channel);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        PortalStub.await(() -> text(detail, R.id.postDetailTitleTV).length() > 0);
        return detail;
    }

    private static String toastAfter(Runnable action) {
        // Cleared first, so a toast from an earlier step is not taken for the answer to this
        // action.
        ShadowToast.reset();
        action.run();
        PortalStub.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> listFrom(java.util.function.Consumer<Handler> request) {
        Message[] box = new Message[1];
        // The request gets the Handler from into(box), and the list is taken from obj of the
        // Message that answer(box) returns.
        request.accept(into(box));
        return (ArrayList<T>) answer(box).obj;
    }

    @Test
    public void articleShowsItsTextTakesCommentsSharesAndBookmarks() {
        NewsDetailActivity detail = openArticle("121", "finance");
        // Checks the header fields of article 121, then the HTML passed to the body WebView,
        // including its paragraph and image tag.
        assertEquals("本地制造业一季度开门红", text(detail, R.id.postDetailTitleTV));
        assertEquals("财经频道", text(detail, R.id.postDetailSourceTV));
        assertEquals("2016-03-01 08:01", text(detail, R.id.postDetailDateTV));
        assertEquals("(947 reads)", text(detail, R.id.postDetailReadCountTV));
        assertEquals("1条评论", text(detail, R.id.commentMoreTV));
        WebView body = detail.findViewById(R.id.detailWebView);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>本地制造业一季度开门红。</p>"));
        assertTrue(html.contains("<img src=\"http://img.portal.example/news/121_a.jpg\"/>"));

        PortalStub.login("xiaoming");
        // The comment count goes from 1 to 2 on the same screen, without reopening the article.
        assertEquals("评论成功", toastAfter(() -> comment(detail, "开门红")));
        assertEquals("2条评论", text(detail, R.id.commentMoreTV));
        // Read from the model rather than the screen, to show the portal stored the new comment
        // first and under the logged-in user.
        ArrayList<CommentItem> comments = listFrom(h -> NewsModel.fetchNewsComments(detail, h, "121", "finance", null));
        assertEquals("开门红", comments.get(0).content);
        assertEquals("xiaoming", comments.get(0).username);

        // the title bar's menu: share, and add to bookmarks; none before the article came
        assertFalse(menuOpensAfterAFailedLoad(NewsDetailActivity.class, detail.getIntent()));
        String url = "http://www.news-portal.example/news/finance/121.html";
        // Menu item 0 shares: the chooser wraps an ACTION_SEND whose text is the article's web
        // address.
        menu(detail, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        // Item 1 bookmarks, and the bookmark list fetched with the user's id and token must start
        // with the same address.
        assertEquals("加入书签成功", toastAfter(() -> menu(detail, 1)));
        UserItem user = WXCityApplication.getInstance().currentUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", user.userid);
        params.put("token", user.token);
        ArrayList<BookmarkItem> marks = listFrom(h -> BookmarkModel.fetchBookmarks(detail, h, params));
        assertEquals(url, marks.get(0).url);
    }

    @Test
    public void commentsAndBookmarksAreRefusedLoggedOutOrEmpty() {
        NewsDetailActivity detail = openArticle("103", "local");
        // On the article, bookmarking while logged out also leads to LoginActivity.
        menu(detail, 1);
        assertStarted(detail, LoginActivity.class);
        NewsCommentActivity comments = openComments(detail);
        Activity[] screens = {detail, comments};
        for (Activity screen : screens) {
            assertEquals("当前用户未登录，请先登录", toastAfter(() -> comment(screen, "沙发")));
            assertStarted(screen, LoginActivity.class);
        }
        PortalStub.login("xiaoming");
        for (Activity screen : screens) {
            assertEquals("评论不能为空", toastAfter(() -> comment(screen, "")));
            // getNextStartedActivity removes what it returns, so null means nothing was started
            // after the activity the earlier check took.
            assertNull(shadowOf(screen).getNextStartedActivity());
        }

        // an article the stand-in does not know: the loading spinner goes
        Intent missing = new Intent(detail.getIntent()).putExtra("WXC_News_detail_postid", "999");
        Robolectric.buildActivity(NewsDetailActivity.class, missing).setup();
        PortalStub.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The comments the article opens from its comment count, once shown. */
    private static NewsCommentActivity openComments(NewsDetailActivity detail) {
        // Clicking the comment row starts NewsCommentActivity. The test builds it from that Intent
        // and waits for the latest dialog to close.
        detail.findViewById(R.id.commentMoreLL).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        NewsCommentActivity comments = Robolectric.buildActivity(NewsCommentActivity.class, intent).setup().get();
        PortalStub.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return comments;
    }

    @Test
    public void commentsShowPageTakeNewOnesAndHandTheCountBack() {
        NewsDetailActivity detail = openArticle("112", "local");
        NewsCommentActivity comments = openComments(detail);
        assertEquals("运河公园新增儿童乐园", text(comments, R.id.postDetailTitleTV));
        ListView list = comments.findViewById(R.id.commentLV);
        settle(comments);
        assertEquals(12, list.getCount()); // header, ten comments, footer
        // The header shows the portal's total, 12, not the number of rows loaded so far.
        assertEquals("热门评论(12)", text(list.getChildAt(0)));
        View row = list.getChildAt(1);
        assertEquals("wangfang", text(row, R.id.commentNameTV));
        assertEquals("同感", text(row, R.id.commentContentTV));
        assertEquals("2016-03-10 19:17", text(row, R.id.commentDateTV));

        // the next page after the last comment, until no more come
        dragToEnd(list, () -> list.getCount() != 12);
        // 14 rows are the header, all 12 comments and the footer.
        PortalStub.await(() -> list.getCount() == 14);
        // Positions 1 to 12 hold comments, so position 12 is the last comment of the second page,
        // just above the footer.
        assertEquals("5003", ((CommentItem) list.getItemAtPosition(12)).postid);
        // A further drag loads nothing: only the footer text changes, and the count stays 14.
        dragToEnd(list, () -> "已全部加载".equals(text(comments, R.id.postFooterTV)));
        assertEquals("已全部加载", text(comments, R.id.postFooterTV));
        assertEquals(14, list.getCount());

        // a new comment: the list is loaded again with it on top
        PortalStub.login("lihua");
        assertEquals("评论成功", toastAfter(() -> comment(comments, "周末带孩子去")));
        // Idles the looper 300 ms so work scheduled after the toast runs before the dialog wait
        // starts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        PortalStub.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        settle(comments);
        // After the reload there are 12 rows again, the new comment is first, and the total is 13.
        assertEquals(12, list.getCount());
        View header = list.getChildAt(0);
        assertEquals("热门评论(13)", text(header));
        assertEquals("周末带孩子去", text(list.getChildAt(1), R.id.commentContentTV));

        // reading on after sending counts the new comment once
        dragToEnd(list, () -> list.getCount() != 12);
        // 15 rows are the header, 13 comments and the footer, so paging after a send lists the new
        // comment once and the header stays at 13.
        PortalStub.await(() -> list.getCount() == 15);
        assertEquals("热门评论(13)", text(header));

        // back hands the count to the article
        comments.onBackPressed();
        // The comment screen's result code and Intent are handed to the article by hand, after
        // which its count reads 13.
        shadowOf(detail).receiveResult(comments.getIntent(), shadowOf(comments).getResultCode(),
                shadowOf(comments).getResultIntent());
        assertEquals("13条评论", text(detail, R.id.commentMoreTV));

        // an article without comments: the "no comments" view, the loading spinner gone
        NewsCommentActivity none = openComments(openArticle("102", "local"));
        // Article 102 has no comments, so the empty view is visible and the list is gone.
        assertEquals(View.VISIBLE, none.findViewById(R.id.commentNoDataTV).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.commentLV).getVisibility());
    }

    @Test
    public void imageViewerPagesThroughTheArticlesPicturesAndZooms() {
        NewsDetailActivity detail = openArticle("121", "finance");
        // a tap on a picture of the body reaches the app through the page's AndroidWXC bridge
        WebView body = detail.findViewById(R.id.detailWebView);
        ((WebAppInterface) shadowOf(body).getJavascriptInterface("AndroidWXC")).showImages("1",
                "http://img.portal.example/news/121_a.jpg;http://img.portal.example/news/121_b.jpg;undefined");
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ActivityController<ImageShowActivity> controller = Robolectric.buildActivity(ImageShowActivity.class, intent).setup();
        ImageShowActivity viewer = controller.get();
        ViewPager pager = viewer.findViewById(R.id.imageShowVP);
        assertEquals("2 / 2", text(viewer, R.id.imageShowTV));
        assertEquals(1, pager.getCurrentItem());

        // a double tap zooms the picture, showing the other page resets it
        PhotoView photo = shownPhoto(pager);
        // Both taps reuse one down time and are 150 ms of looper time apart, and the test expects
        // that to count as a double tap that reaches scale 2.5.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            photo.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 300, 500));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            photo.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 300, 500));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(2.5f, photo.getScale(), 0.01f);
        // Going back to page 0 must reset the zoom of the page left behind to 1.
        swipe(pager, 100, 700);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1 / 2", text(viewer, R.id.imageShowTV));
        assertEquals(1f, photo.getScale(), 0.01f);

        controller.recreate(); // after a rotation the page comes back with its picture
        shownPhoto(controller.get().findViewById(R.id.imageShowVP));
    }

    /** The picture the viewer shows, once loaded. */
    private static PhotoView shownPhoto(ViewPager pager) {
        // Each poll idles the main looper 50 ms so image callbacks can run. The picture counts as
        // loaded once the page's progress bar is gone.
        View page = shownPage(pager);
        View spinner = page.findViewById(R.id.imageShowPB);
        PortalStub.await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return spinner.getVisibility() == View.GONE;
        });
        return page.findViewById(R.id.imageShowIV);
    }
}
