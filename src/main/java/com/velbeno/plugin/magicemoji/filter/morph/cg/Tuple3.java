package com.velbeno.plugin.magicemoji.filter.morph.cg;

/**
 * A 3D point, vector, colour or set of angles. add, minus and product change this tuple and
 * return it.
 */
public class Tuple3 implements Cloneable {
    public float x;
    public float y;
    public float z;

    public Tuple3() {
    }

    public Tuple3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Tuple3(double x, double y, double z) {
        this((float) x, (float) y, (float) z);
    }

    /**
     * The first three values.
     */
    public static Tuple3 parseArray(float[] values) {
        return new Tuple3(values[0], values[1], values[2]);
    }

    /**
     * x, y, z and 1, as a point for a 4x4 matrix.
     */
    public float[] toFloat4() {
        return new float[]{x, y, z, 1};
    }

    public Tuple3 add(Tuple3 t) {
        x += t.x;
        y += t.y;
        z += t.z;
        return this;
    }

    public Tuple3 minus(Tuple3 t) {
        x -= t.x;
        y -= t.y;
        z -= t.z;
        return this;
    }

    public Tuple3 product(float f) {
        x *= f;
        y *= f;
        z *= f;
        return this;
    }

    /**
     * Scales this to length 1; a zero vector stays as it is.
     */
    public Tuple3 normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        return length == 0 ? this : product(1 / length);
    }

    @Override
    public Tuple3 clone() {
        return new Tuple3(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
