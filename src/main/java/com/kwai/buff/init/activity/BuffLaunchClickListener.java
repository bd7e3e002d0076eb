package com.kwai.buff.init.activity;

import android.view.View;

/**
 * Click listener that forwards the clicked view and the bound activity to
 * BuffLaunchActivity.openAppSettings.
 */
final class BuffLaunchClickListener implements View.OnClickListener {
    private final BuffLaunchActivity activity;

    private BuffLaunchClickListener(final BuffLaunchActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final BuffLaunchActivity activity) {
        return new BuffLaunchClickListener(activity);
    }

    public void onClick(final View view) {
        activity.openAppSettings(view);
    }
}
