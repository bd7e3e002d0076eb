/*
 * Runnable that calls hideSplash on the BuffLaunchActivity passed to create when it runs, and does
 * nothing else.
 */
package com.kwai.buff.init.activity;

final class BuffLaunchUpdateRunnable implements Runnable
{
    private final BuffLaunchActivity activity;
    
    private BuffLaunchUpdateRunnable(final BuffLaunchActivity activity) {
        this.activity = activity;
    }
    
    public static Runnable create(final BuffLaunchActivity activity) {
        return new BuffLaunchUpdateRunnable(activity);
    }
    
    public void run() {
        this.activity.hideSplash();
    }
}
