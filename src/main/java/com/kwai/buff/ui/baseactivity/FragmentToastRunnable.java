/*
 * A Runnable carrying an activity and a text. When run, it calls that activity's showToast.
 * postToast posts it to the activity's main-looper handler, so the toast is shown on the main
 * thread.
 */
package com.kwai.buff.ui.baseactivity;

final class FragmentToastRunnable implements Runnable {

    private final BaseFragmentActivity activity;
    private final CharSequence text;

    private FragmentToastRunnable(BaseFragmentActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    public static Runnable create(BaseFragmentActivity activity, CharSequence text) {
        return new FragmentToastRunnable(activity, text);
    }

    @Override
    public void run() {
        activity.showToast(text);
    }
}
