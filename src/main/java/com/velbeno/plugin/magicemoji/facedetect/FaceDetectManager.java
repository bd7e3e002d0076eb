/*
 * Creates the FaceDetectProxy that callers use, hands it out, and forwards beautify strategy
 * switches to it.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.app.Activity;

import com.velbeno.plugin.magicemoji.util.BeautifyStrategy;

public class FaceDetectManager {
    private FaceDetect mFaceDetect;

    private static FaceDetectManager sFaceDetectManager;

    private FaceDetectManager(Activity context, String faceSdkSmallMode) {
        mFaceDetect = new FaceDetectProxy(context, faceSdkSmallMode);
    }

    /**
     * Each call builds a new manager and proxy and overwrites the static reference; nothing here
     * pauses or destroys the earlier detector.
     */
    public static FaceDetectManager newInstance(Activity context, String faceSdkSmallMode) {
        sFaceDetectManager = new FaceDetectManager(context, faceSdkSmallMode);
        return sFaceDetectManager;
    }

    public FaceDetect getFaceDetect() {
        return mFaceDetect;
    }

    /**
     * Only a FaceDetectProxy has a strategy to switch; any other detector is left as it is.
     */
    public void switchBeautifyStrategy(@BeautifyStrategy.BeautifyStrategyType int strategyType) {
        if(mFaceDetect instanceof FaceDetectProxy) {
            ((FaceDetectProxy)mFaceDetect).switchBeautifyStrategy(strategyType);
        }
    }
}
