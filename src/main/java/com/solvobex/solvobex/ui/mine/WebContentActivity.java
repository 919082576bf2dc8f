/*
 * Screen that shows a web page inside the app below the titlebar layout, taking the page address
 * and an optional title from the extras of the launching Intent. With no title extra, the app name
 * is shown. JavaScript is on, and a plain WebViewClient keeps link navigation inside this WebView.
 */
package com.solvobex.solvobex.ui.mine;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.ui.common.TitlebarDetailActivity;

/**
 * 在应用内显示一个网页：忘记密码、注册、书签
 */
public class WebContentActivity extends TitlebarDetailActivity {

    @Override
    protected String centerTitle() {
        String title = getIntent().getStringExtra("WXC_WebContent_title");
        return title == null ? getString(R.string.app_name) : title;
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
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("WXC_WebContent_url"));
        return webView;
    }
}
