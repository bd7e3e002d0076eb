package com.kwai.chat.components.core.utils;

import android.os.SystemClock;

/**
 * 快速点击判断
 */
public class ClickUtils {

    /**
     * Clicks closer together than this are treated as one.
     */
    private static final long MIN_CLICK_INTERVAL = 500;

    /**
     * Start value far enough back that the first click is never fast.
     */
    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * True when the previous accepted click was less than 500 ms ago. Only accepted clicks move
     * the reference time, so a steady stream of taps still gets one through every 500 ms.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
