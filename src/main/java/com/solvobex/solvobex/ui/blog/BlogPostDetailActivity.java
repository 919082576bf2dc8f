/*
 * Shows one blog post, taking its post id and date from the launching intent. fetchBlogPostDetail
 * loads the post into mItem. On success, fillDetailView starts the owner-info request, fills the
 * title bar, shows the content in the WebView and wires the comment bar. Listeners that read mItem
 * are only attached after that first fetch succeeds, and the share menu returns early while mItem
 * is still null. Commenting, bookmarking and messaging the author first check for a logged-in user
 * and open the login screen if there is none. A left-to-right fling anywhere on the screen closes
 * the activity.
 */
package com.solvobex.solvobex.ui.blog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BlogPostDetailItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BlogModel;
import com.solvobex.solvobex.model.BookmarkModel;
import com.solvobex.solvobex.model.CommentModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;
import com.solvobex.solvobex.utils.WebAppInterface;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.utils.cssstyle.StyledContentHTML;
import com.solvobex.solvobex.widget.BlogHeaderView;
import com.solvobex.solvobex.widget.CommentSendView;
import com.solvobex.solvobex.widget.ForumDetailTitleView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlogPostDetailActivity extends TitlebarFragmentActivity {
    /**
     * Stays null until the detail request succeeds; if it fails, mItem stays null and none of the
     * listeners that dereference it are ever attached.
     */
    private BlogPostDetailItem mItem;
    private String mPostId;
    /**
     * Sent with the detail request, as the "dateline" parameter of a new comment, and as the
     * dateline extra for the comment screen.
     */
    private String mPostDate;

    private BlogHeaderView mHeaderView;
    private ForumDetailTitleView mTitleView;
    private WebView mDetailWV;
    private CommentSendView mCommentSV;

    private GestureDetector mDetector;

    /**
     * Matches whitespace followed by a style attribute with a double-quoted value, so in <p
     * style="color:red">x</p> the part ' style="color:red"' is matched and removing it leaves
     * <p>x</p>.
     */
    private static final String regEx_style = "\\s+(?:style)\\s*=\\s*\"[^\"]*\"";

    @Override
    protected boolean hasBackOption() {
        return true;
    }

    @Override
    protected boolean hasShareOption() {
        return true;
    }

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.blog_detail_title);
    }

    @Override
    protected View onCreateView() {
        Intent intent = getIntent();
        this.mPostId = intent.getStringExtra(Constants.BLOG_DETAIL_POST_ID);
        this.mPostDate = intent.getStringExtra(Constants.BLOG_DETAIL_POST_DATE);

        View view = getInflateView(R.layout.activity_blog_post_detail);
        TextView zwTV = (TextView) view.findViewById(R.id.blogDetailZWTV);
        // Scaled through WindowUtils so this label follows the same size rule as the WebView's
        // default font below.
        zwTV.setTextSize(WindowUtils.getScalePX(this, 14f));
        this.mHeaderView = (BlogHeaderView) view.findViewById(R.id.blogDetailHeaderView);
        this.mTitleView = (ForumDetailTitleView) view.findViewById(R.id.blogDetailTitleView);
        this.mDetailWV = (WebView) view.findViewById(R.id.blogDetailWebView);
        this.mCommentSV = (CommentSendView) view.findViewById(R.id.blogDetailCSV);

        // JavaScript must be on for the page to call the WebAppInterface bridge registered under
        // the name "AndroidWXC".
        this.mDetailWV.getSettings().setJavaScriptEnabled(true);
        this.mDetailWV.getSettings().setDefaultFontSize((int) WindowUtils.getScalePX(this, 16f));

        this.mDetailWV.addJavascriptInterface(new WebAppInterface(this), "AndroidWXC");
        this.mDetailWV.setFocusable(false);

        this.mDetailWV.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Loading is hidden once progress passes 80 instead of waiting for 100, and this
                // can run several times per page; fetchBlogUserInfo also hides it, so whichever
                // finishes first clears the indicator.
                if (newProgress > 80) {
                    postRunnable(new Runnable() {
                        public void run() {
                            hideLoading();
                        }
                    });
                }
            }
        });

        this.mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e2.getX() - e1.getX() is positive only when the finger moves left to right, so
                // only a rightward swipe that also meets the speed and vertical-drift limits below
                // closes the screen.
                if ((e2.getX() - e1.getX()) > Constants.FLING_HORIZONTAL_DISTANCE) { // 当左右滑动距离差大于250时
                    // 判断滑动速度>200
                    if (Math.abs(velocityX) > Constants.FLING_VELOCITY_MIN) {
                        // 判断上下滑动距离差小于100，为了保证上下滑动不灵敏或者上下滑动不触发左右滑动事件
                        if (Math.abs(e2.getY() - e1.getY()) < Constants.FLING_VERTICAL_DISTANCE) {
                            BlogPostDetailActivity.this.finish();
                        }
                    }
                }
                // Returning false leaves the gesture unconsumed, so scrolling and flinging still
                // reach the views.
                return false;
            }
        });

        fetchBlogPostDetail();
        return view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is fed to the detector before normal dispatch, so the swipe is seen even
        // over the WebView; its result is ignored so child views still get each event.
        this.mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // While the comment box has focus, the first back press only drops that focus, and a
        // second press leaves the screen.
        if (this.mCommentSV.editHasFocus()) {
            this.mCommentSV.clearEditFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mDetailWV.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mDetailWV.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView loads a blank page before it is destroyed, so the post content is replaced
        // first.
        this.mDetailWV.loadUrl("about:blank");
        this.mDetailWV.destroy();
    }

    private void fetchBlogPostDetail() {
        showLoading();

        BlogModel.fetchBlogDetail(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created on the main thread, so this runs on the UI thread; arg1
                // carries the request status and obj the parsed item.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mItem = (BlogPostDetailItem) msg.obj;
                    fillDetailView();
                } else {
                    hideLoading();
                }
            }
        }, mPostId, mPostDate);
    }

    private void fetchBlogUserInfo() {
        // Needs mItem to be set, which holds because it is only called from fillDetailView.
        BlogModel.fetchBlogOwnerInfo(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    UserItem item = (UserItem) msg.obj;
                    mHeaderView.setUserId(mItem.userid);
                    mHeaderView.setInfo(item.avatarUrl, item.totalView, item.name, item.brief);
                    mHeaderView.setOnMessageClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showDialog(mItem.userid, mItem.author);
                        }
                    });
                }
                // Runs on success and failure alike, so the loading indicator never stays up
                // because of this request.
                hideLoading();
            }
        }, mItem.userid);
    }

    private void fillDetailView() {
        // Started first so the owner request runs while the rest of the view is filled.
        fetchBlogUserInfo();

        this.mTitleView.setDetailInfo(this.mItem.title, this.mItem.author,
                this.mItem.datetime, this.mItem.replyCount, this.mItem.count);

        mHeaderView.setOnNameClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlogPostDetailActivity.this,
                        BlogMineActivity.class);
                intent.putExtra(Constants.BLOG_DETAIL_POST_USERID, mItem.userid);
                intent.putExtra(Constants.BLOG_DETAIL_POST_ID, mItem.blogid);
                startActivity(intent);
            }
        });

        // strip inline style attributes so the app's own stylesheet applies
        Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        Matcher m_style = p_style.matcher(this.mItem.content);

        // When find() reports no match the original content is kept; replaceAll resets the matcher
        // first, so the earlier find() does not cause the first match to be skipped.
        String replacedContent = this.mItem.content;
        if (m_style.find()) {
            replacedContent = m_style.replaceAll("");
        }

        // The cleaned body is wrapped by StyledContentHTML into the page that is actually
        // displayed.
        String content = StyledContentHTML.html(this, replacedContent);

        this.mDetailWV.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        this.mCommentSV.setCommentCount(this.mItem.replyCount);
        this.mCommentSV.setSendListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // Tapping the bar opens the comment list for a result; onActivityResult uses the count it
        // returns to refresh the bar.
        this.mCommentSV.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlogPostDetailActivity.this, BlogCommentActivity.class);
                intent.putExtra(Constants.BLOG_DETAIL_POST_ID, mItem.postid);
                intent.putExtra(Constants.BLOG_DETAIL_BLOG_ID, mItem.blogid);
                intent.putExtra(Constants.BLOG_DETAIL_POST_DATELINE, mPostDate);
                intent.putExtra(Constants.BLOG_DETAIL_POST_TITLE, mItem.title);
                intent.putExtra(Constants.BLOG_DETAIL_POST_SOURCE, mItem.author);
                intent.putExtra(Constants.BLOG_DETAIL_POST_DATE, mItem.datetime);
                intent.putExtra(Constants.BLOG_DETAIL_POST_READ_COUNT, mItem.count);
                BlogPostDetailActivity.this.startActivityForResult(intent, BlogCommentActivity.REQUEST_BLOG_COMMENT_COUNT);
            }
        });
    }

    /**
     * Requires a logged-in user and non-empty text; otherwise it shows a toast and sends nothing.
     */
    private void sendComment() {
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (item == null) {
            Toast.makeText(this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
            launchLoginActivity();
        } else {
            String comment = this.mCommentSV.getComment();
            if (TextUtils.isEmpty(comment)) {
                Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                HashMap<String, String> params = new HashMap<String, String>();
                // Blog comments are sent with an empty title, and subjectID is the post id.
                params.put("title", "");
                params.put("content", comment);
                params.put("subjectID", this.mItem.postid);
                params.put("dateline", this.mPostDate);
                params.put("userid", item.userid);
                params.put("token", item.token);

                CommentModel.sendBlogComment(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only on success is the box unfocused, the count raised by one and the
                        // keyboard hidden; on failure the typed text stays in the box.
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            mCommentSV.clearEditFocus();
                            mCommentSV.addCommentCount();
                            hideIME();
                            Toast.makeText(BlogPostDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        }
                        hideLoading();
                    }
                }, params);
            }
        }
    }

    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mCommentSV.getWindowToken(), 0);
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    /**
     * Opens the private-message dialog to the post's author, or the login screen if no user is
     * logged in.
     */
    private void showDialog(String userid, String username) {
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (item == null) {
            Toast.makeText(this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
            launchLoginActivity();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            MessageReplyDialogFragment newFragment = new MessageReplyDialogFragment();
            newFragment.setToUserInfo(userid, username);
            newFragment.show(fragmentManager, "dialog");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_LOGIN) {
                Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
            } else if (requestCode == BlogCommentActivity.REQUEST_BLOG_COMMENT_COUNT) {
                int count = data.getIntExtra(BlogCommentActivity.BLOG_COMMENT_COUNT, 0);
                // A returned count of 0, or a missing extra (default 0), keeps the count already
                // shown; for example, 5 returned sets the bar to "5".
                if (count > 0) {
                    this.mCommentSV.setCommentCount(String.valueOf(count));
                }
            }
        }
    }

    private void startShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Only the post URL is shared, as plain text through the system chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, mItem.url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "分享到"));
    }

    @Override
    protected OnClickListener rightClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share/bookmark menu does nothing until the post has loaded.
                if (mItem == null) {
                    return; // 博文还没取到
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BlogPostDetailActivity.this);
                builder.setTitle(null)
                        .setItems(new String[] { "分享", "添加到书签" }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the "分享" item; any other index is the bookmark item.
                                if (which == 0) {
                                    startShare();
                                } else {
                                    addBookmark();
                                }
                            }
                        });
                builder.create().show();
            }
        };
    }

    /**
     * Unlike sendComment, a missing login opens the login screen here without a toast.
     */
    private void addBookmark() {
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (item == null) {
            launchLoginActivity();
        } else {
            showLoading();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", mItem.title);
            params.put("url", mItem.url);
            params.put("userid", item.userid);
            params.put("token", item.token);
            BookmarkModel.addBookmark(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        Toast.makeText(BlogPostDetailActivity.this, "加入书签成功", Toast.LENGTH_SHORT).show();
                    }

                    hideLoading();
                }
            }, params);
        }
    }
}
