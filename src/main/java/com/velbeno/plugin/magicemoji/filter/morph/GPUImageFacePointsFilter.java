/*
 * Passes the first detected face's landmarks to a custom fragment shader as normalised uniforms.
 * setFaces only swaps a volatile array. Each draw reads that array once and queues a task that
 * writes the uniforms when the base filter draws.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A full-frame shader that reads the first face's points: uniform vec2 location0 .. location100,
 * each in 0..1 of the render size (y down), and float hasFace.
 */
public class GPUImageFacePointsFilter extends GPUImageFilter implements CameraStateSink {
    protected final int mWidth;
    protected final int mHeight;
    /**
     * One slot for each of location0 to location100. A name the shader lacks gets -1 and is
     * skipped when drawing.
     */
    private final int[] mLocationUniforms = new int[101];
    private int mHasFaceUniform;
    private volatile FaceInfo[] mFaces;

    public GPUImageFacePointsFilter(int width, int height, String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < mLocationUniforms.length; ++i) {
            mLocationUniforms[i] = GLES20.glGetUniformLocation(getProgram(), "location" + i);
        }
        mHasFaceUniform = GLES20.glGetUniformLocation(getProgram(), "hasFace");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Read once so the check and the queued task see the same array even if setFaces runs in
        // the meantime.
        final FaceInfo[] faces = mFaces;
        final boolean hasFace = faces != null && faces.length > 0 && faces[0].points != null;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(mHasFaceUniform, hasFace ? 1.0f : 0.0f);
                // Without a face only hasFace drops to 0, and the location uniforms keep their
                // last values.
                if (!hasFace) {
                    return;
                }
                for (int i = 0; i < mLocationUniforms.length && i < faces[0].points.length; ++i) {
                    if (mLocationUniforms[i] >= 0) {
                        // Divided by the constructor size, not the output size: point (360, 640)
                        // at 720x1280 becomes (0.5, 0.5).
                        GLES20.glUniform2f(mLocationUniforms[i], faces[0].points[i].x / mWidth,
                                faces[0].points[i].y / mHeight);
                    }
                }
            }
        });
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
        mFaces = faces;
    }

    /**
     * Only the faces matter here, and the other camera callbacks do nothing.
     */
    @Override
    public void setCameraRotation(int degrees) {
    }

    @Override
    public void setCameraFacing(boolean front) {
    }

    @Override
    public void setTextureSize(int width, int height) {
    }

    @Override
    public void setRecordingState(boolean recording) {
    }
}
