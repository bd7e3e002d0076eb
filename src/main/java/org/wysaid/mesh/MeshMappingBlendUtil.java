package org.wysaid.mesh;

import android.opengl.GLES20;

import org.wysaid.common.FrameBufferObject;
import org.wysaid.common.TextureDrawer;
import org.wysaid.common.TextureUtils;

/**
 * Mesh mapping with the caller's shaders, which may also read a background texture (sampler
 * backgroundTexture, unit 2), a scaled copy of the current input (sampler blendTexture, unit 3) and
 * the ring radius (float radius).
 */
public class MeshMappingBlendUtil extends MeshMappingUtil {

    private final String vsh;
    private final String fsh;
    private int backgroundTexture;
    private int blendTexture;
    private int blendWidth;
    private int blendHeight;
    private FrameBufferObject blendFramebuffer;
    private TextureDrawer drawer;

    protected MeshMappingBlendUtil(String vsh, String fsh) {
        this.vsh = vsh;
        this.fsh = fsh;
    }

    @Override
    protected String vertexShader() {
        return vsh;
    }

    @Override
    protected String fragmentShader() {
        return fsh;
    }

    /**
     * Returns null when the shaders fail to build.
     */
    public static MeshMappingBlendUtil create(String vsh, String fsh, int kpSize) {
        MeshMappingBlendUtil ret = new MeshMappingBlendUtil(vsh, fsh);
        if (!ret.init(kpSize)) {
            ret.release();
            return null;
        }
        return ret;
    }

    /**
     * Not owned: the caller deletes it.
     */
    public void setBackgroundTexture(int texture) {
        backgroundTexture = texture;
    }

    /**
     * Draws the input into the blend copy of width x height. This binds the copy's framebuffer and
     * sets the viewport. Returns false when the copy can't be made.
     */
    public boolean updateBlendTexture(int texture, int width, int height) {
        if (drawer == null) {
            drawer = TextureDrawer.create();
            if (drawer == null) {
                return false;
            }
        }
        if (blendTexture == 0 || blendWidth != width || blendHeight != height) {
            if (blendTexture != 0) {
                TextureUtils.deleteTexture(blendTexture);
            }
            blendTexture = TextureUtils.genBlankTexture(width, height);
            blendWidth = width;
            blendHeight = height;
            if (blendFramebuffer == null) {
                blendFramebuffer = new FrameBufferObject();
            }
            blendFramebuffer.bindTexture(blendTexture);
        }
        blendFramebuffer.bind();
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            return false;
        }
        GLES20.glViewport(0, 0, width, height);
        drawer.drawTexture(texture);
        return true;
    }

    public void setRadius(float radius) {
        program.bind();
        program.setUniform1f("radius", radius);
    }

    /**
     * render with the background and the blend copy bound as well.
     */
    public void renderBlend(int textureId, float srcx, float srcy, float dstx, float dsty) {
        program.bind();
        program.setUniform1i("backgroundTexture", 2);
        program.setUniform1i("blendTexture", 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTexture);
        render(textureId, srcx, srcy, dstx, dsty);
    }

    @Override
    public void release() {
        super.release();
        if (blendFramebuffer != null) {
            blendFramebuffer.release();
            blendFramebuffer = null;
        }
        if (blendTexture != 0) {
            TextureUtils.deleteTexture(blendTexture);
            blendTexture = 0;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
