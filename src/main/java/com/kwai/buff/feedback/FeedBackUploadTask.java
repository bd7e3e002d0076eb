/*
 * Runnable submitted to the IO pool by commitFeedback; it runs the activity's uploadLogs off the
 * main thread.
 */
package com.kwai.buff.feedback;

final class FeedBackUploadTask implements Runnable {
    private final FeedBackActivity activity;

    private FeedBackUploadTask(FeedBackActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(FeedBackActivity activity) {
        return new FeedBackUploadTask(activity);
    }

    @Override
    public void run() {
        activity.uploadLogs();
    }
}
