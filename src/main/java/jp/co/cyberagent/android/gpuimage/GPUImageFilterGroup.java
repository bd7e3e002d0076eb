package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Runs its filters one after another: each one but the last draws into its own offscreen buffer,
 * whose texture the next one reads. The last one draws into the target bound by the caller.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    protected List<GPUImageFilter> mFilters;
    private FrameBuffer[] mFrameBuffers;

    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    /**
     * A null list starts an empty group.
     */
    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters != null ? filters : new ArrayList<GPUImageFilter>();
        mGLCubeBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
        mGLTextureBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter != null) {
            mFilters.add(filter);
        }
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        destroyFrameBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        destroyFrameBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        if (mFilters.size() > 0) {
            mFrameBuffers = new FrameBuffer[mFilters.size() - 1];
            for (int i = 0; i < mFrameBuffers.length; i++) {
                mFrameBuffers[i] = new FrameBuffer(width, height, TextureOptions.createDefault());
                mFrameBuffers[i].init();
            }
        }
    }

    /**
     * Only the first filter gets the caller's coordinates; the later ones read a whole offscreen
     * texture with the plain quad. Nothing is drawn before the output size is known.
     */
    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mFrameBuffers == null) {
            return;
        }
        int previousTexture = textureId;
        VPOpenGlUtils.saveFramebuffer();
        for (int i = 0; i < mFilters.size(); i++) {
            boolean isNotLast = i < mFilters.size() - 1;
            if (isNotLast) {
                mFrameBuffers[i].activate();
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else {
                VPOpenGlUtils.restoreFramebuffer();
            }
            GPUImageFilter filter = mFilters.get(i);
            if (i == 0) {
                filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
            } else {
                filter.onDraw(previousTexture, mGLCubeBuffer, mGLTextureBuffer);
            }
            if (isNotLast) {
                previousTexture = mFrameBuffers[i].getTextureId();
            }
        }
    }

    private void destroyFrameBuffers() {
        if (mFrameBuffers != null) {
            for (FrameBuffer frameBuffer : mFrameBuffers) {
                frameBuffer.release();
            }
            mFrameBuffers = null;
        }
    }
}
