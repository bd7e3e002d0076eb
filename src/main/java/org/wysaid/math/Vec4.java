/*
 * Four public float components x, y, z and w, set at construction and freely changed.
 */
package org.wysaid.math;

/**
 * A mutable four-component vector.
 */
public class Vec4 {

    public float x;
    public float y;
    public float z;
    public float w;

    public Vec4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
