/*
 * Builds a blog owner's page: a header with the owner's details and a single list made of labelled
 * sections for recent posts, article categories and latest comments. The owner id and blog id come
 * from the launching intent. The three section fetches run one after another, each started from
 * the previous one's handler whether or not it succeeded. This keeps the sections in that order,
 * and the combined adapter is attached only once, after the last fetch. The message button in the
 * header opens a reply dialog, or the login page when nobody is signed in.
 */
package com.solvobex.solvobex.ui.blog;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BlogMineCategoryItem;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BlogModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.blog.mine.BlogCommentAdapter;
import com.solvobex.solvobex.ui.blog.mine.BlogDocAdapter;
import com.solvobex.solvobex.ui.blog.mine.BlogMineCategoryAdapter;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;
import com.solvobex.solvobex.widget.BlogHeaderView;

import java.util.ArrayList;

public class BlogMineActivity extends TitlebarFragmentActivity {
	/**
	 * Combined adapter that holds one titled section per fetch that returned data.
	 */
	private SeparatedListAdapter mAdapter;
	private UserItem mUser;
	private String mUserId, mBlogId;
	private ListView mListView;
	private BlogHeaderView mHeaderView;

	@Override
	protected String centerTitle() {
		return getResources().getString(R.string.blog_main_title);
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
		Intent intent = getIntent();
		mUserId = intent.getStringExtra(Constants.BLOG_DETAIL_POST_USERID);
		// The value stored under the post-id key is used here as the blog id, which only the
		// comments fetch needs.
		mBlogId = intent.getStringExtra(Constants.BLOG_DETAIL_POST_ID);
		mListView = (ListView) getInflateView(R.layout.activity_blog_mine);
		mAdapter = new SeparatedListAdapter(this);
		mHeaderView = new BlogHeaderView(this, null);
		// The header is added before any adapter is set on the list.
		mListView.addHeaderView(mHeaderView);
		fetchUserInfo();
		fetchRecentDocs();
		return mListView;
	}

	/**
	 * mUser is not null here, because the listener that calls this method is set only after
	 * fetchUserInfo stored a user.
	 */
	private void showDialog() {
		UserItem item = WXCityApplication.getInstance().currentUser();
		if (null == item) {
			Toast.makeText(BlogMineActivity.this, "当前用户未登录，请先登录",
					Toast.LENGTH_SHORT).show();
			launchLoginActivity();
		} else {
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			MessageReplyDialogFragment newFragment = new MessageReplyDialogFragment();
			// The reply is addressed to the blog owner by id and name, not to the signed-in user.
			newFragment.setToUserInfo(mUserId, mUser.name);
			newFragment.show(fragmentManager, "dialog");
		}
	}

	/**
	 * Runs alongside the section chain; on failure the header keeps its empty state and gets no
	 * message listener.
	 */
	private void fetchUserInfo() {
		BlogModel.fetchBlogOwnerInfo(BlogMineActivity.this, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					mUser = (UserItem) msg.obj;
					mHeaderView.setUserId(mUserId);
					mHeaderView.setInfo(mUser.avatarUrl, mUser.totalView,
							mUser.name, mUser.brief);
					mHeaderView.setOnMessageClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BlogMineActivity.this.showDialog();
						}
					});
				}
			};
		}, mUserId);
	}

	@SuppressWarnings("unchecked")
	private void fetchRecentDocs() {
		// The loading state covers the whole chain and is cleared at the end of fetchComments.
		showLoading();
		BlogModel.fetchBlogDocs(BlogMineActivity.this, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					// A section is added only for a non-empty list, so a request that fails or
					// returns nothing leaves that section out of the page.
					ArrayList<BlogPostItem> items = (ArrayList<BlogPostItem>) msg.obj;
					if (items != null && !items.isEmpty()) {
						BlogDocAdapter adapter = new BlogDocAdapter(
								BlogMineActivity.this);
						adapter.setItems(items);
						mAdapter.addSection("博文", adapter);
					}
				}
				fetchCategory(); // 博文取不到也接着取分类和评论
			};
		}, mUserId, "3", "");
	}

	@SuppressWarnings("unchecked")
	private void fetchCategory() {
		BlogModel.fetchBlogCategories(BlogMineActivity.this, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					ArrayList<BlogMineCategoryItem> items = (ArrayList<BlogMineCategoryItem>) msg.obj;
					if (items != null && !items.isEmpty()) {
						BlogMineCategoryAdapter adapter = new BlogMineCategoryAdapter(
								BlogMineActivity.this, items);
						adapter.setUserId(mUserId);
						mAdapter.addSection("文章分类", adapter);
					}

				}
				fetchComments(); // 分类取不到也接着取评论
			};
		}, mUserId);
	}

	@SuppressWarnings("unchecked")
	private void fetchComments() {
		// This is the only fetch of the three that uses the blog id instead of the owner id.
		BlogModel.fetchBlogComments(BlogMineActivity.this, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					ArrayList<CommentItem> items = (ArrayList<CommentItem>) msg.obj;
					if (items != null && !items.isEmpty()) {
						BlogCommentAdapter adapter = new BlogCommentAdapter(
								BlogMineActivity.this, items);
						mAdapter.addSection("最新评论", adapter);
					}
				}
				// Attaching the adapter here, after all three steps, means the list is built once
				// with every section already present.
				mListView.setAdapter(mAdapter);
				hideLoading();
			};
		}, mBlogId);
	}

	private void launchLoginActivity() {
		Intent intent = new Intent(BlogMineActivity.this, LoginActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_LOGIN) {
			Toast.makeText(BlogMineActivity.this, "登录成功!", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
