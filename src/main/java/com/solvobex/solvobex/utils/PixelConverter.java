/*
 * Converts dp to whole pixels by scaling with the screen density and rounding; for example, 7dp at
 * density 1.5 gives 10.5 + 0.5 = 11.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;

public class PixelConverter {

    /** dp转为px */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
