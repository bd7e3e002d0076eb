package org.wysaid.sprite;

import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;

/**
 * A sprite sheet whose class keys its own shared program and buffer pair in the Scheduler.
 */
public class DerivedTextureSprite extends TextureSprite {

    protected DerivedTextureSprite(TextureHolder texture, TexCoords region, boolean flipY) {
        super(texture, region, flipY);
    }
}
