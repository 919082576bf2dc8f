/*
 * Builds LinearLayout and RelativeLayout parameters from dp values, converting sizes and margins
 * to pixels through PixelConverter. Negative sizes pass through unchanged, so the framework
 * constants MATCH_PARENT (-1) and WRAP_CONTENT (-2) can be given directly.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 生成布局参数，尺寸单位为dp，负数为MATCH_PARENT/WRAP_CONTENT
 */
public class LayoutParamUtils {

    private static int size(Context context, int value) {
        // Only non-negative values are converted, so 48 becomes pixels while -2 stays
        // WRAP_CONTENT.
        return value < 0 ? value : PixelConverter.dip2px(context, value);
    }

    /** -1表示不设置边距 */
    private static int margin(Context context, int value) {
        // -1 gives a margin of 0; any other value, including other negatives, is converted from
        // dp.
        return value == -1 ? 0 : PixelConverter.dip2px(context, value);
    }

    public static RelativeLayout.LayoutParams relativeLayoutParams(Context context, int width, int height, int... rules) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size(context, width), size(context, height));
        // Each rule is added without an anchor view, so only parent-relative rules such as
        // CENTER_IN_PARENT or ALIGN_PARENT_TOP fit here.
        for (int rule : rules) {
            params.addRule(rule);
        }
        return params;
    }

    /** 边距按左、上、右、下的顺序，rule为-1表示不设置 */
    public static RelativeLayout.LayoutParams relativeLayoutParams(Context context, int width, int height,
                                                                   int left, int top, int right, int bottom, int rule) {
        RelativeLayout.LayoutParams params = relativeLayoutParams(context, width, height);
        params.setMargins(margin(context, left), margin(context, top), margin(context, right), margin(context, bottom));
        if (rule != -1) {
            params.addRule(rule);
        }
        return params;
    }

    /** 横向平分宽度，高度为height */
    public static LinearLayout.LayoutParams linearLayoutParams(Context context, int height) {
        // A width of 0 with weight 1 makes siblings built the same way share the row equally.
        return new LinearLayout.LayoutParams(0, size(context, height), 1);
    }

    public static LinearLayout.LayoutParams linearLayoutParams(Context context, int width, int height) {
        return new LinearLayout.LayoutParams(size(context, width), size(context, height));
    }

    /** topMargin为上边距 */
    public static LinearLayout.LayoutParams linearLayoutParams(Context context, int width, int height, int topMargin) {
        LinearLayout.LayoutParams params = linearLayoutParams(context, width, height);
        // Only the top margin is set; the other margins keep their default of 0.
        params.topMargin = margin(context, topMargin);
        return params;
    }
}
