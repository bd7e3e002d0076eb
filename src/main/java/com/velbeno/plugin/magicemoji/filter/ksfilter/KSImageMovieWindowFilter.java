/*
 * Replaces the frame with a still image and draws the camera input, scaled down, into one
 * rectangle of that image. The constructor turns the fractional window into clip-space vertices
 * once. onInit uploads the still. onDraw draws the still across the whole target and then draws
 * the entire input texture into the window rectangle. If the still did not load, the input passes
 * through unchanged.
 */
package com.velbeno.plugin.magicemoji.filter.ksfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * A movie still (dir/<name>.png) over the whole frame with the camera showing through a window of
 * it: x, y, w, h give the window as fractions of the frame, from the top left.
 */
public class KSImageMovieWindowFilter extends GPUImageFilter {
    /**
     * Flips v against CUBE_VERTICES, so the still's top row appears at the top of the frame.
     */
    private static final float[] IMAGE_COORDINATES = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private final Bitmap mStill;
    private int mStillTexture = OpenGlUtils.NO_TEXTURE;
    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mImage = TextureRotationUtil.toFloatBuffer(IMAGE_COORDINATES);
    /**
     * 32 bytes hold eight floats, the four x, y vertices of the window.
     */
    private final FloatBuffer mWindow = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public KSImageMovieWindowFilter(Bitmap still, float x, float y, float w, float h) {
        mStill = still;
        // The position is reset to 0 so that the draw reads the buffer from its first vertex.
        mWindow.put(windowQuad(x, y, w, h)).position(0);
    }

    /**
     * Null without a config.
     */
    public static KSImageMovieWindowFilter create(Context context, String dir, MagicEmojiConfig.ImitateConfig config) {
        if (config == null) {
            return null;
        }
        Bitmap still = new FileBitmapLoader().loadBitmap(dir + "/" + config.mFileName + ".png");
        return new KSImageMovieWindowFilter(still, config.mPositionX, config.mPotisionY, config.mWidth, config.mHeight);
    }

    /**
     * The window in clip space as a strip: bottom-left, bottom-right, top-left, top-right.
     */
    static float[] windowQuad(float x, float y, float w, float h) {
        // Example: x = 0.25, y = 0.25, w = 0.5, h = 0.5 gives l = -0.5, r = 0.5, t = 0.5 and b =
        // -0.5, the centred half of the frame. y is flipped because clip-space y grows upward.
        float l = x * 2 - 1, r = (x + w) * 2 - 1;
        float t = 1 - y * 2, b = 1 - (y + h) * 2;
        // Uses the same vertex order as CUBE_VERTICES, so the incoming texture coordinates map
        // onto this quad the way they map onto the full frame.
        return new float[]{l, b, r, b, l, t, r, t};
    }

    @Override
    public void onInit() {
        super.onInit();
        if (mStill != null) {
            mStillTexture = OpenGlUtils.loadTexture(mStill, OpenGlUtils.NO_TEXTURE, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mStillTexture}, 0);
        mStillTexture = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (mStillTexture == OpenGlUtils.NO_TEXTURE) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }
        // The still covers the whole target first and hides the frame.
        super.onDraw(mStillTexture, mCube, mImage);
        // The camera frame's own texture coordinates are reused, so the whole frame is squeezed
        // into the window rather than cropped to it.
        super.onDraw(textureId, mWindow, textureBuffer);
    }
}
