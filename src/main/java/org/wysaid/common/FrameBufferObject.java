package org.wysaid.common;

import android.opengl.GLES20;

/**
 * A framebuffer that renders into a texture owned by the caller.
 */
public class FrameBufferObject {

    private int framebufferId;

    public FrameBufferObject() {
        int[] buf = new int[1];
        GLES20.glGenFramebuffers(1, buf, 0);
        framebufferId = buf[0];
    }

    /**
     * Binds the framebuffer and attaches the texture as its color target. It stays bound.
     */
    public void bindTexture(int texture) {
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            TextureUtils.checkGLError("FrameBufferObject - incomplete framebuffer");
        }
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    /**
     * The attached texture is left to its owner.
     */
    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
    }
}
