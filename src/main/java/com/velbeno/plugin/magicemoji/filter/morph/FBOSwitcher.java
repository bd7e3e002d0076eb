package com.velbeno.plugin.magicemoji.filter.morph;

import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.TextureOptions;
import jp.co.cyberagent.android.gpuimage.VPOpenGlUtils;

/**
 * An offscreen target of a fixed size that a filter draws into between the screen target it saved
 * and puts back. The framebuffer is made on the first switch, on the GL thread.
 */
public class FBOSwitcher {
    private final int mWidth;
    private final int mHeight;
    private final boolean mTextureOnly;
    private FrameBuffer mFrameBuffer;

    public FBOSwitcher(int width, int height, boolean textureOnly) {
        mWidth = width;
        mHeight = height;
        mTextureOnly = textureOnly;
    }

    /**
     * Remembers the bound framebuffer and viewport for switchScreenFBO.
     */
    public void saveScreenFBO() {
        VPOpenGlUtils.saveFramebuffer();
    }

    public void switchTempFBO() {
        if (mFrameBuffer == null) {
            mFrameBuffer = new FrameBuffer(mWidth, mHeight, TextureOptions.createDefault(), mTextureOnly);
            mFrameBuffer.init();
        }
        mFrameBuffer.activate();
    }

    public void switchScreenFBO() {
        VPOpenGlUtils.restoreFramebuffer();
    }

    /**
     * 0 before the first switchTempFBO.
     */
    public int getFBOTextureId() {
        return mFrameBuffer == null ? 0 : mFrameBuffer.getTextureId();
    }

    public void onDestroy() {
        if (mFrameBuffer != null) {
            mFrameBuffer.release();
            mFrameBuffer = null;
        }
    }
}
