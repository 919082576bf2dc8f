/*
 * Dialog for writing a new post in one subsection. Tapping the send view checks that the title is
 * not empty and builds the request parameters from the logged-in user's id and token. It then
 * shows a progress dialog and calls ForumModel.sendForumPost. When the reply arrives, the progress
 * is hidden; if the fragment is still attached, it shows a toast, asks the host ForumPostActivity
 * to refresh on success, and dismisses itself. The host must be a ForumPostActivity, and a user
 * must be logged in when send is tapped.
 */
package com.solvobex.solvobex.ui.forum;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.utils.ProgressDialogUtil;

import java.util.HashMap;

public class ForumSendPostFragment extends DialogFragment {

    private String mSubId;
    private ProgressDialogUtil mUtil;
    private EditText mTitleET;
    private EditText mContentET;
    private TextView mSendTV;

    /**
     * Works like ForumPostFragment.setType: onCreateView reads the sub id back from these
     * arguments, so this must be called before the dialog is shown.
     */
    public void setSubId(String subId) {
        mSubId = subId;
        Bundle args = new Bundle();
        args.putString("subid", subId); // 对话框重建时随碎片一起恢复
        setArguments(args);
    }
    /** The system calls this to get the DialogFragment's layout, regardless
     of whether it's being displayed as a dialog or an embedded fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        mSubId = getArguments().getString("subid");
        View view = inflater.inflate(R.layout.fragment_forum_send_post, container, false);
        mUtil = new ProgressDialogUtil();
        mTitleET = (EditText) view.findViewById(R.id.forumSendTitleTV);
        mContentET = (EditText) view.findViewById(R.id.forumSendContentTV);
        mSendTV = (TextView) view.findViewById(R.id.forumSendPostTV);
        mSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNewForumPost();
            }
        });
        return view;
    }

    /** The system calls this only when creating the layout in a dialog. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remove the dialog's default title; the custom layout doesn't need it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void sendNewForumPost() {
        String title = mTitleET.getText().toString();
        // Only the title is required. The content may be empty.
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            String content = mContentET.getText().toString();
            if (content == null) {
                content = "";
            }

            HashMap<String, String> params = new HashMap<String, String>();
            // Dereferenced without a null check, so a user must be logged in. ForumPostActivity
            // opens this dialog only after currentUser is non-null or after a successful login.
            UserItem item = WXCityApplication.getInstance().currentUser();
            params.put("subid", mSubId);
            params.put("userid", item.userid);
            params.put("title", title);
            params.put("content", content);
            params.put("token", item.token);
            mUtil.showProgress(getContext());
            ForumModel.sendForumPost(getContext(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The progress is hidden before the isAdded check, so it is closed even when
                    // the dialog is already gone.
                    mUtil.hideProgress();
                    if (!isAdded()) {
                        return; // 对话框已关闭或界面已销毁
                    }
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        // The refresh is requested before dismissing, while getActivity still
                        // returns the host.
                        refreshCurrentPost();
                        Toast.makeText(getContext(), "发帖成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "发帖失败", Toast.LENGTH_SHORT).show();
                    }
                    // Dismisses without throwing even if the host's state has already been saved.
                    ForumSendPostFragment.this.dismissAllowingStateLoss();
                }
            }, params);
        }
    }

    /**
     * The host must be a ForumPostActivity, or this cast fails.
     */
    private void refreshCurrentPost() {
        ForumPostActivity activity = (ForumPostActivity) getActivity();
        activity.forceRefresh();
    }
}
