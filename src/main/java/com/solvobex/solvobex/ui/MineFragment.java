package com.solvobex.solvobex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.LoginModel;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.ui.mine.BookmarkActivity;
import com.solvobex.solvobex.ui.mine.MessageActivity;
import com.solvobex.solvobex.ui.mine.SecretActivity;
import com.solvobex.solvobex.ui.mine.WebContentActivity;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.LoginCodeGenerator;
import com.solvobex.solvobex.utils.MessageWatcher;
import com.solvobex.solvobex.utils.ProgressDialogUtil;
import com.solvobex.solvobex.utils.WXCReference;
import com.solvobex.solvobex.utils.WindowUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class MineFragment extends SLFragment {

    private View mMainView;
    private View mUnloginLL;
    private View mloginSV;
    private ProgressDialogUtil mProgressUtil;

    // ----------unlogin page------------------//
    private EditText mNameET;
    private EditText mPasswordET;
    private TextView mForgetPwdTV;
    private TextView mLoginTV;
    private TextView mRegisterTV;
    // -----------login page ----------------//
    private CircleImageView mAvatarIV;
    private TextView mNameTV;
    private TextView mLogoutTV;
    private TextView mMessageTV;
    private TextView mAdviceTV;
    private TextView mFontSizeTV;
    private TextView mVersionTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_mine, container, false);
        mUnloginLL = mMainView.findViewById(R.id.mineUnLoginLayout);
        mloginSV = mMainView.findViewById(R.id.mineLoginLayout);

        UserItem u = WXCityApplication.getInstance().currentUser();
        if (u != null) {
            mloginSV.setVisibility(View.VISIBLE);
            mUnloginLL.setVisibility(View.GONE);
        } else {
            mloginSV.setVisibility(View.GONE);
            mUnloginLL.setVisibility(View.VISIBLE);
        }

        mProgressUtil = new ProgressDialogUtil();
        initUnloginPage();
        initLoginPage();
        return mMainView;
    }


    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        int messageCount = 0;
        if (getContext() != null) {
            if (WXCityApplication.getInstance().currentUser() != null) {
                mloginSV.setVisibility(View.VISIBLE);
                mUnloginLL.setVisibility(View.GONE);
                fillUserData();
                messageCount = MessageWatcher.instance().getMessageCount();
                mMessageTV.setText(String.valueOf(messageCount));
                mMessageTV.setVisibility(messageCount == 0 ? View.GONE : View.VISIBLE);

            } else {
                mloginSV.setVisibility(View.GONE);
                mUnloginLL.setVisibility(View.VISIBLE);
            }
        }
    }


    private void initUnloginPage() {
        View placeView = mUnloginLL.findViewById(R.id.mineULPlaceView);
        View placeCenterView = mUnloginLL.findViewById(R.id.mineULPlaceCenterView);
        placeView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, 25));
        placeCenterView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, 30));
        TextView noNameTV = (TextView) mUnloginLL.findViewById(R.id.mineULNoTV);
        noNameTV.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 50));
        noNameTV.setTextSize(WindowUtils.getScalePX(getContext(), 15));
        mNameET = (EditText) mUnloginLL.findViewById(R.id.mineULNameET);
        mNameET.setTextSize(WindowUtils.getScalePX(getContext(), 17));
        mPasswordET = (EditText) mUnloginLL.findViewById(R.id.mineULPasswordET);
        mPasswordET.setTextSize(WindowUtils.getScalePX(getContext(), 17));
        mForgetPwdTV = (TextView) mUnloginLL.findViewById(R.id.mineULForgetPasswordTV);
        mForgetPwdTV.setTextSize(WindowUtils.getScalePX(getContext(), 13));
        mLoginTV = (TextView) mUnloginLL.findViewById(R.id.mineULLoginTV);
        mLoginTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));
        mRegisterTV = (TextView) mUnloginLL.findViewById(R.id.mineULRegisterTV);
        mRegisterTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));

        mNameET.setText(WXCReference.instance().getUserName());
        mPasswordET.setText(WXCReference.instance().getUserPassword());

        UnLoginPageClickListener listener = new UnLoginPageClickListener();
        mForgetPwdTV.setOnClickListener(listener);
        mLoginTV.setOnClickListener(listener);
        mRegisterTV.setOnClickListener(listener);

    }


    private void initLoginPage() {
        mAvatarIV = (CircleImageView) mloginSV.findViewById(R.id.mineLAvatarIV);
        mAvatarIV.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 80, 80));
        mNameTV = (TextView) mloginSV.findViewById(R.id.mineLNameTV);
        mNameTV.setTextSize(WindowUtils.getScalePX(getContext(), 14));
        mLogoutTV = (TextView) mloginSV.findViewById(R.id.mineLLogoutTV);
        mLogoutTV.setLayoutParams(LayoutParamUtils.linearLayoutParams
                (getContext(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));

        View qView = mloginSV.findViewById(R.id.mineLQQIV);
        qView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 26, 26));
        TextView qqTV = (TextView) mloginSV.findViewById(R.id.mineLQQTV);
        qqTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));

        View bview = mloginSV.findViewById(R.id.mineLBIV);
        bview.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 26, 26));
        TextView bkTV = (TextView) mloginSV.findViewById(R.id.mineLBTV);
        bkTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));

        View rateView = mloginSV.findViewById(R.id.mineLRateIV);
        rateView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 26, 26));
        TextView rateTV = (TextView) mloginSV.findViewById(R.id.mineLRateTV);
        rateTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));

        View privacyView = mloginSV.findViewById(R.id.mineLSIV);
        privacyView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 26, 26));
        TextView privacyTV = (TextView) mloginSV.findViewById(R.id.mineLSTV);
        privacyTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));

        View versionView = mloginSV.findViewById(R.id.mineLVersionIV);
        versionView.setLayoutParams(LayoutParamUtils.linearLayoutParams(getContext(), 26, 26));
        TextView versionTV = (TextView) mloginSV.findViewById(R.id.mineLVersionStrTV);
        versionTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));


        mMessageTV = (TextView) mloginSV.findViewById(R.id.mineLMessageTV);
        mMessageTV.setTextSize(WindowUtils.getScalePX(getContext(), 9));
        mAdviceTV = (TextView) mloginSV.findViewById(R.id.mineLAdviceTV);

        mFontSizeTV = (TextView) mloginSV.findViewById(R.id.mineLFontSizeTV);

        mVersionTV = (TextView) mloginSV.findViewById(R.id.mineLVersionTV);
        mVersionTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));
        mVersionTV.setText(getVersion());

        prepareLoginPage();
    }


    private void prepareLoginPage() {
        LoginPageClickListener listener = new LoginPageClickListener();
        View msgLL = mloginSV.findViewById(R.id.mineLMessageLL);
        View bookmarkLL = mloginSV.findViewById(R.id.mineLBookmarkLL);
        View adviceLL = mloginSV.findViewById(R.id.mineLAdviceLL);
        View fontSizeLL = mloginSV.findViewById(R.id.mineLFontSizeLL);
        View notificationLL = mloginSV.findViewById(R.id.mineLNotificationLL);
        View versionLL = mloginSV.findViewById(R.id.mineLVersionLL);
        View rateLL = mloginSV.findViewById(R.id.mineLRateLL);
        View agreementLL = mloginSV.findViewById(R.id.mineLAgreementLL);

        mAvatarIV.setOnClickListener(listener);
        mLogoutTV.setOnClickListener(listener);
        msgLL.setOnClickListener(listener);
        bookmarkLL.setOnClickListener(listener);
        adviceLL.setOnClickListener(listener);
        fontSizeLL.setOnClickListener(listener);
        notificationLL.setOnClickListener(listener);
        versionLL.setOnClickListener(listener);
        rateLL.setOnClickListener(listener);
        agreementLL.setOnClickListener(listener);
    }


    private void triggerLogin() {
        final String userName = mNameET.getText().toString();
        final String password = mPasswordET.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(getContext(), "笔名不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        final String loginCode = LoginCodeGenerator.generateLoginCode(userName, password);
        HashMap<String, String> map = new HashMap<>();
        map.put("username", userName);
        map.put("loginCode", loginCode);

        mProgressUtil.showProgress(getContext());
        LoginModel.login(getContext(), new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.arg1 == MobileWebApi.SUCCESS) {
                    final UserItem data = (UserItem) message.obj;
                    mUnloginLL.setVisibility(View.GONE);
                    mloginSV.setVisibility(View.VISIBLE);
                    WXCReference.instance().saveUserName(userName);
                    WXCReference.instance().saveUserPassword(""); // 不保存明文密码，并清掉以前存下的
                    WXCityApplication.getInstance().setCurrentUser(data);
                    hideIME();
                    fillUserData();
                    fetchUnreadMessage();
                } else {
                    mProgressUtil.hideProgress();
                    Toast.makeText(getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        }, map);
    }


    private void fetchUnreadMessage() {
        ProfileModel.fetchMessages(getContext(), new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.arg1 == MobileWebApi.SUCCESS) {
                    final ArrayList<MessageItem> msgs = (ArrayList) message.obj;
                    if (null != msgs) {
                        MessageWatcher.instance().setMessageCount(msgs.size());
                    } else {
                        MessageWatcher.instance().setMessageCount(0);
                    }
                } else {
                    MessageWatcher.instance().setMessageCount(0);
                }
                final int msgCount = MessageWatcher.instance().getMessageCount();
                mMessageTV.setText(String.valueOf(msgCount));
                mMessageTV.setVisibility(msgCount == 0 ? View.GONE : View.VISIBLE);
                mProgressUtil.hideProgress();
            }
        }, 0, "unread");

    }


    private void triggerLogout() {
        mProgressUtil.showProgress(getContext());
        LoginModel.logout(getContext(), new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.arg1 == MobileWebApi.SUCCESS) {
                    mUnloginLL.setVisibility(View.VISIBLE);
                    mloginSV.setVisibility(View.GONE);
                    WXCityApplication.getInstance().setCurrentUser(null);

                    MessageWatcher.instance().setMessageCount(0);
                    mNameET.setText(WXCReference.instance().getUserName());
                    mPasswordET.setText(WXCReference.instance().getUserPassword());
                }
                mProgressUtil.hideProgress();
            }
        }, WXCityApplication.getInstance().currentUser().token);
    }


    private void fillUserData() {
        final UserItem user = WXCityApplication.getInstance().currentUser();
        mNameTV.setText(user.name);
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                mAvatarIV, R.drawable.default_image, R.drawable.default_image);
        WXCityApplication.getInstance().getSmallImageLoader().get(
                user.avatarUrl,
                listener,
                80,
                80,
                ImageView.ScaleType.CENTER_CROP);
    }


    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMainView.getWindowToken(), 0);
    }


    private class UnLoginPageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mineULForgetPasswordTV:
                    launchWebContentActivity("忘记密码", "http://www.news-portal.example/members/passport.php?act=forgotpwd");
                    break;
                case R.id.mineULLoginTV:
                    triggerLogin();
                    break;
                case R.id.mineULRegisterTV:
                    launchWebContentActivity("注册", "http://www.news-portal.example/members/passport.php?act=register");
                    break;
                default:
                    break;
            }
        }
    }


    private void launchWebContentActivity(String title, String url) {
        Intent intent = new Intent(getContext(), WebContentActivity.class);
        intent.putExtra("WXC_WebContent_title", title);
        intent.putExtra("WXC_WebContent_url", url);
        startActivity(intent);
    }


    private String getVersion() {
        String versionName;
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "3.0.6";
        }
        return versionName;
    }


    private class LoginPageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mineLLogoutTV:
                    triggerLogout();
                    break;
                case R.id.mineLMessageLL:
                    startActivity(new Intent(getContext(), MessageActivity.class));
                    break;
                case R.id.mineLBookmarkLL:
                    startActivity(new Intent(getContext(), BookmarkActivity.class));
                    break;
                case R.id.mineLRateLL:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                    break;
                case R.id.mineLAgreementLL:
                    startActivity(new Intent(getContext(), SecretActivity.class));
                    break;
                case R.id.mineLVersionLL:
                    Toast.makeText(getContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }
}
