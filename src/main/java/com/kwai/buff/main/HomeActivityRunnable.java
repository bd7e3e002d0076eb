/*
 * Runnable whose run calls stopAlreadyAnimation on the given HomeActivity, so that call can be
 * posted or delayed as a task.
 */
package com.kwai.buff.main;

final class HomeActivityRunnable implements Runnable {

    private final HomeActivity activity;

    private HomeActivityRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(HomeActivity activity) {
        return new HomeActivityRunnable(activity);
    }

    @Override
    public void run() {
        activity.stopAlreadyAnimation();
    }
}
