/*
 * Comment list for one news post, opened with the post id, channel, title, source, date and
 * comment count from the intent. Comments load in pages through NewsModel.fetchNewsComments. The
 * first page replaces the list and sets up the header and footer. Later pages are requested when
 * scrolling stops at the end, using the last comment's postid as the cursor. Sending goes through
 * CommentModel.sendComment and, on success, reloads the first page after a short delay.
 * mCommentCount is kept in step with the loaded data and returned to the caller as the
 * CommentCount extra.
 */
package com.solvobex.solvobex.ui.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.CommentModel;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.widget.CommentSendView;
import com.solvobex.solvobex.widget.PostDetailTitleView;
import com.solvobex.solvobex.widget.PostFooterView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsCommentActivity extends TitlebarDetailActivity {

	/**
	 * mCommentCount stays a string as received; it may be empty or non-numeric, and fetchComments
	 * handles both cases.
	 */
	private String mPostId, mPostBaseCode, mChannel, mCommentCount;
	private ListView mCommentLV;
	private TextView mHeaderView, mNoDataTV;
	private PostFooterView mFooterView;
	private NewsCommentAdapter mAdapter;
	private CommentSendView mCommentSV;
	private GestureDetector mDetector;
	/**
	 * mIsSendComment marks the next first-page load as the reload after a post, so the count can
	 * go up by one. mIsLoadingMore blocks a second page request while one is in flight.
	 */
	private boolean mIsSendComment = false;
	private boolean mIsLoadingMore = false;

	@Override
	protected String centerTitle() {
		return "文学城新闻";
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
		mPostId = intent.getStringExtra(Constants.NEWS_DETAIL_POST_ID);
		mPostBaseCode = intent
				.getStringExtra(Constants.NEWS_DETAIL_POST_BASECODE);
		mChannel = intent.getStringExtra(Constants.NEWS_DETAIL_POST_CHANNEL);
		String title = intent.getStringExtra(Constants.NEWS_DETAIL_POST_TITLE);
		String source = intent.getStringExtra(Constants.NEWS_DETAIL_POST_SOURCE);
		String date = intent.getStringExtra(Constants.NEWS_DETAIL_POST_DATE);
		mCommentCount = intent.getStringExtra(Constants.NEWS_DETAIL_POST_COMMENT_COUNT);
		// A quick rightward swipe that is long enough and mostly horizontal closes the screen;
		// returning false leaves the touch unconsumed.
		mDetector = new GestureDetector(this, new SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				if (e2.getX() - e1.getX() > Constants.FLING_HORIZONTAL_DISTANCE && Math.abs(velocityX) > Constants.FLING_VELOCITY_MIN
						&& Constants.FLING_VERTICAL_DISTANCE > Math.abs(e2.getY() - e1.getY())) {
					finish();
				}
				return false;
			}

		});
		mFooterView = new PostFooterView(this);
		mAdapter = new NewsCommentAdapter(this);
		mHeaderView = (TextView) getInflateView(R.layout.view_comment_header);
		// The header shows the incoming count only when one was passed; otherwise it is filled in
		// after the first load.
		if (!TextUtils.isEmpty(mCommentCount)) {
			mHeaderView.setText(String
					.format(getString(R.string.comment_hot_format), mCommentCount));
		}
		View view = getInflateView(R.layout.activity_news_comment);
		PostDetailTitleView pdtv = (PostDetailTitleView) view.findViewById(R.id.commentTitleView);
		mCommentLV = (ListView) view.findViewById(R.id.commentLV);
		mNoDataTV = (TextView) view.findViewById(R.id.commentNoDataTV);
		mCommentSV = (CommentSendView) view.findViewById(R.id.commentSV);
		mCommentSV.triggerCommentModel();

		pdtv.setDetailInfo(title, source, date, null);
		prepareListener();

		showLoading();
		fetchComments(mPostId, null, true);
		return view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so the swipe works over
		// the list while its children still get the event.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void prepareListener() {
		mCommentLV.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// ListView's count includes the header and footer, so this matches when the list
				// rests with its footer as the last visible row.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& mFooterView.hasMore() && !mIsLoadingMore) {
					// 加载更多，上一页回来前不再请求
					mIsLoadingMore = true;
					// The adapter holds only comments, so its last item is the last loaded
					// comment, and that comment's postid is the paging cursor.
					CommentItem lastItem = (CommentItem) mAdapter.getItem(mAdapter.getCount() - 1);
					fetchComments(mPostId, lastItem.postid, false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		mCommentSV.setSendListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送评论
				sendComment();
			}

		});
	}

	private void sendComment() {
		UserItem item = WXCityApplication.getInstance().currentUser();
		// A signed-out user is sent to login; nothing is resent automatically on return.
		if (item == null) {
			// 跳转到登录界面
			Toast.makeText(this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
			launchLoginActivity();
		} else {
			String comment = mCommentSV.getComment();
			if (TextUtils.isEmpty(comment)) {
				Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("content", comment);
				params.put("postid", mPostId);
				params.put("userid", item.userid);
				params.put("username", item.name);
				// A fixed category value and the channel as subid go with the post id and the
				// sender's credentials.
				params.put("cat", "int");
				params.put("token", item.token);
				params.put("subid", mChannel);
				CommentModel.sendComment(this, new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.arg1 == MobileWebApi.SUCCESS) {
							mCommentSV.clearEditFocus();
							mCommentSV.triggerCommentModel();
							// On success the input is reset and paging is re-enabled, because the
							// list will be rebuilt from the first page.
							mFooterView.resetHasMore();
							hideIME();
							showLoading(false);
							// The reload runs 300 ms later, and mIsSendComment is set only when it
							// actually runs, so the count bump applies to that reload.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) { // 延时内离开了就不再取
										mIsSendComment = true;
										fetchComments(mPostId, null, true);
									}
								}
							}, 300);
							Toast.makeText(NewsCommentActivity.this, "评论成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, params);
			}
		}
	}

	private void hideIME() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentSV.getWindowToken(), 0);
	}

	private void fetchComments(String postId, String lastId, final boolean isCreate) {
		NewsModel.fetchNewsComments(this, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					ArrayList<CommentItem> items = (ArrayList<CommentItem>) msg.obj;
					if (items != null && !items.isEmpty()) {
						if (isCreate) {
							mAdapter.setItems(items);
							// The header and footer are added only once, because this branch runs
							// again for every reload after a send.
							if (mCommentLV.getHeaderViewsCount() == 0) {
								mCommentLV.addHeaderView(mHeaderView);
							}
							if (mCommentLV.getFooterViewsCount() == 0) {
								mCommentLV.addFooterView(mFooterView);
							}
							mCommentLV.setAdapter(mAdapter);
							// A first page with fewer than 10 items is taken to be the whole list,
							// so the footer stops offering more.
							if (items.size() < 10) {
								mFooterView.finishLoad();
							}
						} else {
							mAdapter.addItems(items);
						}
						if (mNoDataTV.getVisibility() == View.VISIBLE) {
							mNoDataTV.setVisibility(View.GONE);
							mCommentLV.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetChanged();

						int size = items.size();
						if (!TextUtils.isEmpty(mCommentCount)) {
							try {
								int count = Integer.valueOf(mCommentCount);
								// Example: an incoming count of 5 with a page of 10 becomes 10. A
								// count of 120 with a page of 10 stays 120, or becomes 121 when
								// this load follows a send.
								if (count <= size) {
									mCommentCount = String.valueOf(size);
								} else if (mIsSendComment == true) {
									mCommentCount = String.valueOf(count + 1);
								}
								mHeaderView.setText(String.format(
										getString(R.string.comment_hot_format), mCommentCount));
							} catch (Exception e) {
								// A count that does not parse as an integer is replaced with 1.
								mCommentCount = "1";
								mHeaderView.setText(String.format(
										getString(R.string.comment_hot_format), mCommentCount));
							}

						} else {
							if (size > 0) {
								mCommentCount = String.valueOf(size);
							} else {
								mCommentCount = "1";
							}
							mHeaderView.setText(String.format(
									getString(R.string.comment_hot_format), mCommentCount));
						}
						// Cleared after any non-empty result, so only the load right after a send
						// adds one.
						mIsSendComment = false;

					} else {
						if (isCreate) {
							// 显示为暂无评论
							mNoDataTV.setVisibility(View.VISIBLE);
							mCommentLV.setVisibility(View.GONE);
						} else {
							// An empty later page means there is nothing more to page through.
							mFooterView.finishLoad();
						}

					}
				} else if (msg.obj instanceof Integer) {
					// This runs for a failed request whose msg.obj is an Integer and is handled
					// like an empty result; any other failure only resets the flags below.
					if (isCreate) {
						// 显示为暂无评论
						mNoDataTV.setVisibility(View.VISIBLE);
						mCommentLV.setVisibility(View.GONE);
					} else {
						mFooterView.finishLoad();
					}
				}
				// Cleared whatever the outcome, so the next scroll to the end can request again.
				mIsLoadingMore = false;
				hideLoading();
			}

		}, postId, mChannel, lastId);
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves the comment box; the next one returns the current count
		// to the caller.
		if (mCommentSV.editHasFocus()) {
			mCommentSV.clearEditFocus();
		} else {
			Intent intent = new Intent();
			intent.putExtra("CommentCount", mCommentCount);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected OnClickListener leftClickListener() {
		// The title-bar back button returns the count just like a back press, but without the
		// comment-box check.
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("CommentCount", mCommentCount);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		};
	}

	private void launchLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == Constants.REQUEST_CODE_LOGIN) {
			Toast.makeText(this, "登录成功!",Toast.LENGTH_SHORT).show();
		}
	}
}
