/*
 * Shows the comments on one blog post and lets a signed-in user add one. It reads the post's id,
 * dateline and title details from the launching intent, then loads the comments through
 * BlogModel.fetchBlogDetail. Sending goes through CommentModel.sendBlogComment, and after a
 * successful send the list is fetched again. A rightward fling anywhere on the screen closes the
 * page. The back button and the title bar's back action both return the number of rows held by the
 * comment adapter to the caller.
 */
package com.solvobex.solvobex.ui.blog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BlogPostDetailItem;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BlogModel;
import com.solvobex.solvobex.model.CommentModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.ui.news.NewsCommentAdapter;
import com.solvobex.solvobex.widget.CommentSendView;
import com.solvobex.solvobex.widget.PostDetailTitleView;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogCommentActivity extends TitlebarDetailActivity {
    /**
     * Extra key under which finishWithResult puts the comment count in the result intent.
     */
    public static final String BLOG_COMMENT_COUNT = "blogCommentCount";
    public static final int REQUEST_BLOG_COMMENT_COUNT = 0x111;
    private ListView mCommentLV;
    private TextView mNoDataTV, mHeaderTV;
    private CommentSendView mCommentSV;
    private GestureDetector mDetector;
    private NewsCommentAdapter mAdapter;
    private String mPostId;
    private String mDateline;
    private String mBlogId;
    /**
     * Becomes true once the header has been put on the list, so later reloads never add it a
     * second time.
     */
    private boolean hasHeaderView = false;

    @Override
    protected boolean hasBackOption() {
        return true;
    }

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.blog_detail_title);
    }

    @Override
    protected boolean hasShareOption() {
        return false;
    }

    @Override
    protected View onCreateView() {
        // The id and dateline are kept in fields because both the fetch and the send requests need
        // them; the title, source, date and read count are only shown in the title view.
        Intent intent = getIntent();
        mPostId = intent.getStringExtra(Constants.BLOG_DETAIL_POST_ID);
        mBlogId = intent.getStringExtra(Constants.BLOG_DETAIL_BLOG_ID);
        mDateline = intent
                .getStringExtra(Constants.BLOG_DETAIL_POST_DATELINE);
        String title = intent.getStringExtra(Constants.BLOG_DETAIL_POST_TITLE);
        String source = intent.getStringExtra(Constants.BLOG_DETAIL_POST_SOURCE);
        String date = intent.getStringExtra(Constants.BLOG_DETAIL_POST_DATE);
        String readCount = intent.getStringExtra(Constants.BLOG_DETAIL_POST_READ_COUNT);
        // The detector is fed from dispatchTouchEvent, so the swipe is seen even when the list
        // handles the touch.
        mDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        // A fling closes the page only when it moves right by more than the
                        // horizontal threshold, is fast enough, and drifts vertically less than
                        // the vertical threshold; a leftward or steep fling does nothing.
                        if (e2.getX() - e1.getX() > Constants.FLING_HORIZONTAL_DISTANCE
                                && Math.abs(velocityX) > Constants.FLING_VELOCITY_MIN) {
                            if (Math.abs(e2.getY() - e1.getY()) < Constants.FLING_VERTICAL_DISTANCE) {
                                finish();
                            }
                        }
                        // Returning false never consumes the gesture, so normal touch handling
                        // still runs.
                        return false;
                    }
                });

        mAdapter = new NewsCommentAdapter(this);
        View view = getInflateView(R.layout.activity_blog_comment);

        PostDetailTitleView pdtv = (PostDetailTitleView) view
                .findViewById(R.id.commentTitleView);
        mCommentLV = (ListView) view.findViewById(R.id.commentLV);
        mNoDataTV = (TextView) view.findViewById(R.id.commentNoDataTV);
        mCommentSV = (CommentSendView) view.findViewById(R.id.commentSV);
        mCommentSV.triggerCommentModel();
        mHeaderTV = (TextView) getInflateView(R.layout.view_comment_header);

        pdtv.setDetailInfo(title, source, date, readCount);
        prepareListener();
        // The loading state shown here is cleared by hideLoading at the end of the fetch handler,
        // whether or not the fetch succeeds.
        showLoading();
        fetchComments(true);
        return view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the detector before normal dispatch, and its return value is
        // ignored.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void prepareListener() {
        mCommentSV.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    /**
     * Without a signed-in user this only opens the login page, and the user has to tap send again
     * after logging in. With a user, an empty comment is rejected before any request is made.
     */
    private void sendComment() {
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (null == item) {
            Toast.makeText(BlogCommentActivity.this, "当前用户未登录，请先登录",
                    Toast.LENGTH_SHORT).show();
            launchLoginActivity();
        } else {
            String comment = mCommentSV.getComment();
            if (TextUtils.isEmpty(comment)) {
                Toast.makeText(BlogCommentActivity.this, "评论不能为空",
                        Toast.LENGTH_SHORT).show();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                // The request always sends an empty title; the post is identified by the post id
                // passed in as subjectID together with its dateline.
                params.put("title", "");
                params.put("content", comment);
                params.put("subjectID", mPostId);
                params.put("dateline", mDateline);
                params.put("userid", item.userid);
                params.put("token", item.token);
                CommentModel.sendBlogComment(BlogCommentActivity.this,
                        new Handler() {
                            public void handleMessage(Message msg) {
                                // Only a success result is handled; any other arg1 leaves the
                                // typed comment and the screen as they were.
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    mCommentSV.clearEditFocus();
                                    mCommentSV.triggerCommentModel();
                                    hideIME();
                                    Toast.makeText(BlogCommentActivity.this,
                                            "评论成功", Toast.LENGTH_SHORT).show();
                                    showLoading(false);
                                    // The reload runs 500 ms later on the main thread, and the
                                    // isFinishing check skips it if the page closed during that
                                    // delay.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) { // 延时内离开了就不再取
                                                fetchComments(false);
                                            }
                                        }
                                    }, 500);
                                }
                            };
                        }, params);
            }
        }

    }

    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentSV.getWindowToken(), 0);
    }

    /**
     * isCreate is true only for the first load from onCreateView; reloads after a send pass false.
     * On success the comments come from the post detail's comments list; an empty list, a null
     * list or a failed request shows the no-data text.
     */
    private void fetchComments(final boolean isCreate) {
        BlogModel.fetchBlogDetail(BlogCommentActivity.this, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    BlogPostDetailItem item = (BlogPostDetailItem) msg.obj;
                    final ArrayList<CommentItem> items = item.comments;
                    if (items == null || items.isEmpty()) {
                        mNoDataTV.setVisibility(View.VISIBLE);
                    } else {
                        mNoDataTV.setVisibility(View.GONE);

                        // The header shows the comment count through the comment_hot_format
                        // string; with 3 comments the count filled in is 3.
                        mHeaderTV.setText(String.format(
                                BlogCommentActivity.this.getResources()
                                        .getString(R.string.comment_hot_format),
                                items.size()));

                        mAdapter.setItems(items);
                        // The header is added before setAdapter, and only on the first load that
                        // has comments; if the first load was empty, the first later load with
                        // comments adds it. After that only the adapter data is replaced and
                        // refreshed.
                        if (isCreate || !hasHeaderView) {
                            hasHeaderView = true;
                            mCommentLV.addHeaderView(mHeaderTV);
                            mCommentLV.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    mNoDataTV.setVisibility(View.VISIBLE);
                }
                hideLoading();
            };
        }, mPostId, mDateline);

    }

    @Override
    protected View.OnClickListener leftClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // While the comment box has focus, the first back press only clears that focus; the next
        // press leaves the page with the result.
        if (mCommentSV.editHasFocus()) {
            mCommentSV.clearEditFocus();
        } else {
            finishWithResult();
            super.onBackPressed();
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The count is the adapter's getCount, which is 0 if the adapter was never created.
        intent.putExtra(BLOG_COMMENT_COUNT, mAdapter == null ? 0: mAdapter
                .getCount());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(BlogCommentActivity.this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the user is only told so; the comment is not sent
        // automatically.
        if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_LOGIN) {
            Toast.makeText(BlogCommentActivity.this, "登录成功!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
