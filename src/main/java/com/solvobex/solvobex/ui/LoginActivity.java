/*
 * Login screen with name and password fields prefilled from stored values, plus links that open
 * web pages for password recovery and registration. Tapping login checks that both fields are
 * non-empty. It then sends the name and a login code derived from name and password through
 * LoginModel. On success it stores the name, sets the application's current user and fetches
 * unread messages. Only when that second request answers, whatever its outcome, does the activity
 * return RESULT_OK and finish, so the unread count is already set. A failed login hides the
 * loading indicator and stays on this screen.
 */
package com.solvobex.solvobex.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.LoginModel;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.ui.mine.WebContentActivity;
import com.solvobex.solvobex.utils.LoginCodeGenerator;
import com.solvobex.solvobex.utils.MessageWatcher;
import com.solvobex.solvobex.utils.WXCReference;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends TitlebarDetailActivity implements View.OnClickListener {
	private EditText    mNameET;
	private EditText    mPasswordET;
	private TextView    mForgetPwdTV;
	private TextView    mLoginTV;
	private TextView    mRegisterTV;
	
	@Override
	protected boolean hasShareOption() {
		return false;
	}

	@Override
	protected boolean hasBackOption() {
		return true;
	}

	@Override
	protected String centerTitle() {
		return "未登录";
	}

	@Override
	protected View onCreateView() {
		View 			   view;
		
		view = getInflateView(R.layout.layout_mine_un_login);
		mNameET = (EditText) view.findViewById(R.id.mineULNameET);
		mPasswordET = (EditText) view.findViewById(R.id.mineULPasswordET);
		mForgetPwdTV = (TextView) view.findViewById(R.id.mineULForgetPasswordTV);
		mLoginTV = (TextView) view.findViewById(R.id.mineULLoginTV);
		mRegisterTV = (TextView) view.findViewById(R.id.mineULRegisterTV);
		
		// Because a successful login stores an empty password, the password field comes back empty
		// after a login.
		mNameET.setText(WXCReference.instance().getUserName());
		mPasswordET.setText(WXCReference.instance().getUserPassword());
		
		mForgetPwdTV.setOnClickListener(this);
		mLoginTV.setOnClickListener(this);
		mRegisterTV.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// All three text views share this listener and are told apart by view id; other ids are
		// ignored.
		switch (v.getId())
		{
			case R.id.mineULForgetPasswordTV:
				launchWebContentActivity("忘记密码", "http://www.news-portal.example/members/passport.php?act=forgotpwd");
				break;
			case R.id.mineULLoginTV:
				triggerLogin();
				break;
			case R.id.mineULRegisterTV:
				launchWebContentActivity("注册", "http://www.news-portal.example/members/passport.php?act=register");
				break;
		}
		
	}

	private void launchWebContentActivity(String title, String url)
	{
		Intent intent = new Intent(this, WebContentActivity.class);
		// The page title and address are passed under these two extra keys.
		intent.putExtra("WXC_WebContent_title", title);
		intent.putExtra("WXC_WebContent_url", url);
		startActivity(intent);
	}

	
	private void triggerLogin()
	{
		final String      userName=mNameET.getText().toString();
		final String      password=mPasswordET.getText().toString();
		
		// The name is checked first, so with both fields empty only the name message appears.
		if (TextUtils.isEmpty(userName))
		{
			Toast.makeText(this, "笔名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			HashMap<String, String>  params;
			String                   loginCode;
			
			// Only the user name and the derived code go into params; the typed password itself is
			// not sent.
			loginCode = LoginCodeGenerator.generateLoginCode(userName, password);
			params = new HashMap<String, String>();
			params.put("username", userName);
			params.put("loginCode", loginCode);
			
			// The loading indicator stays on through both requests. It is hidden here on login
			// failure, or in fetchUnreadMessage's handler.
			showLoading();
			LoginModel.login(this, new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == MobileWebApi.SUCCESS) 
					{
						UserItem       user = (UserItem) msg.obj;
						
						WXCReference.instance().saveUserName(userName);
						WXCReference.instance().saveUserPassword(""); // 不保存明文密码，并清掉以前存下的
						WXCityApplication.getInstance().setCurrentUser(user);
						fetchUnreadMessage();
					} else {
						hideLoading();
						Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
					}
				}
			}, params);
		} 
	}
	
	
	private void fetchUnreadMessage()
	{
		ProfileModel.fetchMessages(this, new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				hideLoading();
				if (msg.arg1 == MobileWebApi.SUCCESS)
				{
					ArrayList<MessageItem>     items;
					
					items = (ArrayList<MessageItem>) msg.obj;
					if (items != null) 
					{
						// A null list counts as zero, as does a failed request, so the count is
						// set on every path.
						MessageWatcher.instance().setMessageCount(items.size());
					} else {
						MessageWatcher.instance().setMessageCount(0);
					}
				} else {
					MessageWatcher.instance().setMessageCount(0);
				}
				
				// RESULT_OK is returned even if the message fetch failed, since the login itself
				// succeeded.
				setResult(RESULT_OK);
				finish();
			}
		}, 0, "unread");
	}
}
