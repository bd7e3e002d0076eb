package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class TextureOptions {

	/**
     * Creates a TextureOptions object with default configuration.
     */
    public static TextureOptions createDefault() {
        // Linear filtering and the same wrap mode on both axes. RGBA unsigned bytes take 4 bytes
        // per texel, so a 640x480 texture uses 1228800 bytes.
        TextureOptions to = new TextureOptions();
        to.minFilter = GLES20.GL_LINEAR;
        to.magFilter = GLES20.GL_LINEAR;
        to.wrapS = 33071;
        to.wrapT = 33071;
        to.internalFormat = GLES20.GL_RGBA;
        to.format = GLES20.GL_RGBA;
        to.type = GLES20.GL_UNSIGNED_BYTE;
        return to;
    }

	/**
     * Texture min filter parameter.
     */
    int minFilter;

    /**
     * Texture mag filter parameter.
     */
    int magFilter;

    /**
     * Texture wrap s parameter.
     */
    int wrapS;

    /**
     * Texture wrap t parameter.
     */
    int wrapT;

    /**
     * Internal format of the texture.
     */
    int internalFormat;

    /**
     * Format of the texture.
     */
    int format;

    /**
     * Type of the texture.
     */
    int type;
}
