/*
 * Handler task that calls showSecondCheckTip, which shows the tip onFaceDataReady posts whenever a
 * face fails checkFaceValid.
 */
package com.kwai.buff.init.activity;

final class FaceGradeCheckTip2Runnable implements Runnable
{
    private final FaceGradeActivity activity;
    
    private FaceGradeCheckTip2Runnable(final FaceGradeActivity activity) {
        this.activity = activity;
    }
    
    public static Runnable create(final FaceGradeActivity activity) {
        return new FaceGradeCheckTip2Runnable(activity);
    }
    
    public void run() {
        this.activity.showSecondCheckTip();
    }
}
