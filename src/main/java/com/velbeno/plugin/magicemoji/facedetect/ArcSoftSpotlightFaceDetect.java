/*
 * Runs an ArcSpotlightProcessor that applies soften and bright beautify levels to camera frames,
 * and never reports face points. resume starts the processor, turns beautify on when either level
 * is positive and then sends the current size and format; setFaceBeautify restarts it with new
 * levels. detect hands a frame to the processor only while it is resumed and a level is positive,
 * and the processing callback copies the result back into that same frame array. Camera facing and
 * rotation choose a PointTransform that maps coordinates using the stored image size.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;

import com.arcsoft.livebroadcast.ArcSpotlightProcessor;
import com.arcsoft.livebroadcast.ArcSpotlightResult;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.plugin.magicemoji.util.FELogger;

import java.security.InvalidParameterException;

public class ArcSoftSpotlightFaceDetect implements FaceDetect {
    private int mCameraRotation;
    private boolean mDisableFaceDetect;
    private final ArcSpotlightProcessor mProcessor;
    private boolean mIsFrontCamera;
    /**
     * Frame size defaults to 640x480 until setInputDataFormat reports another; the Back90 and
     * Front270 transforms read these fields each time they are called.
     */
    private int mImageWidth = 640;
    private int mImageHeight = 480;
    // ArcSoft 的图像格式编号
    private int mImageFormat = 2050;
    /**
     * Holds the frame array last given to detect; the processing callback writes its result over
     * it.
     */
    private byte[] mCameraData;
    private final ArcSpotlightProcessor.a mProcessCallback;
    /**
     * Volatile because detect reads it without taking the lock that pause and resume hold.
     */
    private volatile boolean mResumed;
    /**
     * Starts as the front-camera 270-degree mapping until setCameraFacing or setCameraRotation
     * picks another.
     */
    PointTransform mPointTransform = new Front270Transform();

    public ArcSoftSpotlightFaceDetect(Context context) {
        mProcessor = new ArcSpotlightProcessor(context);
        mProcessCallback = new ArcSpotlightProcessor.a() {
            @Override
            public void onCallback(int i, ArcSpotlightResult result) {
                // Copies mCameraData.length bytes of the result into the array the caller passed
                // to detect, so the processed image replaces the input frame in place.
                System.arraycopy(result.a, 0, mCameraData, 0, mCameraData.length);
            }
        };

    }

    @Override
    public synchronized void setInputDataFormat(int width, int height, int format) {
        boolean changed = false;
        int i;
        // Maps the Android format to the processor's code: YV12 becomes 2049, NV21 becomes 2050,
        // and 1537 and 773 pass through unchanged. Any other value throws before any field
        // changes.
        switch (format) {
            case ImageFormat.YV12:
                i = 2049;
                break;
            case ImageFormat.NV21:
                i = 2050;
                break;
            case 1537:
                i = 1537;
                break;
            case 773:
                i = 773;
                break;
            default:
                throw new InvalidParameterException("arcsoft only support NV21 and YV12.");
        }
        if (width != mImageWidth) {
            mImageWidth = width;
            changed = true;
        }
        if (height != mImageHeight) {
            mImageHeight = height;
            changed = true;
        }
        if (i != mImageFormat) {
            mImageFormat = i;
            changed = true;
        }
        // Only reconfigures a running processor; while paused, the new values are stored and
        // resume sends them.
        if (changed) {
            if (mResumed) {
                mProcessor.a(mImageWidth, mImageHeight, mImageFormat);
            }
        }
    }

    @Override
    public synchronized void setTrackDataFilePath(String trackDataFilePath) {

    }

    @Override
    public synchronized void pause() {
        if (mResumed) {
            mProcessor.a();
            mResumed = false;
        }
    }

    @Override
    public synchronized void resume() {
        // A second resume pauses first, so the processor is stopped before it is started again.
        if (mResumed) {
            pause();
        }
        mProcessor.a(null, 4);
        // Beautify is switched on only when either level is positive; with both at zero, detect
        // also skips every frame.
        if (mBright > 0 || mSoften > 0) {
            mProcessor.a(2);
            mProcessor.c(mBright);
            mProcessor.b(mSoften);
        }
        // Size and format are sent last, after the beautify settings.
        mProcessor.a(mImageWidth, mImageHeight, mImageFormat);
        mResumed = true;
    }

    @Override
    public void destroy() {
        pause();
    }

    @Override
    public void detect(byte[] cameraData, int width, int height) {
        if (mResumed
                && (mBright > 0 || mSoften > 0)) {
            FELogger.d("faceDetect", "use arcsoft beautify");
            mCameraData = cameraData;

            // The final flag is false only for format 773.
            mProcessor.a(cameraData, cameraData.length, mProcessCallback, mImageFormat != 773);
        }
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        mIsFrontCamera = isFront;
        checkCameraConfig();
    }

    @Override
    public void setCameraRotation(int rotation) {
        mCameraRotation = rotation;
        checkCameraConfig();
    }

    /**
     * A front camera at 270 degrees uses Front270, a front camera at any other rotation uses
     * Front90, and the back camera uses Back90 whatever the rotation.
     */
    private void checkCameraConfig() {
        if (mIsFrontCamera) {
            if (mCameraRotation == 270) {
                mPointTransform = new Front270Transform();
            } else {
                mPointTransform = new Front90Transform();
            }
        } else {
            mPointTransform = new Back90Transform();
        }
    }

    /**
     * Both levels default to 50, so beautify is active from the first resume.
     */
    private int mSoften = 50;
    private int mBright = 50;

    @Override
    public void setCallback(FacePointsListener facePointsListener) {

    }

    @Override
    public synchronized void setFaceBeautify(int soften, int bright) {
        mSoften = soften;
        mBright = bright;

        // resume runs even if the detector was paused, so changing the levels also starts the
        // processor.
        pause();
        resume();
    }

    @Override
    public synchronized void setMaxFaceCount(int count) {

    }

    @Override
    public synchronized void setDisableFaceDetect(boolean disableFaceDetect) {
    }

    @Override
    public void setMode(String mode) {

    }

    @Override
    public void setDetectInterval(int interval) {

    }

    /**
     * With the default height of 480, point (100, 30) maps to (450, 100).
     */
    private class Back90Transform implements PointTransform {
        @Override
        public PointF transform(float x, float y) {
            return new PointF(mImageHeight - y, x);
        }
    }

    /**
     * Swaps the axes, so (100, 30) becomes (30, 100).
     */
    private class Front90Transform implements PointTransform {
        @Override
        public PointF transform(float x, float y) {
            return new PointF(y, x);
        }
    }

    /**
     * Swaps and mirrors both axes: with a 640x480 frame, (100, 30) maps to (450, 540).
     */
    private class Front270Transform implements PointTransform {
        @Override
        public PointF transform(float x, float y) {
            return new PointF(mImageHeight - y, mImageWidth - x);
        }
    }
}
