package com.kwai.buff.app;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.kwai.chat.components.tracer.Tracer;

import java.io.IOException;

/**
 * Holds one android.hardware.Camera for the preview: opened with a CameraConfig (NV21 frames of
 * width x height), previewing into a SurfaceTexture the renderer hands in later. The preview
 * fragment calls it from the camera thread, the GL thread and the main thread, so every method
 * is synchronized.
 */
public class CameraHelper {

    /**
     * What open() sets up: the camera id, the preview size and the display orientation in degrees.
     */
    public static class CameraConfig {
        public int displayOrientation;
        public int cameraId;
        public int width;
        public int height;
    }

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private int orientation;

    /**
     * Degrees to turn the camera image so it stands upright on a screen at screenRotation
     * (Surface.ROTATION_*); a front camera's image is mirrored, so its angle runs the other way.
     */
    public static int getDisplayOrientation(int screenRotation, int cameraId) {
        int degrees = 0;
        switch (screenRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Opens config.cameraId, closing a camera opened before. The preview starts here only when a
     * texture is given; otherwise setPreviewTexture starts it.
     */
    public synchronized void open(SurfaceTexture texture, CameraConfig config) throws IOException {
        release();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(config.cameraId, info);
        orientation = info.orientation;

        camera = Camera.open(config.cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(config.width, config.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(config.displayOrientation);
        cameraParameters = camera.getParameters();
        Tracer.verbose("CameraHelper open camera " + config.cameraId + " " + config.width + "x" + config.height);

        if (texture != null) {
            camera.setPreviewTexture(texture);
            camera.startPreview();
        }
    }

    public synchronized void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            Tracer.verbose("CameraHelper release camera");
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public synchronized void setPreviewTexture(SurfaceTexture texture) throws IOException {
        if (camera != null) {
            camera.setPreviewTexture(texture);
        }
    }

    /**
     * The sensor's mounting angle of the camera last opened (Camera.CameraInfo.orientation).
     */
    public synchronized int getOrientation() {
        return orientation;
    }

    /**
     * The parameters the camera last opened runs with; null before the first open.
     */
    public synchronized Camera.Parameters getCameraParameters() {
        return cameraParameters;
    }
}
