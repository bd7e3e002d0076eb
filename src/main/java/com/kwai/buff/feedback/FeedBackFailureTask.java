/*
 * Runnable posted to the main handler that calls the activity's handleFailure, moving a failed
 * upload or report result onto the UI thread.
 */
package com.kwai.buff.feedback;

final class FeedBackFailureTask implements Runnable {
    private final FeedBackActivity activity;

    private FeedBackFailureTask(FeedBackActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(FeedBackActivity activity) {
        return new FeedBackFailureTask(activity);
    }

    @Override
    public void run() {
        activity.handleFailure();
    }
}
