/*
 * Pairs a GL texture id with its width and height. release deletes the texture only when the
 * holder owns it and the id is nonzero, then zeroes all three fields.
 */
package org.wysaid.mesh;

import android.opengl.GLES20;

public class TextureHolder {

    public int textureId;
    public int textureWidth;
    public int textureHeight;

    public TextureHolder() {
        textureId = 0;
        textureWidth = 0;
        textureHeight = 0;
        ownsTexture = true;
    }

    public TextureHolder(int texId, int w, int h) {
        this(texId, w, h, true);
    }

    public TextureHolder(int texId, int w, int h, boolean ownsTex) {
        textureId = texId;
        textureWidth = w;
        textureHeight = h;
        ownsTexture = ownsTex;
    }

    public void release() {
        // When the holder does not own the texture, nothing changes, and its id and size stay
        // readable.
        if (ownsTexture && textureId != 0) {
            int[] textures = {textureId};
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = 0;
            textureWidth = 0;
            textureHeight = 0;
        }
    }

    private boolean ownsTexture;

}
