/*
 * Methods that page JavaScript can call through a WebView bridge. showImages opens
 * ImageShowActivity with the tapped image's index and the joined image addresses, passing both on
 * unchanged as the strings received.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.solvobex.solvobex.ui.common.ImageShowActivity;

/**
 * 网页中的JS通过AndroidWXC调用的接口
 */
public class WebAppInterface {

    private final Context mContext;

    public WebAppInterface(Context context) {
        mContext = context;
    }

    /** 点击正文中的图片：index为图片的序号，urls为用;连接的全部图片地址 */
    @JavascriptInterface
    public void showImages(String index, String urls) {
        Intent intent = new Intent(mContext, ImageShowActivity.class);
        intent.putExtra(ImageShowActivity.INDEX_URL, index);
        intent.putExtra(ImageShowActivity.IMAGES_URL, urls);
        mContext.startActivity(intent);
    }
}
