/*
 * Covers the blogger's home, the category post list and the profile screen. sections reaches the
 * home's list as the first child of the title-bar container and unwraps its header adapter. shown
 * turns each row into its heading, post title, category text or name:content text, each ended by
 * '|', so one string comparison checks both order and content. openHome and openCategory build the
 * screens as the list taps do and wait until both the list data and the header name are present.
 * dialog drains the main looper before looking up the fragment tagged "dialog". One test swaps the
 * default ProxySelector so only the latest-replies request fails.
 */
package com.solvobex.solvobex.ui.blog;

import static com.solvobex.solvobex.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.blog.mine.BlogMineDocListActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BloggerTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    private static ListAdapter sections(BlogMineActivity home) {
        // The list is reached as the container's first child rather than by id. sections returns
        // null until the list has an adapter, and openHome's wait depends on that.
        ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
        // The cast relies on the ListView having wrapped its adapter, as it does once header or
        // footer views are added; positions then count from the wrapped adapter.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Opens xiaoming's blog as a tap on the author in the blog list does. */
    private static BlogMineActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlogMineActivity.class);
        intent.putExtra("WXC_Blog_detail_userid", "1001");
        intent.putExtra("WXC_Blog_detail_postid", "2001");
        BlogMineActivity home = Robolectric.buildActivity(BlogMineActivity.class, intent).setup().get();
        PortalStub.await(() -> sections(home) != null && text(home, R.id.blogHeadNameTV).length() > 0);
        return home;
    }

    /** Taps the first category (城市漫步) on the blogger's home. */
    private static BlogMineDocListActivity openCategory() {
        BlogMineActivity home = openHome();
        // Position 5 is the first category row: the posts heading, three posts and the categories
        // heading come before it, as POSTS_AND_CATEGORIES shows.
        sections(home).getView(5, null, null).findViewById(R.id.blogCategoryLL).performClick();
        BlogMineDocListActivity docs = follow(home, BlogMineDocListActivity.class);
        ListView list = docs.findViewById(R.id.blogDocListView);
        PortalStub.await(() -> list.getCount() > 0 && text(docs, R.id.blogHeadNameTV).length() > 0);
        return docs;
    }

    private static BlogProfileActivity openProfile(Activity withHeader) {
        withHeader.findViewById(R.id.blogHeadProfileLL).performClick();
        return follow(withHeader, BlogProfileActivity.class);
    }

    private static void clickSendMessage(BlogProfileActivity profile) {
        ArrayList<View> found = new ArrayList<>();
        profile.getWindow().getDecorView().findViewsWithText(found, "发送悄悄话", View.FIND_VIEWS_WITH_TEXT);
        // Views are matched by their text, not their id, and only the first match is clicked.
        found.get(0).performClick();
    }

    private static Fragment dialog(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * The fifth entry shows a category and its subcategory on one row, so their two names and
     * counts run together before a single '|'.
     */
    private static final String POSTS_AND_CATEGORIES = "博文|写在三月|惠山古镇半日游|一碗小馄饨|文章分类|城市漫步(3)美食日记(2)|随笔(2)|";

    /** The rows of the blogger's home as text, each ended by '|'. */
    private static String shown(ListAdapter sections) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < sections.getCount(); i++) {
            View row = sections.getView(i, null, null);
            // Plain TextView rows are section headings. Other rows are told apart by the ids they
            // contain, and any row with neither id is read as a comment.
            if (row instanceof TextView) {
                shown.append(text(row));
            } else if (row.findViewById(R.id.blogDocTitleTV) != null) {
                shown.append(text(row, R.id.blogDocTitleTV));
            } else if (row.findViewById(R.id.blogCategoryNameTV) != null) {
                shown.append(text(row, R.id.blogCategoryNameTV)).append(text(row, R.id.blogCategoryCountTV));
                // The subcategory is appended only when its layout is visible.
                if (row.findViewById(R.id.blogCategorySLL).getVisibility() == View.VISIBLE) {
                    shown.append(text(row, R.id.blogCategorySNameTV)).append(text(row, R.id.blogCategorySCountTV));
                }
            } else {
                shown.append(text(row, R.id.commentNameTV)).append(':').append(text(row, R.id.commentContentTV));
            }
            shown.append('|');
        }
        return shown.toString();
    }

    @Test
    public void homeListsPostsCategoriesAndLatestCommentsAndLeadsOn() {
        PortalStub.login("lihua");
        BlogMineActivity home = openHome();
        assertEquals("xiaoming", text(home, R.id.blogHeadNameTV));
        ListAdapter sections = sections(home);
        // The latest comments follow the posts and categories; the same comment appearing twice is
        // part of the expected text.
        assertEquals(POSTS_AND_CATEGORIES + "最新评论|wangfang:写得真好|xiaoming:同去过，很美|wangfang:写得真好|",
                shown(sections));

        // Row 1 is the first post, and clicking it opens that post by its id.
        sections.getView(1, null, null).performClick();
        assertEquals("407", follow(home, BlogPostDetailActivity.class).getIntent().getStringExtra("WXC_Blog_detail_postid"));
        // A click on the subcategory part of row 5 starts the category list with the category id
        // extra.
        sections.getView(5, null, null).findViewById(R.id.blogCategorySLL).performClick();
        Intent category = assertStarted(home, BlogMineDocListActivity.class);
        assertEquals("32", category.getStringExtra("WXC_Blog_doc_catid"));

        home.findViewById(R.id.blogHeadQQLL).performClick();
        assertTrue(dialog(home) instanceof MessageReplyDialogFragment);
    }

    @Test
    public void postsAndCategoriesShowWhenTheLatestCommentsFail() {
        ProxySelector portal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // only the latest comments meet a closed port
            @Override
            public List<Proxy> select(URI uri) {
                // The match is on the URI text, so only the latest-replies action is rerouted; all
                // other requests from the home still use the saved selector.
                return uri.toString().contains("act=latestreplies")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : portal.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertEquals(POSTS_AND_CATEGORIES, shown(sections(openHome())));
        } finally {
            // The saved selector is restored in finally so the reroute cannot reach later tests
            // running in the same JVM.
            ProxySelector.setDefault(portal);
        }
    }

    @Test
    public void categoryListsItsPostsWithReadsAndComments() {
        PortalStub.login("lihua");
        BlogMineDocListActivity docs = openCategory();
        assertEquals("xiaoming", text(docs, R.id.blogHeadNameTV));
        ListView list = docs.findViewById(R.id.blogDocListView);
        // The category's list holds three posts, matching the count shown next to it on the home.
        assertEquals(3, list.getCount());
        // Building row 1 through the adapter does not depend on the list having laid out its
        // children.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("清名桥的夜", text(row, R.id.blogDocTitleTV));
        assertEquals("阅读(274)", text(row, R.id.blogDocReadTV));
        assertEquals("评论(1)", text(row, R.id.blogDocCommentTV));
        row.performClick();
        assertEquals("404", follow(docs, BlogPostDetailActivity.class).getIntent().getStringExtra("WXC_Blog_detail_postid"));

        docs.findViewById(R.id.blogHeadQQLL).performClick();
        assertTrue(dialog(docs) instanceof MessageReplyDialogFragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void profileSendsAMessageTheBloggerThenHasUnread() {
        PortalStub.login("lihua");
        // The profile is reached from the category list's header here, and from the home's header
        // in the last test.
        BlogProfileActivity profile = openProfile(openCategory());
        assertEquals("xiaoming", text(profile, R.id.blogProfileNameTV));
        ImageView avatar = profile.findViewById(R.id.blogProfileAvatarIV);
        awaitIdling(() -> avatar.getDrawable() instanceof BitmapDrawable);
        clickSendMessage(profile);
        View form = dialog(profile).getView();
        type(form, R.id.forumSendTitleTV, "运河夜游");
        type(form, R.id.forumSendContentTV, "周六一起去吗？");
        form.findViewById(R.id.forumSendPostTV).performClick();
        awaitToast("发送悄悄话成功");

        // Logging in as the recipient and fetching unread messages through ProfileModel checks
        // that the message reached the server, not only that the toast appeared. answer returns
        // the handler's Message, whose obj is the list of MessageItem.
        PortalStub.login("xiaoming");
        Message[] box = new Message[1];
        ProfileModel.fetchMessages(profile, into(box), 0, "unread");
        ArrayList<String> unread = new ArrayList<>();
        for (MessageItem item : (ArrayList<MessageItem>) answer(box).obj) {
            unread.add(item.title);
        }
        // contains is used rather than equality, since the unread list may hold other messages.
        assertTrue(unread.contains("运河夜游"));
    }

    @Test
    public void messagesNeedALoginAndAnotherAddressee() {
        BlogMineActivity home = openHome();
        // Logged out, both the header button and the profile's send button start the login screen.
        home.findViewById(R.id.blogHeadQQLL).performClick();
        assertStarted(home, LoginActivity.class);
        BlogProfileActivity profile = openProfile(home);
        clickSendMessage(profile);
        assertStarted(profile, LoginActivity.class);

        // Logged in as the blogger, the same profile refuses a message to oneself with a toast and
        // adds no dialog.
        PortalStub.login("xiaoming");
        clickSendMessage(profile);
        assertEquals("不能给自己发送悄悄话", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(profile));
    }
}
