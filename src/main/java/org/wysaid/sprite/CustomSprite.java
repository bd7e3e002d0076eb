package org.wysaid.sprite;

import org.wysaid.common.VertexBufferObject;
import org.wysaid.mesh.TextureHolder;

/**
 * A sprite drawn from caller-given vertices (x, y pairs in [-1, 1]) instead of the quad.
 */
public class CustomSprite extends Sprite {

    protected CustomSprite(TextureHolder texture, boolean flipY) {
        super(texture, flipY);
    }

    /**
     * A null vertices gives the quad.
     */
    public static VertexBufferObject createSharedBuffer(boolean dynamic, float[] vertices) {
        return new VertexBufferObject(vertices, dynamic);
    }
}
