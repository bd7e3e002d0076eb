package org.wysaid.a;

/**
 * A 4x4 matrix stored row-major, as SensorManager.getRotationMatrixFromVector fills it. The name
 * is the one its callers use; the tree has no other.
 */
public class a {

    private final float[] m;

    public a(float[] values) {
        m = values;
    }

    /**
     * Element at row, col.
     */
    public float a(int row, int col) {
        return m[row * 4 + col];
    }

    /**
     * Rotation about Z by rad.
     */
    public static a a(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new a(new float[]{
                c, -s, 0, 0,
                s, c, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1});
    }

    /**
     * Rotation about X by rad.
     */
    public static a b(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new a(new float[]{
                1, 0, 0, 0,
                0, c, -s, 0,
                0, s, c, 0,
                0, 0, 0, 1});
    }

    /**
     * Rotation about Y by rad.
     */
    public static a c(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new a(new float[]{
                c, 0, s, 0,
                0, 1, 0, 0,
                -s, 0, c, 0,
                0, 0, 0, 1});
    }

    /**
     * This times other: other is applied first.
     */
    public a a(a other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                float sum = 0;
                for (int k = 0; k < 4; ++k) {
                    sum += a(row, k) * other.a(k, col);
                }
                r[row * 4 + col] = sum;
            }
        }
        return new a(r);
    }
}
