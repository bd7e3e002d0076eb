package com.kwai.chat.components.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.kwai.chat.components.context.GlobalContext;

/**
 * 运行环境
 */
public class RuntimeUtils {

    /**
     * True when the user has restricted the app's background work (Android 9 and later).
     */
    public static boolean isRestricted() {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        ActivityManager am = (ActivityManager) GlobalContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }
}
