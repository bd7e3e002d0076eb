/*
 * Keeps dip2px callers working by converting dp to pixels through DimensionUtils.dpToPx.
 */
package com.kwai.chat.components.display;

import android.content.Context;

import com.kwai.chat.components.utils.DimensionUtils;

/**
 * Older name of {@link DimensionUtils}.
 */
public class DisplayUtils {

    public static int dip2px(Context context, float dp) {
        return DimensionUtils.dpToPx(context, dp);
    }
}
