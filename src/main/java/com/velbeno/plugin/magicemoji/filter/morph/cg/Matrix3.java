/*
 * Stores a 3×3 matrix of doubles row by row: x1..x3 are the first row, y1..y3 the second and
 * z1..z3 the third. The multiply overloads return new objects and do not change either operand.
 * toArray and toFloatBuffer hand out the same row-major order, and equals and hashCode compare all
 * nine entries by their exact bit patterns.
 */
package com.velbeno.plugin.magicemoji.filter.morph.cg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Matrix3 {
    public double x1,x2,x3,
                  y1,y2,y3,
                  z1,z2,z3;

    public Matrix3(){}

    public Matrix3(double x1, double x2, double x3,
                   double y1, double y2, double y3,
                   double z1, double z2, double z3){
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
        this.z1 = z1;
        this.z2 = z2;
        this.z3 = z3;
    }

    /**
     * Computes this × m with this on the left: entry r.ij is row i of this dotted with column j of
     * m. So a.multiply(b) applied to a vector applies b first, then a.
     */
    public Matrix3 multiply(Matrix3 m){
        Matrix3 r = new Matrix3();
        r.x1 = (x1 * m.x1 + x2 * m.y1 + x3 * m.z1);
        r.x2 = (x1 * m.x2 + x2 * m.y2 + x3 * m.z2);
        r.x3 = (x1 * m.x3 + x2 * m.y3 + x3 * m.z3);

        r.y1 = (y1 * m.x1 + y2 * m.y1 + y3 * m.z1);
        r.y2 = (y1 * m.x2 + y2 * m.y2 + y3 * m.z2);
        r.y3 = (y1 * m.x3 + y2 * m.y3 + y3 * m.z3);

        r.z1 = (z1 * m.x1 + z2 * m.y1 + z3 * m.z1);
        r.z2 = (z1 * m.x2 + z2 * m.y2 + z3 * m.z2);
        r.z3 = (z1 * m.x3 + z2 * m.y3 + z3 * m.z3);
        return r;
    }

    /**
     * Uses Double.compare, so two NaN entries count as equal while 0.0 and -0.0 do not. hashCode
     * uses the same bit patterns, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Matrix3 matrix3 = (Matrix3) o;

        if (Double.compare(matrix3.x1, x1) != 0) return false;
        if (Double.compare(matrix3.x2, x2) != 0) return false;
        if (Double.compare(matrix3.x3, x3) != 0) return false;
        if (Double.compare(matrix3.y1, y1) != 0) return false;
        if (Double.compare(matrix3.y2, y2) != 0) return false;
        if (Double.compare(matrix3.y3, y3) != 0) return false;
        if (Double.compare(matrix3.z1, z1) != 0) return false;
        if (Double.compare(matrix3.z2, z2) != 0) return false;
        //noinspection SimplifiableIfStatement
        if (Double.compare(matrix3.z3, z3) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(x1);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(x2);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(x3);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y1);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y2);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y3);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z1);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z2);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z3);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double[] toArray(){
        return new double[]{x1, x2, x3, y1, y2, y3, z1, z2, z3};
    }

    /**
     * Narrows each entry to float and packs the entries row-major into a direct, native-order
     * buffer of 36 bytes (9 floats × 4 bytes). It then rewinds to position 0, so a reader starts
     * at the first entry instead of past the end.
     */
    public FloatBuffer toFloatBuffer() {
        float[] vertices = {(float) x1, (float) x2, (float) x3, (float) y1, (float) y2, (float) y3, (float) z1, (float) z2, (float) z3};

        FloatBuffer triangleVerticesData = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        triangleVerticesData.put(vertices);
        triangleVerticesData.position(0);
        return triangleVerticesData;
    }

    /**
     * Treats v as a column vector: each result component is one row dotted with (v.x, v.y, v.z).
     */
    public Tuple3 multiply(Tuple3 v){
        return new Tuple3(
                x1 * v.x + x2 * v.y + x3 * v.z,
                y1 * v.x + y2 * v.y + y3 * v.z,
                z1 * v.x + z2 * v.y + z3 * v.z );
    }

    /**
     * Treats the point as (x, y, 0), so the third column drops out, and sets z to 0 instead of
     * using the third row. For example, getCCWRotateZ(π/2) maps (1, 0) to (0, 1, 0), up to
     * rounding.
     */
    public Tuple3 multiply(Tuple2 v){
        return new Tuple3(
                x1 * v.x + x2 * v.y,
                y1 * v.x + y2 * v.y,
                0 );
    }

    @Override
    public String toString() {
        String row1 = "("+x1+", "+x2+","+x3+")";
        String row2 = "("+y1+", "+y2+","+y3+")";
        String row3 = "("+z1+", "+z2+","+z3+")";
        return row1 + row2 + row3;
    }
}
