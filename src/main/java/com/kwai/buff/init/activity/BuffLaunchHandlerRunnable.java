/*
 * Runnable that calls showPermissionPage on the BuffLaunchActivity passed to create when it runs,
 * and holds no other state.
 */
package com.kwai.buff.init.activity;

final class BuffLaunchHandlerRunnable implements Runnable
{
    private final BuffLaunchActivity activity;
    
    private BuffLaunchHandlerRunnable(final BuffLaunchActivity activity) {
        this.activity = activity;
    }
    
    public static Runnable create(final BuffLaunchActivity activity) {
        return new BuffLaunchHandlerRunnable(activity);
    }
    
    public void run() {
        this.activity.showPermissionPage();
    }
}
