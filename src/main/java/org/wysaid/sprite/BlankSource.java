package org.wysaid.sprite;

import android.graphics.PointF;

import org.wysaid.math.Vec2;

/**
 * A 2D transform with nothing to draw: translation, scaling, rotation in radians about the
 * hotspot, alpha and depth. The hotspot runs from -1 to 1 across the drawn size, 0 being the
 * center. Drawable sources extend it.
 */
public class BlankSource {

    protected float alpha = 1.0f;
    protected Vec2 position = new Vec2(0.0f, 0.0f);
    protected Vec2 scaling = new Vec2(1.0f, 1.0f);
    protected float rotation = 0.0f;
    protected Vec2 hotspot = new Vec2(0.0f, 0.0f);
    protected float depth = 0.0f;

    public BlankSource() {
    }

    public void setHotspot(float x, float y) {
        hotspot.x = x;
        hotspot.y = y;
    }

    public Vec2 getHotspot() {
        return hotspot;
    }

    public void resetHotspot() {
        hotspot.x = 0.0f;
        hotspot.y = 0.0f;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public float getDepth() {
        return depth;
    }

    public void moveTo(float x, float y) {
        position.x = x;
        position.y = y;
    }

    /**
     * Multiplies the current scaling.
     */
    public void scale(float x, float y) {
        scaling.x *= x;
        scaling.y *= y;
    }

    public void scaleTo(float x, float y) {
        scaling.x = x;
        scaling.y = y;
    }

    /**
     * Adds to the current rotation, in radians.
     */
    public void rotate(float rad) {
        rotation += rad;
    }

    public void rotateTo(float rad) {
        rotation = rad;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void render() {
    }

    public void release() {
    }

    public Vec2 getScaling() {
        return scaling;
    }

    public Vec2 getTranslation() {
        return position;
    }

    /**
     * A copy of the translation: the point where the hotspot is drawn.
     */
    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public float getRotation() {
        return rotation;
    }
}
