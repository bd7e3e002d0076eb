/*
 * Delays the picture by copying each incoming frame into the next slot of a ring of offscreen
 * targets, then drawing either the live input or the slot due to be overwritten next. The ring and
 * its counters are cleared whenever the output size changes or the filter is destroyed, so the
 * delay restarts.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;

import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.TextureOptions;
import jp.co.cyberagent.android.gpuimage.VPOpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Shows the oldest of the last totalFrameCount frames, which are kept in a ring of that many
 * targets; until the ring is full the current frame shows.
 */
public class GPUImageDelayFilter extends GPUImageFilter {
    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mTexture = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private final FrameBuffer[] mFrames;
    private int mNext = 0;
    private int mStored = 0;

    public GPUImageDelayFilter(int frameCount) {
        // A count of 0 or below still gives one slot, and one slot gives no delay.
        mFrames = new FrameBuffer[Math.max(frameCount, 1)];
    }

    public static GPUImageDelayFilter create(Context context, int width, int height, MagicEmojiConfig.DelayConfig config) {
        return new GPUImageDelayFilter(config == null ? 1 : config.mTotalFrameCount);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The stored frames have the old size, so later draws rebuild the slots lazily at the new
        // one.
        releaseFrames();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (mFrames[mNext] == null) {
            mFrames[mNext] = new FrameBuffer(getOutputWidth(), getOutputHeight(), TextureOptions.createDefault());
            mFrames[mNext].init();
        }
        // The input is written into the slot between saving and restoring the bound target, so the
        // second draw below goes to the target that was bound before.
        VPOpenGlUtils.saveFramebuffer();
        mFrames[mNext].activate();
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        VPOpenGlUtils.restoreFramebuffer();
        mNext = (mNext + 1) % mFrames.length;
        mStored = Math.min(mStored + 1, mFrames.length);
        // With 3 slots, draws 1 and 2 show the live frame. Draw 3 writes slot 2 and mNext wraps to
        // 0, which holds frame 1, so from then on the output lags by two frames. Once the ring is
        // full every slot has been written, so mFrames[mNext] is not null here.
        if (mStored < mFrames.length) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            // The slot already holds the frame drawn through the caller's buffers, so it is drawn
            // back with the plain full-frame quad.
            super.onDraw(mFrames[mNext].getTextureId(), mCube, mTexture);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseFrames();
    }

    private void releaseFrames() {
        for (int i = 0; i < mFrames.length; ++i) {
            if (mFrames[i] != null) {
                mFrames[i].release();
                mFrames[i] = null;
            }
        }
        mNext = 0;
        mStored = 0;
    }
}
