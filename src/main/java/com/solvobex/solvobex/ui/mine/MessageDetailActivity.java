/*
 * Shows one message fetched by the post id passed in the intent, with its title, sender, date and
 * HTML content, and offers a reply dialog addressed to the sender. It sets RESULT_OK as soon as a
 * non-empty id is present, which makes MessageCommonFragment reload its list on return. The
 * sender's id and name are kept from the fetched message for the reply.
 */
package com.solvobex.solvobex.ui.mine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;

public class MessageDetailActivity extends TitlebarFragmentActivity {

    private TextView mTitleTV;
    private TextView mSenderTV;
    private TextView mDateTV;
    private TextView mContentTV;

    /**
     * Filled only when the detail fetch succeeds; until then the reply dialog receives null
     * values.
     */
    private String mToUserId;
    private String mToUserName;

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.info_qiaoqiao);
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
        String postId = getIntent().getStringExtra(Constants.MESSAGE_DETAIL_POST_ID);
        View view = null;
        // Without a post id the screen closes and returns no content view.
        if (TextUtils.isEmpty(postId)) {
            finish();
        } else {
            // Set before loading, so the caller reloads even if the fetch fails or the user leaves
            // early.
            setResult(Activity.RESULT_OK);
            view = getInflateView(R.layout.activity_mine_message_detail);
            mTitleTV = (TextView) view.findViewById(R.id.msgDetailTitleTV);
            mSenderTV = (TextView) view.findViewById(R.id.msgDetailSenderTV);
            mDateTV = (TextView) view.findViewById(R.id.msgDetailDateTV);
            mContentTV = (TextView) view.findViewById(R.id.msgDetailContentTV);
            fetchMessageDetail(postId);
        }
        return view;
    }

    /**
     * fetch message detail
     */
    private void fetchMessageDetail(String postId) {
        showLoading();
        ProfileModel.fetchMessageDetail(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    MessageItem item = (MessageItem) msg.obj;
                    mToUserId = item.userid;
                    mToUserName = item.username;
                    // Each field is placed into a format string from resources.
                    mTitleTV.setText(String.format(getString(R.string.message_title), item.title));
                    mSenderTV.setText(String.format(getString(R.string.message_sender), item.username));
                    mDateTV.setText(String.format(getString(R.string.message_send_date), item.dateline));
                    // The content is parsed as HTML, so its markup is rendered as styled text
                    // rather than shown as tags.
                    mContentTV.setText(Html.fromHtml(item.content));
                }
                // hideLoading runs on failure too, leaving the fields empty.
                hideLoading();
            }
        }, postId);
    }

    /**
     * on message reply clicked
     */
    public void onMessageReplyClicked(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MessageReplyDialogFragment newFragment = new MessageReplyDialogFragment();
        newFragment.setToUserInfo(mToUserId, mToUserName);
        newFragment.show(fragmentManager, "dialog");
    }
}
