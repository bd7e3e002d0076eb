/*
 * Abstracts the camera operations a preview pipeline needs. It can route preview frames to a
 * SurfaceTexture, add and remove Camera.PreviewCallback receivers, read parameters and preview
 * size, and start or stop the preview.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * A wrapper of Camera APIs
 */
public interface CameraController {

    void setPreviewTexture(SurfaceTexture previewTexture) throws IOException;

    void setPreviewCallback(Camera.PreviewCallback callback);

    void removePreviewCallback(Camera.PreviewCallback callback);

    Camera.Parameters getCameraParameters();

    CameraController.PreviewSize getPreviewSize();

    void startPreview();

    void stopPreview();

    /**
     * A plain, mutable pair of width and height, returned by getPreviewSize.
     */
    public static class PreviewSize {
        public int width, height;

        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
