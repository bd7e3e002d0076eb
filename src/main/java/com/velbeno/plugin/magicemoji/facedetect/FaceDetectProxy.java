/*
 * Fans each FaceDetect call out to two detectors: FaceppFaceDetect for face points and
 * ArcSoftSpotlightFaceDetect for beautify. Format, facing, rotation, pause, destroy and detect go
 * to both. Path, callback, face count, disable, mode and interval go only to Facepp. The beautify
 * strategy type decides whether ArcSoft runs: only type 0 resumes it or passes beautify levels to
 * it, and any other type pauses it on setFaceBeautify.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.app.Activity;

import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.plugin.magicemoji.util.BeautifyStrategy;

public class FaceDetectProxy implements FaceDetect {
    private FaceppFaceDetect mFaceppFaceDetect;
    private ArcSoftSpotlightFaceDetect mArcSoftSpotlightFaceDetect;

    @BeautifyStrategy.BeautifyStrategyType
    private int mBeautifyStrategyType = 1;

    public FaceDetectProxy(Activity context) {
        this(context, null);
    }

    public FaceDetectProxy(Activity context, String faceSdkSmallModelPath) {
        mArcSoftSpotlightFaceDetect = new ArcSoftSpotlightFaceDetect(context);
        mFaceppFaceDetect = new FaceppFaceDetect(context, faceSdkSmallModelPath);
    }

    @Override
    public void setInputDataFormat(int cameraWidth, int cameraHeight, int format) {
        mFaceppFaceDetect.setInputDataFormat(cameraWidth, cameraHeight, format);
        // Facepp is updated first, so an unsupported format still reaches Facepp before ArcSoft
        // throws.
        mArcSoftSpotlightFaceDetect.setInputDataFormat(cameraWidth, cameraHeight, format);
    }

    @Override
    public void setTrackDataFilePath(String trackDataFilePath) {
        mFaceppFaceDetect.setTrackDataFilePath(trackDataFilePath);
    }

    @Override
    public void pause() {
        mFaceppFaceDetect.pause();
        mArcSoftSpotlightFaceDetect.pause();
    }

    @Override
    public void resume() {
        // Facepp always resumes; ArcSoft resumes only under strategy 0.
        if(mBeautifyStrategyType == 0) {
            mArcSoftSpotlightFaceDetect.resume();
        }
        mFaceppFaceDetect.resume();

    }

    @Override
    public void destroy() {
        mArcSoftSpotlightFaceDetect.destroy();
        mFaceppFaceDetect.destroy();
    }

    @Override
    public void detect(byte[] data, int width, int height) {
        mFaceppFaceDetect.detect(data, width, height);
        // Facepp sees each frame before ArcSoft is given it, since ArcSoft's callback writes its
        // result back into data.
        mArcSoftSpotlightFaceDetect.detect(data, width, height);
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        mFaceppFaceDetect.setCameraFacing(isFront);
        mArcSoftSpotlightFaceDetect.setCameraFacing(isFront);
    }

    @Override
    public void setCameraRotation(int rotation) {
        mFaceppFaceDetect.setCameraRotation(rotation);
        mArcSoftSpotlightFaceDetect.setCameraRotation(rotation);
    }

    @Override
    public void setCallback(FacePointsListener facePointsListener) {
        mFaceppFaceDetect.setCallback(facePointsListener);
    }

    @Override
    public void setFaceBeautify(int soften, int bright) {
        if(mBeautifyStrategyType == 0) {
            mArcSoftSpotlightFaceDetect.setFaceBeautify(soften, bright);

        } else {
            // Any strategy other than 0 stops ArcSoft, so switching away from 0 takes effect here.
            mArcSoftSpotlightFaceDetect.pause();
        }
    }

    @Override
    public void setMaxFaceCount(int maxFaceCount) {
        mFaceppFaceDetect.setMaxFaceCount(maxFaceCount);
    }

    @Override
    public void setDisableFaceDetect(boolean isDisabled) {
        mFaceppFaceDetect.setDisableFaceDetect(isDisabled);
    }

    @Override
    public void setMode(String mode) {
        mFaceppFaceDetect.setMode(mode);
    }

    @Override
    public void setDetectInterval(int interval) {
        mFaceppFaceDetect.setDetectInterval(interval);
    }

    /**
     * Only stores the type; the next resume or setFaceBeautify applies it.
     */
    public void switchBeautifyStrategy(@BeautifyStrategy.BeautifyStrategyType int type) {
        mBeautifyStrategyType = type;
    }
}
