/*
 * A Runnable carrying a BaseActivity and a text. When run, it calls showToast on that activity.
 * postToast posts it on the main-looper handler, so the toast shows on the main thread.
 */
package com.kwai.buff.ui.baseactivity;

final class ToastRunnable implements Runnable {

    private final BaseActivity activity;
    private final CharSequence text;

    private ToastRunnable(BaseActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    public static Runnable create(BaseActivity activity, CharSequence text) {
        return new ToastRunnable(activity, text);
    }

    @Override
    public void run() {
        activity.showToast(text);
    }
}
