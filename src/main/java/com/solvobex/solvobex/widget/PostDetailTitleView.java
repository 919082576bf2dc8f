/*
 * Shows an article header with a title and optional source, date, read count and reply count.
 * setDetailInfo fills the title and hides each optional field that is empty. setReplyInfo is
 * called on its own to show or hide the reply count.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.WindowUtils;

public class PostDetailTitleView extends LinearLayout {

    private TextView mTitleTV;
    private TextView mSourceTV;
    private TextView mDateTV;
    private TextView mReplyTV;
    private TextView mReadCountTV;

    public PostDetailTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_post_detail_title, this);

        mTitleTV = (TextView) findViewById(R.id.postDetailTitleTV);
        mTitleTV.setTextSize(WindowUtils.getScalePX(context, 19));

        mSourceTV = (TextView) findViewById(R.id.postDetailSourceTV);
        mSourceTV.setTextSize(WindowUtils.getScalePX(context, 13));

        mDateTV = (TextView) findViewById(R.id.postDetailDateTV);
        mDateTV.setTextSize(WindowUtils.getScalePX(context, 12));

        mReplyTV = (TextView) findViewById(R.id.postDetailReplyTV);
        mReplyTV.setTextSize(WindowUtils.getScalePX(context, 11));

        mReadCountTV = (TextView) findViewById(R.id.postDetailReadCountTV);
        mReadCountTV.setTextSize(WindowUtils.getScalePX(context, 11));
    }

    /**
     * The title is always set. Source, date and read count are set to GONE when empty, and this
     * method never sets them back to VISIBLE, so a field hidden by an earlier call stays hidden.
     */
    public void setDetailInfo(String title, String source, String date, String readCount) {
        mTitleTV.setText(title);
        if (!TextUtils.isEmpty(source)) {
            mSourceTV.setText(source);
        } else {
            mSourceTV.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(date)) {
            mDateTV.setText(date);
        } else {
            mDateTV.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(readCount)) {
            // A read count of "50" is shown as "(50 reads)".
            mReadCountTV.setText(String.format("(%s reads)", readCount));
        } else {
            mReadCountTV.setVisibility(GONE);
        }
    }

    /**
     * Unlike setDetailInfo, this method sets the view back to VISIBLE when a reply count is given,
     * so it can be called again as the count changes.
     */
    public void setReplyInfo(String reply) {
        if (TextUtils.isEmpty(reply)) {
            mReplyTV.setVisibility(GONE);
        } else {
            mReplyTV.setVisibility(VISIBLE);
            // The count is followed by a fixed suffix, so "3" becomes "3条回复".
            mReplyTV.setText(String.format("%s条回复", reply));
        }
    }
}
