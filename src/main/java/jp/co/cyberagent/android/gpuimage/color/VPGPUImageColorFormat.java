package jp.co.cyberagent.android.gpuimage.color;

/**
 * Colour conversion matrices for the GL shaders, as nine floats in column-major order (what
 * glUniformMatrix3fv takes with transpose false).
 */
public class VPGPUImageColorFormat {
    /**
     * YUV to RGB, BT.601 full range, for (Y, U - 0.5, V - 0.5): R = Y + 1.402 V,
     * G = Y - 0.344136 U - 0.714136 V, B = Y + 1.772 U. Columns are the Y, U and V weights.
     */
    public static final float[] c = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.344136f, 1.772f,
            1.402f, -0.714136f, 0.0f
    };

    /**
     * RGB to YUV, BT.601 video range; column i holds the RGB weights of Y, U and V. The shaders add
     * 0.0625 (16/256) to Y and 0.5 to U and V.
     */
    public static final float[] rgbToYuvCoeff = {
            0.257f, 0.504f, 0.098f,
            -0.148f, -0.291f, 0.439f,
            0.439f, -0.368f, -0.071f
    };

    public enum Format {
        YUV420P,
        NV21
    }
}
