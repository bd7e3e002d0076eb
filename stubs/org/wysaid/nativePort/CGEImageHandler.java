// Stand-in for the image handler of the native CGE library (libCGE), which can't be had here. It
// keeps the handler's GL target (a texture and a framebuffer of the given size) so the callers'
// draw sequence runs, but it applies no filter: the CGE filter configs are only stored.
package org.wysaid.nativePort;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.wysaid.common.FrameBufferObject;
import org.wysaid.common.TextureDrawer;
import org.wysaid.common.TextureUtils;

public class CGEImageHandler {

    private int width;
    private int height;
    private int targetTexture;
    private int resultTexture;
    private FrameBufferObject framebuffer;
    private TextureDrawer drawer;
    private String filterConfig;

    public CGEImageHandler() {
    }

    /**
     * The bitmap becomes the result texture.
     */
    public boolean initWithBitmap(Bitmap bmp, boolean keepBitmap) {
        if (bmp == null) {
            return false;
        }
        resultTexture = TextureUtils.loadTexture(bmp);
        return initWithSize(bmp.getWidth(), bmp.getHeight(), keepBitmap);
    }

    public boolean initWithSize(int w, int h, boolean keepBitmap) {
        releaseTarget();
        width = w;
        height = h;
        targetTexture = TextureUtils.genBlankTexture(w, h);
        framebuffer = new FrameBufferObject();
        framebuffer.bindTexture(targetTexture);
        return true;
    }

    public void setFilterWithConfig(String config) {
        setFilterWithConfig(config, true, true);
    }

    public void setFilterWithConfig(String config, boolean shouldClearOlder, boolean shouldProcess) {
        filterConfig = config;
    }

    public int getResultTextureID() {
        return resultTexture;
    }

    public void bindTargetFBO() {
        framebuffer.bind();
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * No filter runs here: the target keeps what was drawn into it.
     */
    public void processFilters() {
    }

    public int getTargetTextureID() {
        return targetTexture;
    }

    public int getTargetFrameBufferID() {
        return framebuffer.getFramebufferId();
    }

    public void swapBufferFBO() {
    }

    /**
     * Draws the target texture into the current framebuffer and viewport.
     */
    public void drawResult() {
        if (drawer == null) {
            drawer = TextureDrawer.create();
        }
        drawer.drawTexture(targetTexture);
    }

    public void release() {
        releaseTarget();
        if (resultTexture != 0) {
            TextureUtils.deleteTexture(resultTexture);
            resultTexture = 0;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }

    private void releaseTarget() {
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
        if (targetTexture != 0) {
            TextureUtils.deleteTexture(targetTexture);
            targetTexture = 0;
        }
    }
}
