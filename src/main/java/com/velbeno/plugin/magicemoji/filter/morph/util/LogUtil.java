package com.velbeno.plugin.magicemoji.filter.morph.util;

import android.util.Log;

/**
 * Log levels of the morph filters, each writing under one tag.
 */
public enum LogUtil {
    INFO(Log.INFO),
    ERR(Log.ERROR);

    private static final String TAG = "morph";
    private final int mPriority;

    LogUtil(int priority) {
        mPriority = priority;
    }

    public void log(String msg) {
        Log.println(mPriority, TAG, msg);
    }
}
