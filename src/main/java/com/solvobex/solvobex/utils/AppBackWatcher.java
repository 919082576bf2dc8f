/*
 * Process-wide holder of a single back-press listener. A page registers with startWatch, and a
 * later registration replaces the earlier one. sendNotification returns false when no listener is
 * set or when the listener declines the press.
 */
package com.solvobex.solvobex.utils;

/**
 * 把返回键交给当前显示的页面处理
 */
public class AppBackWatcher {

    private static AppBackWatcher sInstance;

    private BackPressListener mListener;

    public static synchronized AppBackWatcher instance() {
        if (sInstance == null) {
            sInstance = new AppBackWatcher();
        }
        return sInstance;
    }

    public void startWatch(BackPressListener listener) {
        mListener = listener;
    }

    public void stopWatch() {
        mListener = null;
    }

    /** 返回true表示返回键已被页面处理 */
    public boolean sendNotification() {
        return mListener != null && mListener.onBackPressed();
    }

    public interface BackPressListener {
        boolean onBackPressed();
    }
}
