package org.wysaid.geometry;

/**
 * Two points of a texture frame, in pixels: (left, top) and (right, bottom).
 */
public class TexCoords {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public TexCoords(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
