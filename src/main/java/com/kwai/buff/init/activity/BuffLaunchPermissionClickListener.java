package com.kwai.buff.init.activity;

import android.view.View;

/**
 * Click listener that passes the fixed permissions array and the clicked view to
 * BuffLaunchActivity.requestMissingPermissions. The array is stored as given.
 */
final class BuffLaunchPermissionClickListener implements View.OnClickListener
{
    private final BuffLaunchActivity activity;
    private final String[] permissions;
    
    private BuffLaunchPermissionClickListener(final BuffLaunchActivity activity, final String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }
    
    public static View.OnClickListener create(final BuffLaunchActivity activity, final String[] permissions) {
        return new BuffLaunchPermissionClickListener(activity, permissions);
    }
    
    public void onClick(final View view) {
        this.activity.requestMissingPermissions(this.permissions, view);
    }
}
