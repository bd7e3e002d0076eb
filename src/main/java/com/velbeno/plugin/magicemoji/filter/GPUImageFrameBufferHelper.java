package com.velbeno.plugin.magicemoji.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.TextureOptions;
import jp.co.cyberagent.android.gpuimage.VPOpenGlUtils;

/**
 * A fixed number of offscreen targets of the output size that a filter draws through, between the
 * default target it saves and puts back.
 */
public class GPUImageFrameBufferHelper {
    private final FrameBuffer[] mFrameBuffers;

    public GPUImageFrameBufferHelper(int count) {
        mFrameBuffers = new FrameBuffer[count];
    }

    /**
     * Replaces the targets by new ones of width x height. Needs the GL context.
     */
    public void setupFrameBuffer(int width, int height) {
        destroyFrameBuffers();
        for (int i = 0; i < mFrameBuffers.length; ++i) {
            mFrameBuffers[i] = new FrameBuffer(width, height, TextureOptions.createDefault());
            mFrameBuffers[i].init();
        }
    }

    public void destroyFrameBuffers() {
        for (int i = 0; i < mFrameBuffers.length; ++i) {
            if (mFrameBuffers[i] != null) {
                mFrameBuffers[i].release();
                mFrameBuffers[i] = null;
            }
        }
    }

    public void saveDefaultFrameBuffer() {
        VPOpenGlUtils.saveFramebuffer();
    }

    public void restoreDefaultFrameBuffer() {
        VPOpenGlUtils.restoreFramebuffer();
    }

    /**
     * Draws go to target index from now on, cleared to transparent when clear is set.
     */
    public void activeFrameBuffer(int index, boolean clear) {
        mFrameBuffers[index].activate();
        if (clear) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    public int getTextureId(int index) {
        return mFrameBuffers[index].getTextureId();
    }
}
