/*
 * Runnable that, when run, asks the ProfileSettingActivity it was made with to refresh its list;
 * instances come only from create, since the constructor is private.
 */
package com.bralalin.setting;

final class ProfileRefreshTask implements Runnable {
    private final ProfileSettingActivity activity;

    private ProfileRefreshTask(ProfileSettingActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(ProfileSettingActivity activity) {
        return new ProfileRefreshTask(activity);
    }

    @Override
    public void run() {
        activity.refreshAdapter();
    }
}
