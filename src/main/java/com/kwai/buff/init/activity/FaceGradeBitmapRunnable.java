/*
 * Carries a captured bitmap and the face it was taken for to the handler. run hands both to
 * processFaceCapture, which saves the images and uploads the face; the fields hold the values
 * exactly as passed to create.
 */
package com.kwai.buff.init.activity;

import android.graphics.Bitmap;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

final class FaceGradeBitmapRunnable implements Runnable
{
    private final FaceGradeActivity activity;
    private final Bitmap bitmap;
    private final FaceInfo faceModel;
    
    private FaceGradeBitmapRunnable(final FaceGradeActivity activity, final Bitmap bitmap, final FaceInfo faceModel) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.faceModel = faceModel;
    }
    
    public static Runnable create(final FaceGradeActivity activity, final Bitmap bitmap, final FaceInfo faceModel) {
        return new FaceGradeBitmapRunnable(activity, bitmap, faceModel);
    }
    
    public void run() {
        this.activity.processFaceCapture(this.bitmap, this.faceModel);
    }
}
