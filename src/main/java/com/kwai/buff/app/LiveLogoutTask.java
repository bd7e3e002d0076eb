/*
 * A single shared Runnable that AppHelper.initApp posts to the main handler to sign out of the
 * live SDK through AppHelper.logout.
 */
package com.kwai.buff.app;

final class LiveLogoutTask implements Runnable {

    private static final LiveLogoutTask instance = new LiveLogoutTask();

    private LiveLogoutTask() {
    }

    public static Runnable getInstance() {
        return instance;
    }

    @Override
    public void run() {
        AppHelper.logout();
    }
}
