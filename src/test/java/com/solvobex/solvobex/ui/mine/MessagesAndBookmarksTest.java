/*
 * Robolectric tests of the private messages screen, the message detail and the bookmarks, all
 * reached from the Mine page. Unlike the forum tests, each test gets its own PortalStub start and
 * stop, a message count reset to zero and a logged-in user before MainActivity opens the Mine tab.
 * Screens are opened by clicking a Mine row and building the activity by hand from the intent that
 * click started. Helpers read the shown titles with a bold marker, open a message row, drag a list
 * in one quick move and fetch the newest dialog. The tests cover the unread list and the inbox,
 * the home badge count, sending and replying, a list load after logout, and the edit mode of
 * bookmarks.
 */
package com.solvobex.solvobex.ui.mine;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.RealTabHost;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.model.LoginModel;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.utils.MessageWatcher;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Private messages and bookmarks, opened from the Mine page of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MessagesAndBookmarksTest {

    private MainActivity main;

    /** Each test reads, sends or deletes: each gets a fresh stand-in. */
    @Before
    public void openMinePage() throws Exception {
        PortalStub.start();
        // The count is reset before the login and the tab, so the home badge starts from zero and
        // no count from an earlier test carries over.
        MessageWatcher.instance().setMessageCount(0);
        PortalStub.login("xiaoming");
        main = openTab(R.id.homeMineBtn);
    }

    @After
    public void stopStandIn() {
        PortalStub.stop();
    }

    private <T extends Activity> T open(int row, Class<T> type) {
        main.findViewById(row).performClick();
        // The click only records the start intent. The activity is built and set up from that
        // intent.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The titles the list shows once it holds count rows, "*" after a bold one. */
    private static String shown(Activity screen, int listId, int titleId, int count) {
        shadowOf(Looper.getMainLooper()).idle(); // a page just chosen is put in place
        ListView list = screen.findViewById(listId);
        // The adapter stays null until the first answer, so it is checked before its count.
        PortalStub.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lay the rows out
        StringBuilder out = new StringBuilder();
        // Only the laid-out children are read, not the whole adapter. A bold title is taken to be
        // the exact Typeface.DEFAULT_BOLD instance. Three unread rows give "a* b* c*", and trim
        // removes the trailing space.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            out.append(title.getText()).append(title.getTypeface() == Typeface.DEFAULT_BOLD ? "* " : " ");
        }
        return out.toString().trim();
    }

    private static String messages(Activity screen, int count) {
        return shown(screen, R.id.commonLV, R.id.messageTitleTV, count);
    }

    private static Activity openRow(Activity list, int row) {
        ListView view = list.findViewById(R.id.commonLV);
        // The view, position and id all point at the same row.
        view.performItemClick(view.getChildAt(row), row, row);
        // The detail is started for a result, which the caller delivers back by hand.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        // The detail counts as loaded once its content text is not empty.
        PortalStub.await(() -> text(detail, R.id.msgDetailContentTV).length() > 0);
        return detail;
    }

    /** A drag up from the last row, lifted at once: no answer comes in before the next one. */
    private static void quickDrag(ListView list) {
        float x = list.getWidth() / 2f;
        // All three events share one down time. The drag starts one pixel above the bottom of the
        // last child and goes straight to y=0 in a single move.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, list.getChildAt(list.getChildCount() - 1).getBottom() - 1));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, 0));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, 0));
    }

    private static Dialog dialog(View button) {
        button.performClick();
        // Idling lets the click's dialog show before the shadow's latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void messagesListRefreshAndOpenAMessageThatIsThenRead() {
        MessageActivity list = open(R.id.mineLMessageLL, MessageActivity.class);
        assertEquals("借书的事* 照片已发你邮箱* 周末一起骑行吗*", messages(list, 3));
        // Three unread messages put "3" on the home badge.
        assertEquals("3", text(main, R.id.homeMessageTV));

        // read elsewhere, then pulled down here
        Message[] read = new Message[1];
        // Fetching the detail of message 7001 here marks it read on the portal. The pull then
        // shows only two unread rows.
        ProfileModel.fetchMessageDetail(list, into(read), "7001");
        answer(read);
        RefreshableView refresh = list.findViewById(R.id.commonRV);
        pull(refresh);
        assertEquals("借书的事* 照片已发你邮箱*", messages(list, 2));
        // A negative header top means the refresh header has been pushed back out of view after
        // the pull.
        assertTrue(headerTop(refresh) < 0);

        Activity detail = openRow(list, 0);
        assertEquals("标题：借书的事", text(detail, R.id.msgDetailTitleTV));
        assertEquals("发件人：lihua", text(detail, R.id.msgDetailSenderTV));
        assertEquals("时间：2016-03-03 12:00", text(detail, R.id.msgDetailDateTV));
        assertEquals("那本旧书看完了吗？", text(detail, R.id.msgDetailContentTV));
        detail.finish();
        // The result is delivered by hand. The opened message is then read, leaving one unread row
        // and a badge of "1".
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        assertEquals("照片已发你邮箱*", messages(list, 1));
        assertEquals("1", text(main, R.id.homeMessageTV));

        ((TabHost) list.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Tab 1 lists all five messages with no bold title.
        assertEquals("你好 摄影活动 新年快乐 谢谢评论 借书的事", messages(list, 5));

        // the next page once the last row comes into view, asked for once
        ListView inbox = list.findViewById(R.id.commonLV);
        quickDrag(inbox);
        quickDrag(inbox);
        // Two drags give 7 rows (five and two more), and after settling still 7: the second drag
        // asks for no further page.
        PortalStub.await(() -> inbox.getCount() == 7);
        settle(inbox);
        assertEquals(7, inbox.getCount());
        assertEquals("周末一起骑行吗", ((MessageItem) inbox.getItemAtPosition(6)).title);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newMessagesAndRepliesReachTheirAddressee() {
        MessageActivity list = open(R.id.mineLMessageLL, MessageActivity.class);
        Dialog send = dialog(list.findViewById(R.id.titleBarRightFL));
        View form = send.getWindow().getDecorView();
        form.findViewById(R.id.msgSendPostTV).performClick();
        // The user name is checked before the title, and the title before the content is sent.
        assertEquals("笔名不能为空", ShadowToast.getTextOfLatestToast());
        type(form, R.id.msgSendUserTV, "lihua");
        form.findViewById(R.id.msgSendPostTV).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        type(form, R.id.msgSendTitleTV, "明天见");
        type(form, R.id.msgSendContentTV, "老地方。");
        form.findViewById(R.id.msgSendPostTV).performClick();
        awaitToast("发送悄悄话成功");

        messages(list, 3);
        // Row 2 is the third unread message, the one replied to below.
        Activity detail = openRow(list, 2);
        ArrayList<View> reply = new ArrayList<>();
        detail.getWindow().getDecorView().findViewsWithText(reply, "回复", View.FIND_VIEWS_WITH_TEXT);
        form = dialog(reply.get(0)).getWindow().getDecorView();
        type(form, R.id.forumSendTitleTV, "回复：骑行");
        type(form, R.id.forumSendContentTV, "好的。");
        // Toasts are reset before each send, so awaitToast cannot match the earlier toast with the
        // same text.
        ShadowToast.reset();
        form.findViewById(R.id.forumSendPostTV).performClick();
        awaitToast("发送悄悄话成功");

        // a reply still on its way when the app goes to the background: its answer closes the dialog
        ActivityController<MessageDetailActivity> away =
                Robolectric.buildActivity(MessageDetailActivity.class, detail.getIntent()).setup();
        reply.clear();
        away.get().getWindow().getDecorView().findViewsWithText(reply, "回复", View.FIND_VIEWS_WITH_TEXT);
        form = dialog(reply.get(0)).getWindow().getDecorView();
        type(form, R.id.forumSendTitleTV, "回复：改天");
        type(form, R.id.forumSendContentTV, "下周吧。");
        ShadowToast.reset();
        form.findViewById(R.id.forumSendPostTV).performClick();
        // The activity is stopped with its state saved before the answer comes in. The toast is
        // still awaited after that.
        away.pause().saveInstanceState(new Bundle()).stop();
        awaitToast("发送悄悄话成功");

        PortalStub.login("lihua");
        Message[] box = new Message[1];
        // As the addressee, page 0 of the unread box lists the two replies and the new message,
        // newest first, then the message that was already there.
        ProfileModel.fetchMessages(list, into(box), 0, "unread");
        StringBuilder titles = new StringBuilder();
        for (MessageItem item : (ArrayList<MessageItem>) answer(box).obj) {
            titles.append(item.title).append(' ');
        }
        assertEquals("回复：改天 回复：骑行 明天见 回复：周末骑行 ", titles.toString());
    }

    @Test
    public void aFailedMessageListEndsTheRefreshAndShowsNoCount() {
        MessageActivity list = open(R.id.mineLMessageLL, MessageActivity.class);
        messages(list, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeMessageTV).getVisibility());
        Message[] box = new Message[1];
        // Logging out with the current token is answered before the pull, so the list load that
        // follows fails.
        LoginModel.logout(list, into(box), WXCityApplication.getInstance().currentUser().token);
        answer(box);

        RefreshableView refresh = list.findViewById(R.id.commonRV);
        pullToRefresh(refresh);
        // After the failed load the count is 0 and the home badge is hidden.
        assertEquals(0, MessageWatcher.instance().getMessageCount());
        assertEquals(View.GONE, main.findViewById(R.id.homeMessageTV).getVisibility());
    }

    @Test
    public void bookmarksOpenAndDeleteInEditMode() {
        BookmarkActivity bookmarks = open(R.id.mineLBookmarkLL, BookmarkActivity.class);
        assertEquals("推荐几家老字号面馆 地铁三号线今日试运行", shown(bookmarks, R.id.bookmarkLV, R.id.bookmarkTitleTV, 2));
        ListView list = bookmarks.findViewById(R.id.bookmarkLV);
        assertEquals("2016-03-09 11:00", text(list.getChildAt(0), R.id.bookmarkDateTV));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // A tapped bookmark opens WebContentActivity with the post's link as its url extra.
        Intent page = assertStarted(bookmarks, WebContentActivity.class);
        assertEquals("http://www.news-portal.example/bbs/view.php?subid=11&postid=310",
                page.getStringExtra("WXC_WebContent_url"));

        TextView edit = bookmarks.findViewById(R.id.bookmarkRightTV);
        View deleteBar = bookmarks.findViewById(R.id.bookmarkDeleteLL);
        // Edit mode turns the button text to cancel, shows the delete bar and a checkbox on each
        // row.
        edit.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("取消", edit.getText().toString());
        assertEquals(View.VISIBLE, deleteBar.getVisibility());
        View choose = list.getChildAt(1).findViewById(R.id.bookmarkChooseCB);
        assertEquals(View.VISIBLE, choose.getVisibility());
        deleteBar.performClick();
        // Deleting with nothing chosen is refused with a toast.
        assertEquals("请选中要删除的书签", ShadowToast.getTextOfLatestToast());
        choose.performClick();
        assertEquals("(1)", text(bookmarks, R.id.bookmarkDeleteTV));
        // scrolled, the list hands the chosen row's view to the other bookmark: the choice stays
        list.getAdapter().getView(0, list.getChildAt(1), list);
        assertEquals("(1)", text(bookmarks, R.id.bookmarkDeleteTV));
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, deleteBar.getVisibility());
        // Back in edit mode leaves edit mode and keeps the screen open.
        edit.performClick();
        bookmarks.onBackPressed();
        assertEquals(View.GONE, deleteBar.getVisibility());
        assertFalse(bookmarks.isFinishing());

        edit.performClick();
        // No box is ticked again, yet the delete removes the second bookmark: the earlier choice
        // is still held after edit mode was left.
        deleteBar.performClick();
        awaitToast("删除书签成功");
        assertEquals("推荐几家老字号面馆", shown(bookmarks, R.id.bookmarkLV, R.id.bookmarkTitleTV, 1));
        assertEquals(View.GONE, deleteBar.getVisibility());
        // A fresh screen built with no intent also shows one bookmark, so the delete reached the
        // portal.
        BookmarkActivity again = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        assertEquals("推荐几家老字号面馆", shown(again, R.id.bookmarkLV, R.id.bookmarkTitleTV, 1));
    }
}
