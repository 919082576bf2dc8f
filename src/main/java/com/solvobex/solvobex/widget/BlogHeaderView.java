/*
 * Shows a blog owner's header with avatar, read count, name and an HTML brief, plus a message row
 * and a profile row. The host first passes the owner's id to setUserId and the display data to
 * setInfo, and both are kept in fields. Tapping the profile row calls onClick, which opens
 * BlogProfileActivity with the stored id, avatar URL and name. The message row runs the host's
 * listener only when the signed-in user is not the blog owner. The name's listener goes straight
 * to the name TextView.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.ui.blog.BlogProfileActivity;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

public class BlogHeaderView extends LinearLayout implements View.OnClickListener {

    private LinearLayout mMessageLL;
    private ImageView mAvatarIV;
    private TextView mReadTV;
    private TextView mNameTV;
    private TextView mBriefTV;

    /**
     * mUserName, mUserid and mAvatarUrl hold the latest values passed to setUserId and setInfo;
     * onClick sends them on as Intent extras, so they are null until those setters run.
     */
    private String mUserName;
    private String mUserid;
    private String mAvatarUrl;

    public BlogHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_blog_header, this);

        mAvatarIV = (ImageView) findViewById(R.id.blogHeadAvatarIV);
        // The avatar and the two small icons get their size from LayoutParamUtils rather than from
        // the layout XML.
        mAvatarIV.setLayoutParams(LayoutParamUtils.linearLayoutParams(context, 60, 40));
        mReadTV = (TextView) findViewById(R.id.blogHeadReadTV);
        mReadTV.setTextSize(WindowUtils.getScalePX(context, 12));

        mNameTV = (TextView) findViewById(R.id.blogHeadNameTV);
        mNameTV.setTextSize(WindowUtils.getScalePX(context, 17));

        TextView tv = (TextView) findViewById(R.id.blogHeadTV);
        tv.setTextSize(WindowUtils.getScalePX(context, 12));

        mBriefTV = (TextView) findViewById(R.id.blogHeadBriefTV);
        mBriefTV.setTextSize(WindowUtils.getScalePX(context, 11));

        mMessageLL = (LinearLayout) findViewById(R.id.blogHeadQQLL);
        ImageView msgIV = (ImageView) findViewById(R.id.blogHeadQQIV);
        msgIV.setLayoutParams(LayoutParamUtils.linearLayoutParams(context, 13, 13));
        TextView msgTV = (TextView) findViewById(R.id.blogHeadQQTV);
        msgTV.setTextSize(WindowUtils.getScalePX(context, 11));

        ImageView profileIV = (ImageView) findViewById(R.id.blogHeadProfileIV);
        profileIV.setLayoutParams(LayoutParamUtils.linearLayoutParams(context, 13, 13));
        TextView profileTV = (TextView) findViewById(R.id.blogHeadProfileTV);
        profileTV.setTextSize(WindowUtils.getScalePX(context, 11));
        LinearLayout profileLL = (LinearLayout) findViewById(R.id.blogHeadProfileLL);
        // Only the profile row is wired to this class's own onClick; the message row and the name
        // get the host's listeners later.
        profileLL.setOnClickListener(this);
    }

    public void setUserId(String userid) {
        mUserid = userid;
    }

    /**
     * When avatar is empty, no load starts and the ImageView keeps whatever it showed before.
     */
    public void setInfo(String avatar, String read, String name, String brief) {
        mAvatarUrl = avatar;
        mUserName = name;
        if (!TextUtils.isEmpty(avatar)) {
            // default_image is used both while the image loads and if the load fails.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(mAvatarIV,
                    R.drawable.default_image, R.drawable.default_image);
            // The avatar is requested at 80 by 80 with CENTER_CROP through the application's
            // small-image loader.
            WXCityApplication.getInstance().getSmallImageLoader().get(avatar, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
        }

        // An empty read count shows as "0", so the field never looks blank.
        if (TextUtils.isEmpty(read)) {
            mReadTV.setText("0");
        } else {
            mReadTV.setText(read);
        }

        mNameTV.setText(name);

        if (TextUtils.isEmpty(brief)) {
            // INVISIBLE rather than GONE keeps the brief's space, so the layout does not shift
            // when there is no brief.
            mBriefTV.setVisibility(View.INVISIBLE);
        } else {
            // Html.fromHtml renders markup in the brief as styled text.
            mBriefTV.setText(Html.fromHtml(brief));
            mBriefTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setUserId must have been called with a non-null id before the row is tapped, because the
     * check calls mUserid.equals.
     */
    public void setOnMessageClickListener(final OnClickListener listener) {
        mMessageLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserItem item = WXCityApplication.getInstance().currentUser();
                // When someone is signed in and their userid matches the owner's id, a short toast
                // is shown instead of calling the listener. With no signed-in user, the listener
                // is called.
                if (item != null && mUserid.equals(item.userid)) {
                    Toast.makeText(getContext(), "不能给自己发送悄悄话", Toast.LENGTH_SHORT).show();
                } else {
                    // The host's listener gets null as its View argument, not the tapped row.
                    listener.onClick(null);
                }
            }
        });
    }

    public void setOnNameClickListener(OnClickListener listener) {
        mNameTV.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        // blogHeadProfileLL is the only view registered with this listener, so it is the only case
        // handled.
        switch(v.getId()) {
            case R.id.blogHeadProfileLL: {
                Intent blogInfo = new Intent(getContext(), BlogProfileActivity.class);
                blogInfo.putExtra(Constants.BLOG_DOC_USER_ID, mUserid);
                blogInfo.putExtra(Constants.BLOG_PROFILE_AVATAR, mAvatarUrl);
                blogInfo.putExtra(Constants.BLOG_PROFILE_NAME, mUserName);
                getContext().startActivity(blogInfo);
                break;
            }
        }
    }
}
