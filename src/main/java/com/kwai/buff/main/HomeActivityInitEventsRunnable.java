/*
 * Runnable whose run calls postInitEvents on the given HomeActivityInitCallback, so that call can
 * be posted or scheduled like any other task.
 */
package com.kwai.buff.main;

final class HomeActivityInitEventsRunnable implements Runnable {

    private final HomeActivityInitCallback task;

    private HomeActivityInitEventsRunnable(HomeActivityInitCallback task) {
        this.task = task;
    }

    public static Runnable create(HomeActivityInitCallback task) {
        return new HomeActivityInitEventsRunnable(task);
    }

    @Override
    public void run() {
        task.postInitEvents();
    }
}
