/*
 * Dialog in which the signed-in user types a recipient pen name, a title and content, and sends
 * them as a private message through ProfileModel.sendMessage. Tapping send runs sendMessage. It
 * validates the input, fills the request map with sender fields from the current user, shows a
 * progress spinner and passes a UI-thread Handler to the model. The callback hides the spinner,
 * shows a toast for the outcome and closes the dialog.
 */
package com.solvobex.solvobex.ui.mine;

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
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.utils.ProgressDialogUtil;

import java.util.HashMap;

public class MessageSendDialogFragment extends DialogFragment {

    private EditText mUserET, mTitleET, mContentET;
    private TextView mSendTV;
    private ProgressDialogUtil mUtil;

    public MessageSendDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout has its own recipient field above the title and content fields.
        View view = inflater.inflate(R.layout.fragment_message_send_dialog, container, false);
        mUtil = new ProgressDialogUtil();
        mUserET = (EditText) view.findViewById(R.id.msgSendUserTV);
        mTitleET = (EditText) view.findViewById(R.id.msgSendTitleTV);
        mContentET = (EditText) view.findViewById(R.id.msgSendContentTV);

        mSendTV = (TextView) view.findViewById(R.id.msgSendPostTV);

        mSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is dropped before the window content is attached.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void sendMessage(){
        String user = mUserET.getText().toString();
        // Checks run in screen order, pen name first and then title, and each failure stops with
        // its own toast; content may be empty.
        if(TextUtils.isEmpty(user)){
            Toast.makeText(getContext(),"笔名不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        String title = mTitleET.getText().toString();
        if(TextUtils.isEmpty(title)){
            Toast.makeText(getContext(),"标题不能为空",Toast.LENGTH_SHORT).show();
            return;
        }

        String content = mContentET.getText().toString();
        content = content == null ? "" : content ;

        HashMap<String,String> params = new HashMap<>();

        UserItem item = WXCityApplication.getInstance().currentUser();
        params.put("msgtitle", title);
        params.put("msgcontent", content);
        params.put("userid", item.userid);
        params.put("username", item.name);
        // The typed name is the only recipient field; no touserid entry is sent, unlike the reply
        // dialog.
        params.put("tousername", user);
        params.put("token", item.token);

        mUtil.showProgress(getContext());
        // Created on the UI thread, so the callback runs there.
        ProfileModel.sendMessage(getContext(), new Handler(){

            @Override
            public void handleMessage(Message msg) {
                mUtil.hideProgress();
                // The spinner comes down first, so a detached fragment still clears it.
                if (!isAdded()) {
                    return; // 对话框已关闭或界面已销毁
                }
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    Toast.makeText(getContext(),"发送悄悄话成功",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(),"发送悄悄话失败",Toast.LENGTH_SHORT).show();
                }
                // Allowing state loss keeps the close from throwing if the host has already saved
                // its state.
                dismissAllowingStateLoss();
            }
        }, params);
    }

}
