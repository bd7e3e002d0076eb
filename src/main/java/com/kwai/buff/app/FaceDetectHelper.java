package com.kwai.buff.app;

import android.graphics.ImageFormat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.kwai.buff.event.FaceModelReadyEvent;
import com.kwai.buff.event.LoadTraceDataEvent;
import com.kwai.buff.event.TraceDataLoadedEvent;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.facedetect.FaceppFaceDetect;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Face++ tracking for the camera preview. The tracker's model (AppHelper.getFaceModelPath) is
 * loaded when a screen asks for it (LoadTraceDataEvent) or when the model copy finishes
 * (FaceModelReadyEvent), whichever comes last; TraceDataLoadedEvent (sticky) then tells the screens
 * that faces can be found. detectFaces runs on the GL thread with one NV21 frame and keeps its
 * result for getFacePoints.
 */
public class FaceDetectHelper implements FacePointsListener {

    private final FaceppFaceDetect detector;
    private volatile FaceInfo[] facePoints;
    private boolean registered;
    private boolean resumed;

    public FaceDetectHelper(FragmentActivity activity) {
        detector = new FaceppFaceDetect(activity, AppHelper.getFaceModelPath());
        detector.setCameraFacing(true);
        detector.setCallback(this);
    }

    public synchronized void setInputSize(int width, int height) {
        detector.setInputDataFormat(width, height, ImageFormat.NV21);
    }

    /**
     * Degrees the camera image is turned on screen; the tracker takes it at its next resume.
     */
    public synchronized void setCameraRotation(int rotation) {
        detector.setCameraRotation(rotation);
        if (resumed) {
            detector.resume();
        }
    }

    public synchronized void resume() {
        resumed = true;
        detector.resume();
    }

    public synchronized void pause() {
        resumed = false;
        detector.pause();
        facePoints = null;
    }

    public synchronized void release() {
        if (registered) {
            registered = false;
            EventBusHelper.unregister(this);
        }
        resumed = false;
        detector.pause();
        detector.destroy();
        facePoints = null;
    }

    /**
     * Once per helper: the camera thread calls it on every camera start.
     */
    public synchronized void registerEventBus() {
        if (!registered) {
            registered = true;
            EventBusHelper.register(this);
        }
    }

    /**
     * The faces of the last detected frame, or null when it had none.
     */
    public FaceInfo[] getFacePoints() {
        return facePoints;
    }

    public synchronized FaceInfo[] detectFaces(byte[] nv21, int width, int height) {
        detector.detect(nv21, width, height);
        return facePoints;
    }

    @Override
    public void onFacePoints(byte[] frameData, FaceInfo[] faces) {
        facePoints = faces;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(LoadTraceDataEvent event) {
        loadTraceData();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onEvent(FaceModelReadyEvent event) {
        loadTraceData();
    }

    /**
     * Does nothing until the model file is in place; FaceModelReadyEvent comes when it is.
     */
    private synchronized void loadTraceData() {
        String modelPath = AppHelper.getFaceModelPath();
        if (TextUtils.isEmpty(modelPath)) {
            Tracer.verbose("FaceDetectHelper face model not ready");
            return;
        }
        detector.setTrackDataFilePath(modelPath);
        if (resumed) {
            detector.resume();
        }
        EventBusHelper.postSticky(new TraceDataLoadedEvent());
    }
}
