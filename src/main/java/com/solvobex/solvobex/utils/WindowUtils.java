/*
 * Screen helpers: the width in pixels, dp-to-pixel conversion, and sizes scaled by screen width.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;

public class WindowUtils {

    /** 设计稿的屏幕宽度(dp) */
    private static final float DESIGN_WIDTH_DP = 360f;

    /** 按屏幕宽度缩放字号 */
    public static float getScalePX(Context context, float size) {
        // Scales linearly against a 360 dp design width, so 14 on a screen 411 dp wide gives 14 ×
        // 411 / 360 ≈ 15.98.
        return size * context.getResources().getConfiguration().screenWidthDp / DESIGN_WIDTH_DP;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        return PixelConverter.dip2px(context, dpValue);
    }
}
