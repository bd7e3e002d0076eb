package org.wysaid.sprite;

import org.wysaid.mesh.TextureHolder;

/**
 * A plain sprite; its class keys its own shared program and buffer pair in the Scheduler.
 */
public class SimpleSprite extends Sprite {

    protected SimpleSprite(TextureHolder texture, boolean flipY) {
        super(texture, flipY);
    }
}
