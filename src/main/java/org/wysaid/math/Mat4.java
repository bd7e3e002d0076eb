package org.wysaid.math;

/**
 * A 4x4 matrix stored row-major, as SensorManager.getRotationMatrixFromVector fills it.
 */
public class Mat4 {

    private final float[] m;

    public Mat4(float[] values) {
        m = values;
    }

    /**
     * Element at row, col.
     */
    public float get(int row, int col) {
        return m[row * 4 + col];
    }

    /**
     * Rotation about Z by rad.
     */
    public static Mat4 rotationZ(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new Mat4(new float[]{
                c, -s, 0, 0,
                s, c, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1});
    }

    /**
     * Rotation about X by rad.
     */
    public static Mat4 rotationX(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new Mat4(new float[]{
                1, 0, 0, 0,
                0, c, -s, 0,
                0, s, c, 0,
                0, 0, 0, 1});
    }

    /**
     * Rotation about Y by rad.
     */
    public static Mat4 rotationY(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new Mat4(new float[]{
                c, 0, s, 0,
                0, 1, 0, 0,
                -s, 0, c, 0,
                0, 0, 0, 1});
    }

    /**
     * This times other: other is applied first.
     */
    public Mat4 multiply(Mat4 other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                float sum = 0;
                for (int k = 0; k < 4; ++k) {
                    sum += get(row, k) * other.get(k, col);
                }
                r[row * 4 + col] = sum;
            }
        }
        return new Mat4(r);
    }
}
