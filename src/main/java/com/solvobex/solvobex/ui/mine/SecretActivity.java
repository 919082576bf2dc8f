/*
 * Privacy-agreement screen. It fetches the agreement text through SecretModel, wraps it with
 * StyledContentHTML and shows it in a WebView, with a progress bar covering the wait. If the fetch
 * fails, only the progress bar is hidden.
 */
package com.solvobex.solvobex.ui.mine;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.SecretModel;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;
import com.solvobex.solvobex.utils.cssstyle.StyledContentHTML;

public class SecretActivity extends TitlebarDetailActivity {

	private WebView mWebView;
	private ProgressBar mPB;
	 
	@Override
	protected String centerTitle() {
		return "隐私协议";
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
		View view = getInflateView(R.layout.activity_secret);
		mWebView = (WebView) view.findViewById(R.id.secertWV);
		mPB = (ProgressBar) view.findViewById(R.id.secretPB);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setFocusable(false);
		// The callback runs on the UI thread; on success msg.obj carries the content string.
		SecretModel.fetchSecretContent(this, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					loadDataForWebView((String) msg.obj);
				} else {
					mPB.setVisibility(View.GONE);
				}
			}
		});
		
		return view;
	}

	private static final String regEx_style = "\\s+(?:style)\\s*=\\s*\"[^\"]*\"";
	private void loadDataForWebView(String content){
		String result = StyledContentHTML.html(this, content);
		// Loaded as inline UTF-8 HTML with no base URL.
		mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
		mWebView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress above 80 counts as loaded. The visibility check makes the swap from
				// progress bar to page happen once, even though later callbacks also pass the
				// threshold.
				if(newProgress > 80){
					postRunnable(new Runnable() {
						public void run() {
							if (mPB.getVisibility() == View.VISIBLE) {
								mWebView.setVisibility(View.VISIBLE);
								mPB.setVisibility(View.GONE);
							}
						}
					});
					
				}
			}
			
		});
	}
}
