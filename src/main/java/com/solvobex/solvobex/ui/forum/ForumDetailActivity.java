/*
 * Shows one forum post, chosen by the post id and channel (subid) intent extras, fetched through
 * ForumModel. The post fills the title view, an HTML WebView body with inline style attributes
 * stripped, and a column of comment rows. The title-bar button offers sharing the post URL or
 * bookmarking it. Bookmarking and replying need a current user; without one they start
 * LoginActivity for a result. A successful reply refetches the whole post, which rebuilds the
 * comment rows. A rightward horizontal fling anywhere on screen closes the activity.
 */
package com.solvobex.solvobex.ui.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.PostDetailItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BookmarkModel;
import com.solvobex.solvobex.model.CommentModel;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.utils.WebAppInterface;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.utils.cssstyle.StyledContentHTML;
import com.solvobex.solvobex.widget.CommentSendView;
import com.solvobex.solvobex.widget.ForumDetailTitleView;
import com.solvobex.solvobex.widget.PostRelatedView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Displays a forum post with its comments,
 * lets the user reply to it, share it or bookmark it
 */

public class ForumDetailActivity extends TitlebarDetailActivity {
    /**
     * Matches whitespace followed by a style="..." attribute, so <p style="color:red">x</p>
     * becomes <p>x</p>. The pattern is compiled case-insensitively in fillDetailView.
     */
    private static final String regEx_style="\\s+(?:style)\\s*=\\s*\"[^\"]*\"";

