/*
 * Builds a one-colour rectangle sprite: create uploads the colour as a single premultiplied texel
 * into a new GL texture, then wraps it in a holder reporting width x height, so the quad stretches
 * that texel over the requested size with the sprite's own program and buffer.
 */
package org.wysaid.sprite;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.wysaid.common.TextureUtils;
import org.wysaid.mesh.TextureHolder;

/**
 * A rectangle of one colour: a 1x1 texture drawn at width x height.
 */
public class ColorSource extends Sprite {

    private ColorSource(TextureHolder texture, boolean flipY) {
        super(texture, flipY);
    }

    /**
     * Returns null when the program fails to build.
     */
    public static ColorSource create(int argb, int width, int height, boolean flipY) {
        // Colour channels are scaled by alpha before the byte cast; for alpha 128 and red 200, a
        // is about 0.502 and the stored red is 100.
        float a = Color.alpha(argb) / 255.0f;
        // Premultiplied, like every sprite texture.
        byte[] pixel = {(byte) (Color.red(argb) * a), (byte) (Color.green(argb) * a),
                (byte) (Color.blue(argb) * a), (byte) Color.alpha(argb)};
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixel));
        // With nearest filtering and edge clamping, every sampled point lands on the one texel.
        TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);
        ColorSource source = new ColorSource(new TextureHolder(tex[0], width, height, true), flipY);
        // When the program fails to build, release also calls the holder's release before null is
        // returned.
        if (!source.setup(null, null)) {
            source.release();
            return null;
        }
        return source;
    }
}
