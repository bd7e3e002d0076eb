/*
 * Wraps a GL texture and, unless textureOnly is set, a framebuffer object with that texture as its
 * color attachment, sized width×height with the filters, wrap modes and formats from
 * TextureOptions. init must run on a thread with a current GL context before activate or
 * getTextureId are of use; it saves and restores the bound framebuffer so creating one does not
 * change the caller's render target. activate binds the framebuffer and sets the viewport to its
 * size, and release deletes only the objects that init created.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class FrameBuffer {
    /**
     * Single-element arrays because the GLES20 gen and delete calls take an array and an offset.
     */
    private int[] framebufferId = new int[1];
    private int[] textureId = new int[1];
    private int width, height;
    private boolean framebufferCreated;
    private boolean textureCreated;
    private TextureOptions options;
    /**
     * When true, init creates only a texture with its parameters and no storage, and framebufferId
     * stays 0, so activate binds the default framebuffer.
     */
    private boolean textureOnly;

    public FrameBuffer(int width, int height, TextureOptions options, boolean textureOnly) {
        this.width = width;
        this.height = height;
        this.options = options;
        this.textureOnly = textureOnly;
        this.textureId[0] = 0;
    }

    public FrameBuffer(int width, int height, TextureOptions options) {
        this(width, height, options, false);
    }

    public void init() {
        VPOpenGlUtils.saveFramebuffer();
        if(this.textureOnly) {
            createTexture();
            this.framebufferId[0] = 0;
        }else {
            createFramebuffer();
        }
        VPOpenGlUtils.restoreFramebuffer();
    }

    public void activate() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        // The viewport is set to this buffer's size and not restored; callers drawing elsewhere
        // afterwards must set their own.
        GLES20.glViewport(0, 0, width, height);
    }

    public int getTextureId() {
        return textureId[0];
    }

    public void release() {
        // The flags and non-zero ids skip objects that were never created, so release before init
        // deletes nothing.
        if (framebufferCreated && this.framebufferId[0]!=0) {
            GLES20.glDeleteFramebuffers(1, this.framebufferId, 0);
        }

        if (textureCreated && this.textureId[0]!=0) {
            GLES20.glDeleteTextures(1, this.textureId, 0);
        }
    }

    private void createTexture() {
        // Creation happens on texture unit 1, which is left active with this texture bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glGenTextures(1, this.textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, this.options.minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, this.options.magFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, this.options.wrapS);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, this.options.wrapT);
        this.textureCreated = true;
    }

    private void createFramebuffer() {
        GLES20.glGenFramebuffers(1, this.framebufferId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId[0]);

        createTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
        // Null data allocates width×height storage without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, this.options.internalFormat, width, height, 0, this.options.format, this.options.type, null);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId[0], 0);
        this.framebufferCreated = true;
        this.textureCreated = true;
    }
}
