/*
 * Renders the user's name and avatar into a bitmap each time setUserInfo is called, then uploads
 * that bitmap on the GL thread and blends it over every frame. setUserInfo only builds the bitmap
 * and hands it over through the volatile mOverlay. onDraw takes that bitmap, clears the field,
 * deletes the previous texture and uploads the new one. A null entry or a missing config posts
 * null, which leaves the current texture in place.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.model.EmojiEntry;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * The user's name and avatar over the frame, laid out by the user_info config on a canvas of
 * r_width x r_height stretched to the frame: the name at each "name" position (colour, size, and
 * anchor as fractions of the text box), the avatar in each "avatar" rectangle (left, top, right,
 * bottom).
 */
public class GPUImageUserInfoFilter extends GPUImageFilter {
    /**
     * Pairs with CUBE_VERTICES and flips v, so the bitmap's top row, which is uploaded at t = 0,
     * appears at the top of the frame.
     */
    private static final float[] IMAGE_COORDINATES = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private final MagicEmojiConfig.UserInfoConfig mConfig;
    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mImage = TextureRotationUtil.toFloatBuffer(IMAGE_COORDINATES);
    /**
     * Set by setUserInfo and consumed by the next onDraw. Only the latest bitmap posted before a
     * draw is uploaded.
     */
    private volatile Bitmap mOverlay;
    private int mOverlayTexture = OpenGlUtils.NO_TEXTURE;

    public GPUImageUserInfoFilter(MagicEmojiConfig.UserInfoConfig config, String dir) {
        mConfig = config;
    }

    public void setUserInfo(EmojiEntry info) {
        mOverlay = info == null || mConfig == null ? null : drawOverlay(mConfig, info);
    }

    static Bitmap drawOverlay(MagicEmojiConfig.UserInfoConfig config, EmojiEntry info) {
        // Sizes below 1 become 1, because a bitmap needs positive dimensions; for example, 0 x 720
        // becomes 1 x 720. The whole bitmap is later stretched over the frame, so every config
        // coordinate is in this space.
        Bitmap overlay = Bitmap.createBitmap(Math.max(config.mRelaWidth, 1), Math.max(config.mRelaHeight, 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (config.mNames != null && info.label != null) {
            String name = info.label.toString();
            for (MagicEmojiConfig.UserInfoConfig.StrInfo str : config.mNames) {
                // White when no colour is given; otherwise the string is parsed by
                // Color.parseColor.
                paint.setColor(str.color == null ? Color.WHITE : Color.parseColor(str.color));
                paint.setTextSize(str.size);
                float ax = str.anchor == null ? 0 : str.anchor[0];
                float ay = str.anchor == null ? 0 : str.anchor[1];
                // Example: a name 200 px wide, size 40, pos (100, 50) and anchor (0.5, 0) gives x
                // = 100 - 100 = 0 and a baseline at 50 + 40 = 90, so the text box starts near y =
                // 50; an anchor y of 1 puts the baseline at 50.
                canvas.drawText(name, str.pos[0] - paint.measureText(name) * ax, str.pos[1] + str.size * (1 - ay), paint);
            }
        }
        if (config.mAvatars != null && info.icon != null) {
            for (float[] rect : config.mAvatars) {
                // A null source rectangle stretches the whole icon into the configured rectangle.
                canvas.drawBitmap(info.icon, null, new RectF(rect[0], rect[1], rect[2], rect[3]), paint);
            }
        }
        return overlay;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mOverlayTexture}, 0);
        mOverlayTexture = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        Bitmap overlay = mOverlay;
        if (overlay != null) {
            mOverlay = null;
            GLES20.glDeleteTextures(1, new int[]{mOverlayTexture}, 0);
            // The old texture is deleted first, so this filter holds at most one overlay texture.
            mOverlayTexture = OpenGlUtils.loadTexture(overlay, OpenGlUtils.NO_TEXTURE, true);
        }
        if (mOverlayTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Drawn with the base program over the full frame through mCube and mImage; ONE with
            // ONE_MINUS_SRC_ALPHA suits Android bitmaps, which store colours multiplied by alpha.
            super.onDraw(mOverlayTexture, mCube, mImage);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
