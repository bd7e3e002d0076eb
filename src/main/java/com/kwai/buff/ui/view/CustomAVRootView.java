/*
 * Root video view that lets one extra GL renderer, set with setCustomRenderer, share its GL
 * surface. Surface-created and surface-changed events go first to the superclass and then to the
 * extra renderer. On each frame both draw, in an order chosen by setSuperDraw. The viewport is
 * saved before the extra renderer draws and restored after, so any viewport that renderer sets
 * does not carry over.
 */
package com.kwai.buff.ui.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.kwai.chat.components.tracer.Tracer;
import com.tencent.ilivesdk.view.AVRootView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CustomAVRootView extends AVRootView {

    private static final String TAG = CustomAVRootView.class.getSimpleName();

    /**
     * Optional; every callback checks it for null, so the view draws only its own content until
     * one is set.
     */
    private GLSurfaceView.Renderer mRenderer;
    private boolean mUseSuperDraw = false;

    public CustomAVRootView(Context context) {
        super(context);
    }

    public CustomAVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        Tracer.verbose(TAG + " onSurfaceCreated");
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        super.onSurfaceChanged(gl, w, h);
        Tracer.verbose(TAG + " onSurfaceChanged");
        if (mRenderer != null) {
            mRenderer.onSurfaceChanged(gl, w, h);
        }
    }

    public void setSuperDraw(boolean superDraw) {
        mUseSuperDraw = superDraw;
    }

    public boolean isUseSuperDraw() {
        return mUseSuperDraw;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // When true, the extra renderer draws first and the superclass draws over it; otherwise
        // the superclass draws first and the extra renderer draws on top.
        if (mUseSuperDraw) {
            int[] dimensions = new int[4];
            // GL_VIEWPORT fills x, y, width and height, which are exactly the four arguments
            // glViewport takes back below.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, IntBuffer.wrap(dimensions));
            if (mRenderer != null) {
                mRenderer.onDrawFrame(gl);
            }
            GLES20.glViewport(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
            super.onDrawFrame(gl);
        } else {
            super.onDrawFrame(gl);
            int[] dimensions = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, IntBuffer.wrap(dimensions));
            if (mRenderer != null) {
                mRenderer.onDrawFrame(gl);
            }
            GLES20.glViewport(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
        }
    }
}
