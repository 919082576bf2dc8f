/*
 * Shows one news post. The post id and channel come from the launching intent; the post's detail
 * is fetched and its HTML rendered in a WebView, with options to comment, share and bookmark. item
 * stays null until fetchNewsDetail's handler stores it. fillDetailView then wires the comment bar,
 * and the share menu checks item, so each path that reads item becomes reachable only after that.
 * Sending a comment and adding a bookmark both need a current user; without one, LoginActivity is
 * launched for a result. The comment screen returns a count through onActivityResult, which can
 * only raise the displayed count. A left-to-right horizontal fling anywhere on the screen closes
 * it.
 */
package com.solvobex.solvobex.ui.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.PostDetailItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BookmarkModel;
import com.solvobex.solvobex.model.CommentModel;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.utils.WebAppInterface;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.utils.cssstyle.StyledContentHTML;
import com.solvobex.solvobex.widget.CommentSendView;
import com.solvobex.solvobex.widget.PostDetailTitleView;
import com.solvobex.solvobex.widget.PostRelatedView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailActivity extends TitlebarDetailActivity {

    /**
     * Null until the detail request succeeds with a non-null object; rightClickListener checks it
     * before offering any actions.
     */
    private PostDetailItem item;
    private String postId;
    private String channel;
    private PostDetailTitleView titleView;
    private WebView detailWV;
    private PostRelatedView relatedView;
    private CommentSendView commentSV;
    private GestureDetector detector;

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.news_detail_title);
    }

    @Override
    protected boolean hasBackOption() {
        return true;
    }

    @Override
    protected boolean hasShareOption() {
        return true;
    }

    @Override
    protected View onCreateView() {
        postId = getIntent().getStringExtra(Constants.NEWS_DETAIL_POST_ID);
        channel = getIntent().getStringExtra(Constants.NEWS_DETAIL_POST_CHANNEL);
        // Without a post id the activity finishes and returns no view; the fields assigned in the
        // else branch stay null.
        if (postId == null) {
            finish();
        } else {
            detector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2,
                                               float velocityX, float velocityY) {
                            // Closes only on a fling that moves rightward farther than
                            // FLING_HORIZONTAL_DISTANCE, is faster than FLING_VELOCITY_MIN
                            // horizontally in either sign, and drifts vertically less than
                            // FLING_VERTICAL_DISTANCE. Returning false blocks nothing, because
                            // dispatchTouchEvent ignores the detector's result.
                            if (e2.getX() - e1.getX() > Constants.FLING_HORIZONTAL_DISTANCE && Math.abs(velocityX) > Constants.FLING_VELOCITY_MIN
                                    && Math.abs(e2.getY() - e1.getY()) < Constants.FLING_VERTICAL_DISTANCE) {
                                finish();
                            }
                            return false;
                        }
                    });
            View view = getInflateView(R.layout.activity_news_detail);
            titleView = (PostDetailTitleView) view.findViewById(R.id.detailTitleView);
            detailWV = (WebView) view.findViewById(R.id.detailWebView);
            // The WebView's default font size follows the same screen scaling used for native text
            // elsewhere.
            detailWV.getSettings().setDefaultFontSize((int) WindowUtils.getScalePX(this, 16f));
            relatedView = (PostRelatedView) view.findViewById(R.id.detailRelatedView);
            commentSV = (CommentSendView) view.findViewById(R.id.detailCSV);
            detailWV.getSettings().setJavaScriptEnabled(true);
            // Scripts in the page can call WebAppInterface methods through the global name
            // AndroidWXC, which needs the JavaScript setting enabled just above.
            detailWV.addJavascriptInterface(
                    new WebAppInterface(NewsDetailActivity.this), "AndroidWXC");
            detailWV.setFocusable(false);
            fetchNewsDetail();
            return view;
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before normal dispatch, so the swipe works over
        // the WebView and the other children too.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first takes focus away from the comment editor; only a press made while the editor
        // is unfocused leaves the screen.
        if (commentSV.editHasFocus()) {
            commentSV.clearEditFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and resumed along with the activity's lifecycle.
        detailWV.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        detailWV.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detailWV != null) {
            // A blank page is loaded before destroy to clear the current content.
            detailWV.loadUrl("about:blank");
            detailWV.destroy();
        }
    }

    private void fetchNewsDetail() {
        showLoading();
        NewsModel.fetchNewsDetail(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On success the loading indicator stays until the WebView reports progress above
                // 80 in fillDetailView; only a failure hides it here.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    item = (PostDetailItem) msg.obj;
                    if (item != null) {
                        fillDetailView();
                    }
                } else {
                    hideLoading();
                }
            }
        }, postId, channel);
    }

    private void fillDetailView() {
        titleView.setDetailInfo(item.title, item.author, item.datetime, item.count);
        commentSV.setCommentCount(item.replyCount);

        // Matches whitespace followed by a style="..." attribute, case-insensitively. For example,
        // <p style="color:red">x</p> becomes <p>x</p>, so inline styles give way to the styling
        // added by StyledContentHTML.
        String regEx_style = "\\s+(?:style)\\s*=\\s*\"[^\"]*\"";// 定义style的正则表达式
        Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        Matcher m_style = p_style.matcher(item.content);
        String replacedContent = item.content;
        // find only skips building a new string when nothing matches; replaceAll resets the
        // matcher and removes every occurrence, including the first.
        if (m_style.find()) {
            replacedContent = m_style.replaceAll("");
        }
        String content = StyledContentHTML.html(this, replacedContent);
        // A null base URL means relative links and images in the content have no site to resolve
        // against.
        detailWV.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        commentSV.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsDetailActivity.this,
                        NewsCommentActivity.class);
                intent.putExtra(Constants.NEWS_DETAIL_POST_ID, item.postid);
                intent.putExtra(Constants.NEWS_DETAIL_POST_TITLE, item.title);
                intent.putExtra(Constants.NEWS_DETAIL_POST_SOURCE, item.author);
                intent.putExtra(Constants.NEWS_DETAIL_POST_DATE, item.datetime);
                intent.putExtra(Constants.NEWS_DETAIL_POST_BASECODE, item.basecode);
                intent.putExtra(Constants.NEWS_DETAIL_POST_CHANNEL, channel);
                intent.putExtra(Constants.NEWS_DETAIL_POST_COMMENT_COUNT, item.replyCount);
                // The comment screen answers under REQUEST_CODE_COMMENT with a "CommentCount"
                // extra, which onActivityResult reads.
                NewsDetailActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_COMMENT);
            }
        });
        detailWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Loading is hidden once progress passes 80 rather than waiting for 100. Every
                // later progress report above 80 posts another hideLoading.
                if (newProgress > 80) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                }
            }
        });
        commentSV.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    private void sendComment() {
        UserItem user = WXCityApplication.getInstance().currentUser();
        // With no logged-in user, a toast is shown and login is launched for a result; the comment
        // is not sent.
        if (user == null) {
            Toast.makeText(this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
            launchLoginActivity();
        } else {
            String comment = commentSV.getComment();
            // A null or empty comment is rejected with a toast before any request is made.
            if (TextUtils.isEmpty(comment)) {
                Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("content", comment);
                params.put("postid", item.postid);
                params.put("userid", user.userid);
                params.put("username", user.name);
                params.put("cat", "int");
                params.put("token", user.token);
                params.put("subid", channel);
                CommentModel.sendComment(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            // On success the displayed count is raised by one locally instead of
                            // being fetched again; the editor loses focus and the keyboard is
                            // hidden.
                            commentSV.clearEditFocus();
                            commentSV.addCommentCount();
                            hideIME();
                            Toast.makeText(NewsDetailActivity.this, "评论成功",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NewsDetailActivity.this, "评论失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                        hideLoading();
                    }
                }, params);
            }
        }
    }

    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the comment view's window token, so the keyboard opened for the comment editor is
        // the one hidden.
        imm.hideSoftInputFromWindow(commentSV.getWindowToken(), 0);
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled login or comment screen changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_LOGIN) {
                Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
            } else if (requestCode == Constants.REQUEST_CODE_COMMENT) {
                String commentCount = data
                        .getStringExtra("CommentCount");
                // The count can only rise. If the stored count is "5", a returned "7" replaces it
                // and a returned "3" leaves 5; an empty stored count is simply replaced. Both
                // strings are parsed with Integer.valueOf, so each must be a decimal integer.
                if (!TextUtils.isEmpty(commentCount)) {
                    if (TextUtils.isEmpty(item.replyCount)) {
                        item.replyCount = commentCount;
                    } else {
                        int resultCount = Integer.valueOf(commentCount);
                        int replyCount = Integer.valueOf(item.replyCount);
                        if (resultCount > replyCount) {
                            item.replyCount = commentCount;
                        }
                    }
                    commentSV.setCommentCount(item.replyCount);
                }
            }
        }
    }

    private void startShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares only the post URL, as plain text, through the system chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, item.url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "分享到"));
    }

    @Override
    protected View.OnClickListener rightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item == null) {
                    return; // 新闻还没取到
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        NewsDetailActivity.this);
                builder.setTitle(null)
                        .setItems(new String[]{"分享", "添加到书签"},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Index 0 is share; the other index, 1 here, adds a
                                        // bookmark.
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

    private void addBookmark() {
        UserItem user = WXCityApplication.getInstance().currentUser();
        if (user == null) {
            // Without a user, login is launched; onActivityResult only shows a toast afterwards,
            // so the bookmark is not retried.
            launchLoginActivity();
        } else {
            showLoading();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", item.title);
            params.put("url", item.url);
            params.put("userid", user.userid);
            params.put("token", user.token);
            BookmarkModel.addBookmark(NewsDetailActivity.this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A failure shows no message; the loading indicator is hidden in both cases.
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        Toast.makeText(NewsDetailActivity.this, "加入书签成功",
                                Toast.LENGTH_SHORT).show();
                    }
                    hideLoading();
                }
            }, params);
        }
    }
}