    private GestureDetector mDetector;
    private LinearLayout mPostLL;
    /**
     * Both come from the intent. mChannel is sent as the subid when fetching and when posting a
     * reply.
     */
    private String mPostId,mChannel;
    private ForumDetailTitleView mTitleView;
    /**
     * Set by each successful fetch. It stays null until the first one, and the menu, share and
     * bookmark paths read it.
     */
    private PostDetailItem mItem;
    private WebView mDetailWV;
    private PostRelatedView mRelatedView;
    private CommentSendView mCommentSV;

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.forum_detail_title);
    }

    protected boolean hasBackOption() {
        return true;
    }

    protected boolean hasShareOption() {
        return true;
    }

    @Override
    protected View.OnClickListener rightClickListener() {
        return new View.OnClickListener(){
            public void onClick(View v){
                if(mItem == null){
                    return; // 帖子还没取到
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ForumDetailActivity.this);
                // Index 0 is the share entry; any other index (only 1 here) bookmarks.
                builder.setTitle(null).setItems(new String[]{"分享", "添加到书签"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            startShare();
                        }else{
                            addBookmark();
                        }
                    }
                });
                builder.create().show();
            }
        };
    }

    private void addBookmark(){
        UserItem userItem = WXCityApplication.getInstance().currentUser();
        // With no logged-in user, the login screen opens. The bookmark is not retried afterwards,
        // because onActivityResult only shows a toast.
        if(userItem == null){
            launchLoginActivity();
        }else{
            showLoading();
            HashMap<String, String> params = new HashMap<>();
            params.put("title", mItem.title);
            params.put("url", mItem.url);
            params.put("userid", userItem.userid);
            params.put("token", userItem.token);

            // The loading indicator is hidden whatever the result. Only success shows a toast; a
            // failure is silent.
            BookmarkModel.addBookmark(ForumDetailActivity.this, new Handler(){
                public void handleMessage(Message msg){
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        Toast.makeText(ForumDetailActivity.this, "加入书签成功", Toast.LENGTH_SHORT).show();
                    }

                    hideLoading();
                }
            }, params);
        }
    }

    @Override
    protected View onCreateView() {
        mPostId = getIntent().getStringExtra(Constants.FORUM_DETAIL_POST_ID);
        mChannel = getIntent().getStringExtra(Constants.FORUM_DETAIL_POST_SUBID);

        View mainView = null;

        // Without a post id the activity finishes and returns no content view.
        if(mPostId == null){
            finish();
        }else{
            mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                    // Closes only when the finger moved right by more than
                    // FLING_HORIZONTAL_DISTANCE, faster than FLING_VELOCITY_MIN, with vertical
                    // drift under FLING_VERTICAL_DISTANCE. Returning false leaves the gesture
                    // unconsumed.
                    if (((e2.getX() - e1.getX()) > Constants.FLING_HORIZONTAL_DISTANCE) && (Math.abs(velocityX) > Constants.FLING_VELOCITY_MIN) && (Math.abs(e2.getY() - e1.getY()) < Constants.FLING_VERTICAL_DISTANCE)) {
                        ForumDetailActivity.this.finish();
                    }
                    return false;
                }
            });

            mainView = getInflateView(R.layout.activity_forum_post_detail);
            mPostLL = mainView.findViewById(R.id.forumPostLL);
            mTitleView = mainView.findViewById(R.id.detailTitleView);
            mDetailWV = mainView.findViewById(R.id.detailWebView);
            mRelatedView = mainView.findViewById(R.id.detailRelatedView);
            mCommentSV = mainView.findViewById(R.id.detailCSV);
            mCommentSV.setHintText("发表回帖");

            // JavaScript is on, and WebAppInterface is exposed to page scripts under the name
            // AndroidWXC.
            mDetailWV.getSettings().setJavaScriptEnabled(true);
            // The default font size is scaled from 16 the same way as the native text sizes.
            mDetailWV.getSettings().setDefaultFontSize((int) WindowUtils.getScalePX(this, 16));
            mDetailWV.addJavascriptInterface(new WebAppInterface(this), "AndroidWXC");
            mDetailWV.setFocusable(false);

            fetchForumPostDetail();
        }

        return mainView;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is fed to the fling detector first and then dispatched normally. The
        // detector never swallows the event.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void onBackPressed() {
        // While the reply box has focus, Back only drops that focus and keeps the activity open.
        if (mCommentSV.editHasFocus()) {
            mCommentSV.clearEditFocus();
            return;
        } else {
            super.onBackPressed();
        }


    }

    protected void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity.
        mDetailWV.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDetailWV.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mDetailWV != null) {
            // Loads a blank page before destroying so the post content stops before the view is
            // released.
            mDetailWV.loadUrl("about:blank");
            mDetailWV.destroy();
        }
    }

    private void fetchForumPostDetail(){
        // On failure the loading indicator is hidden here. On success it is hidden only once the
        // WebView reports full progress in fillDetailView.
        showLoading();

        ForumModel.fetchPostDetail(this, new Handler(){
            public void handleMessage(Message msg){
                if(msg.arg1 == MobileWebApi.SUCCESS){
                    // Replaces the previous post on every fetch, including the refetch after a
                    // reply.
                    mItem = (PostDetailItem) msg.obj;
                    if(mItem != null) {
                        fillDetailView();
                    }
                }else{
                    hideLoading();
                }
            }
        }, mChannel, mPostId);
    }

    private void fillDetailView(){

        // Passes title, author, date, reply count and count (a separate count) to the title view.
        mTitleView.setDetailInfo(mItem.title, mItem.author, mItem.datetime, mItem.replyCount, mItem.count);

        Pattern p = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mItem.content);
        String content=mItem.content;
        // find only decides whether replaceAll is needed; replaceAll removes every match, not just
        // the first.
        if(m.find()){
            content = m.replaceAll("");
        }

        // StyledContentHTML turns the body fragment into the page that is loaded.
        content = StyledContentHTML.html(this, content);
        // A null base URL means relative links in the body are not resolved against any site.
        mDetailWV.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        mDetailWV.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
                // Only progress 100 ends loading. hideLoading is queued through postRunnable
                // rather than called inside the WebView callback.
                if(progress == 100){
                    postRunnable(new Runnable(){
                        public void run(){
                            hideLoading();
                        }
                    });
                }
            }
        });

        // The send view shows the post's reply count next to the editor.
        mCommentSV.setReplyCount(mItem.replyCount);
        mCommentSV.setSendListener(new View.OnClickListener(){
            public void onClick(View v){
                sendComment();
            }
        });

        //comments view
        mPostLL.removeAllViews();
        // The rows were cleared just above, so a refetch after a reply does not duplicate them.
        // Even indices (0, 2, …) get a white background; odd ones keep the layout's own.
        if(mItem.comments != null){
            for(int i=0; i != mItem.comments.size(); ++i){
                CommentItem item = mItem.comments.get(i);
                addCommentView(item, i%2 == 0);
            }
        }
    }

    private void addCommentView(CommentItem item, boolean whiteOrNot){
        View view = getInflateView(R.layout.view_forum_post_commet);

        TextView nameTV = view.findViewById(R.id.forumCommentNameTV);
        nameTV.setTextSize(WindowUtils.getScalePX(this, 14.0f));
        TextView dateTV = view.findViewById(R.id.forumCommentDateTV);
        dateTV.setTextSize(WindowUtils.getScalePX(this, 12.0f));
        TextView replyCountTV = view.findViewById(R.id.forumCommentReplyCountTV);
        replyCountTV.setTextSize(WindowUtils.getScalePX(this, 12.0f));
        TextView titleTV = view.findViewById(R.id.forumCommentTitleTV);
        titleTV.setTextSize(WindowUtils.getScalePX(this, 15.0f));

        nameTV.setText(item.username);
        dateTV.setText(item.dateline);
        // For example, a replyCount of 3 shows as "(3 跟帖)".
        replyCountTV.setText(String.format("(%s 跟帖)", item.replyCount));
        // The comment body is parsed as HTML into styled text rather than shown raw.
        titleTV.setText(Html.fromHtml(item.content));

        if(whiteOrNot){
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }

        mPostLL.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void sendComment(){
        UserItem userItem = WXCityApplication.getInstance().currentUser();
        if(userItem == null){
            Toast.makeText(ForumDetailActivity.this, "当前用户未登录，请先登录", Toast.LENGTH_SHORT).show();
            launchLoginActivity();
        }else{
            // The comment text is checked only for being empty. Whitespace-only text passes.
            String str = mCommentSV.getComment();
            if(TextUtils.isEmpty(str)){
                Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
            }else{
                showLoading();
                HashMap<String, String> params = new HashMap<>();
                params.put("title", str);
                // The reply is tied to the post through mPostId and to the channel through
                // mChannel, with the user's id and token for authorisation.
                params.put("subjectID", mPostId);
                params.put("subid", mChannel);
                params.put("userid", userItem.userid);
                params.put("token", userItem.token);

                CommentModel.sendForumComment(this, new Handler(){
                    public void handleMessage(Message msg){
                        // Loading is hidden before the result is checked. On success the editor
                        // loses focus, the keyboard closes and the post is fetched again to show
                        // the new comment; a failure gives no message.
                        hideLoading();
                        if(msg.arg1 == MobileWebApi.SUCCESS){
                            mCommentSV.clearEditFocus();
                            hideIME();
                            fetchForumPostDetail();
                            Toast.makeText(ForumDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, params);
            }
        }
    }

    private void hideIME(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the reply view's window token, so the keyboard closes for the window that holds the
        // editor.
        imm.hideSoftInputFromWindow(mCommentSV.getWindowToken(),0);
    }

    private void launchLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        // The result returns to onActivityResult under REQUEST_CODE_LOGIN.
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login only shows a toast; the action that triggered the login is not
        // resumed.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == Constants.REQUEST_CODE_LOGIN){
                //user logged in
                Toast.makeText(ForumDetailActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startShare(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares only the post URL, as plain text, through the system chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, mItem.url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "分享到"));
    }
}
