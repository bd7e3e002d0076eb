package com.kwai.chat.components.utils.screen;

import android.app.Activity;

import com.kwai.chat.components.context.GlobalContext;

/**
 * 屏幕尺寸
 */
public class ScreenHelper {

    /**
     * Reloads GlobalContext's screen size and density before a page does keyboard or layout maths
     * with them.
     */
    public static void init(Activity activity) {
        GlobalContext.init(activity);
    }
}
