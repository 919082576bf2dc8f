/*
 * Shows a forum post's title and a single info line. The line joins the author, time, reply count
 * and read count, and color spans make the part before the read count gray and the read count the
 * primary color.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.WindowUtils;

public class ForumDetailTitleView extends LinearLayout {

    private TextView mTitleTV;
    private TextView mInfoTV;

    public ForumDetailTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_forum_detail_title, this);

        mTitleTV = (TextView) findViewById(R.id.postDetailTitleTV);
        mTitleTV.setTextSize(WindowUtils.getScalePX(context, 19));

        mInfoTV = (TextView) findViewById(R.id.postDetailInfoTV);
        mInfoTV.setTextSize(WindowUtils.getScalePX(context, 11));
    }

    public void setDetailInfo(String title, String name, String time, String reply, String readCount) {
        mTitleTV.setText(title);

        // With name "Amy", time "10:00", reply "3" and readCount "50", the line reads "Amy
        // 10:00        3条回复        (50 reads)".
        String info = String.format("%s        %s        %s条回复        (%s reads)", name, time, reply, readCount);
        SpannableStringBuilder builder = new SpannableStringBuilder(info);
        // The split point is the first "(" in the string, so a "(" inside the name or time moves
        // it forward.
        int pos = info.indexOf("(");

        ForegroundColorSpan grayColor = new ForegroundColorSpan(Color.GRAY);
        ForegroundColorSpan greenColor = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        // The gray span ends one character before "(", leaving the separating space uncolored. The
        // primary-color span runs from "(" to the end.
        builder.setSpan(grayColor, 0, pos-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(greenColor, pos, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mInfoTV.setText(builder);
    }
}
