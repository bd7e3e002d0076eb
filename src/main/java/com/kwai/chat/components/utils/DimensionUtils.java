package com.kwai.chat.components.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimensionUtils {

    /**
     * Rounds to the nearest pixel: 2.5 dp at density 3 gives 8 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
