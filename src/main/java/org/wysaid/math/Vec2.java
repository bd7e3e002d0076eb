package org.wysaid.math;

/**
 * A mutable 2D vector: positions, scaling factors and hotspots of the sprite layer.
 */
public class Vec2 {

    public float x;
    public float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
