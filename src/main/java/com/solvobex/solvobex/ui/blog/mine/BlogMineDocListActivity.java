/*
 * Shows one user's blog posts in one category. The user id, category id and count are read from
 * the launching intent, then the view is set up as a ListView with a BlogDocAdapter under a
 * BlogHeaderView. Two BlogModel requests start right away: one fills the header with the owner's
 * info and wires its message button, and the other loads the posts into the adapter while the
 * loading indicator shows. The message button opens a MessageReplyDialogFragment addressed to the
 * owner, or sends a signed-out user to LoginActivity, whose successful return only shows a toast.
 */
package com.solvobex.solvobex.ui.blog.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BlogModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;
import com.solvobex.solvobex.widget.BlogHeaderView;

import java.util.ArrayList;

public class BlogMineDocListActivity extends TitlebarFragmentActivity {
    private String mUserId = null;
    private String mCatid = null;
    private String mCount = null;
    /**
     * Set only by a successful owner-info response and stays null until then.
     */
    private String mUserName = null;
    private ListView mListView = null;
    private BlogDocAdapter mAdapter = null;
    private BlogHeaderView mHeaderView = null;

    @Override
    protected String centerTitle() {
        return getString(R.string.blog_mine_category);
    }

    @Override
    protected boolean hasBackOption() {
        return true;
    }

    @Override
    protected boolean hasShareOption() {
        return false;
    }

    @Override
    protected View onCreateView() {
        // The extras are read first because both requests below use them; a missing extra arrives
        // as null.
        Intent intent = getIntent();
        mUserId = intent.getStringExtra(Constants.BLOG_DOC_USER_ID);
        mCatid = intent.getStringExtra(Constants.BLOG_DOC_CATID);
        mCount = intent.getStringExtra(Constants.BLOG_DOC_COUNT);

        View view = getInflateView(R.layout.activity_mine_blog_doclist);
        mListView = (ListView)view.findViewById(R.id.blogDocListView);
        mHeaderView = (BlogHeaderView) view.findViewById(R.id.blogDocListHeaderView);

        // The adapter starts empty and is filled only when the posts response succeeds.
        mAdapter = new BlogDocAdapter(this);
        mListView.setAdapter(mAdapter);

        // Neither request waits for the other, and each handler updates only its own views.
        fetchUserInfo();
        fetchBlogDocs();
        return view;
    }

    private void fetchUserInfo() {
        BlogModel.fetchBlogOwnerInfo(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On failure the header is left as inflated and no message click listener is
                // installed.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    UserItem item = (UserItem) msg.obj;
                    mUserName = item.name;
                    mHeaderView.setUserId(item.userid);
                    mHeaderView.setInfo(item.avatarUrl, item.totalView, item.name, item.brief);
                    mHeaderView.setOnMessageClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog();
                        }
                    });
                }
            }
        }, mUserId);
    }

    private void fetchBlogDocs() {
        // The indicator is shown before the request and hidden in the handler on any outcome, so a
        // failed load still clears it.
        showLoading();
        BlogModel.fetchBlogDocs(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // msg.obj must be an ArrayList<BlogPostItem> on success, or this cast fails at
                    // runtime.
                    ArrayList<BlogPostItem> items = (ArrayList<BlogPostItem>)msg.obj;
                    mAdapter.setItems(items);
                    // setItems alone does not redraw the list; notifyDataSetChanged makes the
                    // ListView rebind its rows.
                    mAdapter.notifyDataSetChanged();
                }
                hideLoading();
            }
        }, mUserId, mCount, mCatid);
    }

    private void showDialog() {
        // Login is checked at tap time, so signing in later makes the next tap open the dialog.
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (item == null) {
            Toast.makeText(this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
            // Started for a result so onActivityResult receives REQUEST_CODE_LOGIN when login
            // finishes.
            launchLoginActivity();
        } else {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.
            FragmentManager fragmentManager = getSupportFragmentManager();
            MessageReplyDialogFragment newFragment = new MessageReplyDialogFragment();
            // This is reachable only after the owner-info response succeeded, because that is
            // where the message listener is set, so mUserName holds the owner's name here.
            newFragment.setToUserInfo(mUserId, mUserName);
            newFragment.show(fragmentManager, "dialog");
        }
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; after a successful login only the toast appears, and the
        // user has to tap the message button again.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode) {
                case Constants.REQUEST_CODE_LOGIN: {
                    Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
