package com.solvobex.solvobex.ui.common;

import android.support.v4.app.Fragment;

/**
 * Fragment 显示隐藏，会调用
 */
public abstract class SLFragment extends Fragment {
    // 显示
    public abstract void onShow();
    // 隐藏
    public abstract void onHide();
}
