/*
 * A comment input bar with two modes. While the EditText has focus, it shows the send button.
 * Otherwise it shows a "more" area that displays a comment or reply count. triggerCommentModel
 * locks the send button in view and stops focus changes from swapping the two. A string count is
 * stored in a field, and addCommentCount increments it and redraws the label.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.WindowUtils;

public class CommentSendView extends LinearLayout {

    private EditText mSendET;
    private TextView mSendTV;
    private LinearLayout mMoreLL;
    private TextView mMoreTV;
    /**
     * Holds the last count set by setCommentCount, setReplyCount or addCommentCount, stored as
     * text.
     */
    private String mCommentCount = "0";
    /**
     * Once triggerCommentModel sets this to true, no method here sets it back to false.
     */
    private boolean mInCommentModel = false;

    public CommentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_comment_send, this);

        mSendET = (EditText) findViewById(R.id.commentSendET);
        mSendET.setTextSize(WindowUtils.getScalePX(context, 13));
        mSendTV = (TextView) findViewById(R.id.commentSendTV);
        mSendTV.setTextSize(WindowUtils.getScalePX(context, 16));

        mMoreLL = (LinearLayout) findViewById(R.id.commentMoreLL);
        mMoreTV = (TextView) findViewById(R.id.commentMoreTV);
        mMoreTV.setTextSize(WindowUtils.getScalePX(context, 14));

        // Returning true consumes touches that reach the bar itself, so they do not pass to the
        // parent view.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mSendET.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In comment mode, focus changes leave the send button showing.
                if (!mInCommentModel) {
                    if (hasFocus) {
                        mSendTV.setVisibility(View.VISIBLE);
                        mMoreLL.setVisibility(View.GONE);
                    } else {
                        mMoreLL.setVisibility(View.VISIBLE);
                        mSendTV.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void triggerCommentModel() {
        mInCommentModel = true;
        mSendTV.setVisibility(View.VISIBLE);
        mMoreLL.setVisibility(View.GONE);
    }

    public void setSendListener(OnClickListener listener) {
        mSendTV.setOnClickListener(listener);
    }

    public void setCommentCount(String count) {
        mCommentCount = count;
        // The count is put into the comment_count_text string resource through String.format.
        String text = String.format(getResources().getString(R.string.comment_count_text), count);
        mMoreTV.setText(text);
    }

    public void addCommentCount() {
        // An empty count becomes "1". Otherwise the text is parsed and incremented, so "4" becomes
        // "5". A stored value that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException.
        if (TextUtils.isEmpty(mCommentCount)) {
            mCommentCount = "1";
        } else {
            int count = Integer.valueOf(mCommentCount);
            mCommentCount = String.valueOf(count+1);
        }

        // The label always uses comment_count_text here, even when the last count came from
        // setReplyCount.
        String text = String.format(getResources().getString(R.string.comment_count_text), mCommentCount);
        mMoreTV.setText(text);
    }

    public void setReplyCount(String count) {
        // This writes to the same mCommentCount field that addCommentCount increments.
        mCommentCount = count;
        String text = String.format(getResources().getString(R.string.comment_reply_count_text), count);
        mMoreTV.setText(text);
    }

    public void setHintText(String hint) {
        mSendET.setHint(hint);
    }

    public String getComment() {
        return mSendET.getText().toString();
    }

    public void setClickListener(OnClickListener listener) {
        mMoreLL.setOnClickListener(listener);
    }

    public boolean editHasFocus() {
        return mSendET.hasFocus();
    }

    /**
     * Clearing focus fires the focus listener, which brings back the count area when the bar is
     * not in comment mode.
     */
    public void clearEditFocus() {
        mSendET.setText(null);
        mSendET.clearFocus();
    }

}
