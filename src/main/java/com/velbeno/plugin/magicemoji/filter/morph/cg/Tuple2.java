package com.velbeno.plugin.magicemoji.filter.morph.cg;

/**
 * A 2D point or vector. minus, add and product change this tuple and return it, so callers clone
 * first when the original must stay.
 */
public class Tuple2 implements Cloneable {
    public float x;
    public float y;

    public Tuple2() {
    }

    public Tuple2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Tuple2(double x, double y) {
        this((float) x, (float) y);
    }

    public Tuple2(Tuple2 t) {
        this(t.x, t.y);
    }

    @Override
    public Tuple2 clone() {
        return new Tuple2(x, y);
    }

    public Tuple2 minus(Tuple2 t) {
        x -= t.x;
        y -= t.y;
        return this;
    }

    public Tuple2 add(Tuple2 t) {
        x += t.x;
        y += t.y;
        return this;
    }

    public Tuple2 product(float f) {
        x *= f;
        y *= f;
        return this;
    }

    /**
     * Adds t scaled by s.
     */
    public Tuple2 addWithScale(Tuple2 t, float s) {
        x += t.x * s;
        y += t.y * s;
        return this;
    }

    /**
     * Component-wise.
     */
    public Tuple2 product(Tuple2 t) {
        x *= t.x;
        y *= t.y;
        return this;
    }

    /**
     * Component-wise.
     */
    public Tuple2 divide(Tuple2 t) {
        x /= t.x;
        y /= t.y;
        return this;
    }

    /**
     * By the 2x2 part of a row-major 4x4 matrix: x' = m0 x + m1 y, y' = m4 x + m5 y.
     */
    public Tuple2 rotate(float[] m) {
        float nx = m[0] * x + m[1] * y;
        y = m[4] * x + m[5] * y;
        x = nx;
        return this;
    }

    public float scalarProduct(Tuple2 t) {
        return x * t.x + y * t.y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tuple2)) return false;
        Tuple2 t = (Tuple2) o;
        return Float.compare(t.x, x) == 0 && Float.compare(t.y, y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
