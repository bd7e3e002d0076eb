/*
 * Wraps the native "vf" library behind instance methods that pass their arguments straight
 * through, each with backCam. Static helpers turn a device rotation into three angles. They build
 * a rotation matrix, either from a rotation-vector reading or from three angles, then reduce it to
 * X, Y and Z angles in radians. The Y angle is offset by pi or negated according to flipY.
 */
package com.velbeno.plugin.magicemoji.virtualface;

import android.hardware.SensorManager;

import org.wysaid.math.Mat4;

public class VirtualFace {
    static {
        // Loads the library "vf" once, when the class is first loaded.
        LibVf.load();
    }

    public static final Object sNativeLock = new Object();

    public boolean myinit(int width, int height, int backCam, String path1, String path2, String path3, String path4) {
        return LibVf.init(width, height, backCam, path1, path2, path3, path4);
    }

    public void release(int backCam) {
        LibVf.release(backCam);
    }

    public void setDeviceRotation(int backCam, float ox, float oy, float oz) {
        LibVf.setDeviceRotation(backCam, ox, oy, oz);
    }

    public void setDecorationForAllVirtualObject(int backCam, String decoStr) {
        LibVf.setDecoration(backCam, decoStr);
    }

    public void set2DFaceName(int backCam, int faceName, String imgPath) {
        LibVf.set2DFace(backCam, faceName, imgPath);
    }

    public void set3DFaceName(int backCam, int faceName, String file3D) {
        LibVf.set3DFace(backCam, faceName, file3D);
    }

    public int step(int width, int height, boolean shouldFlipHorizontal, int format, int backCam) {
        return LibVf.step(width, height, shouldFlipHorizontal, format, backCam);
    }

    public void setFakeARConfigFile(int backCam, String filePath) {
        LibVf.setFakeARConfigFile(backCam, filePath);
    }

    /**
     * SensorManager fills a 16-element (4×4) matrix from the rotation vector before the angles are
     * extracted.
     */
    public static float[] getDeviceRotation(float[] rotationVector, boolean flipY) {
        float[] finalRotation = new float[16];
        SensorManager.getRotationMatrixFromVector(finalRotation, rotationVector);

        return extractDeviceRotationFromMatrix(new Mat4(finalRotation), flipY);
    }

    /**
     * Returns null for a null vector; otherwise it narrows each element to float and uses the
     * float overload.
     */
    public static float[] getDeviceRotation(double[] rotationVector, boolean flipY) {
        if (rotationVector != null) {
            float[] rotations = new float[rotationVector.length];
            for (int i = 0; i < rotationVector.length; ++i) {
                rotations[i] = (float) rotationVector[i];
            }

            return getDeviceRotation(rotations, flipY);
        }

        return null;
    }

    public static float[] extractDeviceRotationFromMatrix(Mat4 finalRotation, boolean flipY) {
        // z, the second argument for the Y angle, comes from entry (2,2) divided by cos(x), or
        // from entry (2,1) divided by sin(x) when cos(x) is below 0.01, which avoids dividing by a
        // near-zero value. For the identity matrix, x is 0, z is 1, y is 0 and rz is 0, so the
        // result is {0, π, 0} with flipY and {0, -0, 0} without it.
        float x = (float) Math.atan2(finalRotation.get(2, 1), finalRotation.get(2, 2));
        float z;
        float fCosX = (float) Math.cos(x);
        float fSinX = (float) Math.sin(x);
        if (Math.abs(fCosX) < 0.01f) {
            z = finalRotation.get(2, 1) / fSinX;
        } else {
            z = finalRotation.get(2, 2) / fCosX;
        }
        float y = (float) Math.atan2(-finalRotation.get(2, 0), z);
        float rz = (float) Math.atan2(finalRotation.get(1, 0), finalRotation.get(0, 0));

        return new float[] { x, flipY ? y + (float) Math.PI : -y, rz };
    }

    public static float[] getDeviceRotation(float z, float x, float y, boolean flipY) {
        Mat4 R2 = Mat4.rotationZ(z);
        Mat4 R1 = Mat4.rotationX(x);
        Mat4 R3 = Mat4.rotationY(y);

        // The matrices are multiplied as X times (Z times Y).
        final Mat4 finalRotation = R1.multiply(R2.multiply(R3));

        return extractDeviceRotationFromMatrix(finalRotation, flipY);
    }
}
