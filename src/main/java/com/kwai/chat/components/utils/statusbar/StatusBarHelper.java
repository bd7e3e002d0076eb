/*
 * Keeps the older class name working by forwarding to StatusBarUtils.
 */
package com.kwai.chat.components.utils.statusbar;

import android.app.Activity;

/**
 * Older name of {@link StatusBarUtils}.
 */
public class StatusBarHelper {

    public static void setStatusBarColor(Activity activity, int colorResId) {
        // Delegates to the two-argument form, which leaves the status bar icons light.
        StatusBarUtils.setStatusBarColor(activity, colorResId);
    }
}
