/*
 * Runnable posted to the main handler that calls handleSuccess after the report has been accepted.
 */
package com.kwai.buff.feedback;

final class FeedBackSuccessTask implements Runnable {
    private final FeedBackActivity activity;

    private FeedBackSuccessTask(FeedBackActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(FeedBackActivity activity) {
        return new FeedBackSuccessTask(activity);
    }

    @Override
    public void run() {
        activity.handleSuccess();
    }
}
