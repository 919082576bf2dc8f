/*
 * Shows a blog user's profile using only the id, avatar URL and name passed in the launching
 * intent; the only network request is for the avatar image. onSendMessageClicked opens a
 * private-message dialog to that user. It first requires a logged-in user and refuses to message
 * oneself.
 */
package com.solvobex.solvobex.ui.blog;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.ui.mine.MessageReplyDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

public class BlogProfileActivity extends TitlebarFragmentActivity {
    /**
     * Read from the BLOG_DOC_USER_ID extra and compared with the current user's id when sending a
     * message.
     */
    private String mUserId = null;
    private String mUserName = null;

    @Override
    protected String centerTitle() {
        return getString(R.string.blog_user_profile);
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
        this.mUserId = intent.getStringExtra(Constants.BLOG_DOC_USER_ID);
        String avatarUrl = intent.getStringExtra(Constants.BLOG_PROFILE_AVATAR);
        this.mUserName = intent.getStringExtra(Constants.BLOG_PROFILE_NAME);

        View view = getInflateView(R.layout.activity_mine_blog_profile);
        CircleImageView civ = (CircleImageView)view.findViewById(R.id.blogProfileAvatarIV);
        TextView nameTV = (TextView)view.findViewById(R.id.blogProfileNameTV);
        TextView nickTV = (TextView)view.findViewById(R.id.blogProfileNickTV);

        // The avatar is requested only for a non-empty URL, at 80x80 with center crop, and
        // default_image is shown both while loading and on error.
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(civ,
                    R.drawable.default_image, R.drawable.default_image);
            WXCityApplication.getInstance().getSmallImageLoader().get(avatarUrl, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
        }

        // The same name fills both the name and nickname fields.
        nameTV.setText(this.mUserName);
        nickTV.setText(this.mUserName);
        return view;
    }

    public void onSendMessageClicked(View view) {
        UserItem item = WXCityApplication.getInstance().currentUser();
        if (item == null) {
            // With no logged-in user, the login screen opens and no dialog is shown.
            launchLoginActivity();
        } else if (item != null && this.mUserId.equals(item.userid)){
            Toast.makeText(this, "不能给自己发送悄悄话", Toast.LENGTH_SHORT).show();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            MessageReplyDialogFragment newFragment = new MessageReplyDialogFragment();
            newFragment.setToUserInfo(this.mUserId, this.mUserName);
            newFragment.show(fragmentManager, "dialog");
        }
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(BlogProfileActivity.this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login only shows a toast; the user has to tap send again to open the
        // dialog.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_LOGIN) {
                Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
